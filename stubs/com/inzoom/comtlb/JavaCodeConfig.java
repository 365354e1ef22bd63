/*
 * Stand-in for Jacozoom's com.inzoom.comtlb.JavaCodeConfig. Jacozoom is a commercial Windows
 * COM-to-Java bridge that no registry serves; this plain stand-in hands TypeLib the output folder
 * and package. The code-generation settings change nothing in the stand-in's empty interface, so
 * their setters only take them.
 */
package com.inzoom.comtlb;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

public final class JavaCodeConfig
{
   final String outputFolder;
   final String packageName;

   public JavaCodeConfig(final String outputFolder, final String packageName, final Hashtable mappedFiles)
   {
      this.outputFolder = outputFolder;
      this.packageName = packageName;
   }

   /**
    * Opens the type library of the given file.
    *
    * @param path the DLL or TLB path
    *
    * @return the type library
    *
    * @throws FileNotFoundException when the file does not exist
    */
   public static TypeLib wrapTypeLib(final String path) throws FileNotFoundException
   {
      final File file = new File(path);
      if (!file.isFile())
      {
         throw new FileNotFoundException(path);
      }
      return new TypeLib(file);
   }

   public void setListFileName(final String listFileName) throws IOException
   {
      if (!new File(listFileName).canRead())
      {
         throw new IOException("unable to read list file " + listFileName);
      }
   }

   public void setLCID(final int lcid, final boolean lcidOverride)
   {
   }

   public void setDispPreferred(final boolean dispPreferred)
   {
   }

   public void setOptArgOverloads(final boolean optArgOverloads)
   {
   }

   public void setMethodsToLower(final boolean methodsToLower)
   {
   }

   public void setRecursive(final boolean recursive)
   {
   }

   public void setVerbose(final boolean verbose)
   {
   }

   public void setExtendBaseItf(final boolean extendBaseItf)
   {
   }

   public void setIgnoreLCID(final boolean ignoreLCID)
   {
   }

   public void setPutRef(final boolean putRef)
   {
   }

   public void setCoclassPreferred(final boolean coclassPreferred)
   {
   }
}
