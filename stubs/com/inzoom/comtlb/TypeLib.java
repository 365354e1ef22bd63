/*
 * Stand-in for Jacozoom's com.inzoom.comtlb.TypeLib. Jacozoom reads COM type libraries through
 * Windows; this plain stand-in reads nothing from the file and writes one empty interface named
 * after it, so that CreateJacozoomStubTask runs.
 */
package com.inzoom.comtlb;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public final class TypeLib
{
   private final File file;

   TypeLib(final File file)
   {
      this.file = file;
   }

   /**
    * Writes outputFolder/package/Name.java, Name being the library file's name without its
    * extension, declaring an empty interface in the config's package.
    *
    * @param config where and in which package to write
    *
    * @throws IOException when the source cannot be written
    */
   public void printJava(final JavaCodeConfig config) throws IOException
   {
      final String fileName = file.getName();
      final int dot = fileName.lastIndexOf('.');
      final String name = dot > 0 ? fileName.substring(0, dot) : fileName;
      final File packageFolder = new File(config.outputFolder, config.packageName.replace('.', File.separatorChar));
      FileUtils.writeStringToFile(new File(packageFolder, name + ".java"),
         "package " + config.packageName + ";\n\npublic interface " + name + "\n{\n}\n", "UTF-8");
   }
}
