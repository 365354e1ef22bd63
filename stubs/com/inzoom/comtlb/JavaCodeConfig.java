/*
 * Stand-in for Jacozoom's com.inzoom.comtlb.JavaCodeConfig. Jacozoom is a commercial Windows
 * COM-to-Java bridge that no registry serves; this plain stand-in holds the settings that
 * CreateJacozoomStubTask gives it and hands TypeLib the output folder and package.
 */
package com.inzoom.comtlb;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

public final class JavaCodeConfig
{
   final String            outputFolder;
   final String            packageName;
   private final Hashtable mappedFiles;

   private boolean         dispPreferred;
   private boolean         optArgOverloads;
   private boolean         methodsToLower;
   private boolean         recursive;
   private boolean         verbose;
   private boolean         extendBaseItf;
   private boolean         ignoreLCID;
   private boolean         putRef;
   private boolean         coclassPreferred;
   private int             lcid;
   private boolean         lcidOverride;
   private String          listFileName;

   public JavaCodeConfig(final String outputFolder, final String packageName, final Hashtable mappedFiles)
   {
      this.outputFolder = outputFolder;
      this.packageName = packageName;
      this.mappedFiles = mappedFiles;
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
      this.listFileName = listFileName;
   }

   public void setLCID(final int lcid, final boolean lcidOverride)
   {
      this.lcid = lcid;
      this.lcidOverride = lcidOverride;
   }

   public void setDispPreferred(final boolean dispPreferred)
   {
      this.dispPreferred = dispPreferred;
   }

   public void setOptArgOverloads(final boolean optArgOverloads)
   {
      this.optArgOverloads = optArgOverloads;
   }

   public void setMethodsToLower(final boolean methodsToLower)
   {
      this.methodsToLower = methodsToLower;
   }

   public void setRecursive(final boolean recursive)
   {
      this.recursive = recursive;
   }

   public void setVerbose(final boolean verbose)
   {
      this.verbose = verbose;
   }

   public void setExtendBaseItf(final boolean extendBaseItf)
   {
      this.extendBaseItf = extendBaseItf;
   }

   public void setIgnoreLCID(final boolean ignoreLCID)
   {
      this.ignoreLCID = ignoreLCID;
   }

   public void setPutRef(final boolean putRef)
   {
      this.putRef = putRef;
   }

   public void setCoclassPreferred(final boolean coclassPreferred)
   {
      this.coclassPreferred = coclassPreferred;
   }
}
