package com.dorlera.exam.build.ant;

import com.inzoom.comjni.Dll;
import com.inzoom.comtlb.JavaCodeConfig;
import com.inzoom.comtlb.TypeLib;

import java.io.IOException;
import java.util.Hashtable;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * This Ant task uses the Jacozoom compiler to generate Java stubs for a DLL.
 *
 */
public final class CreateJacozoomStubTask extends Task
{
   // ////////////
   // Fields //
   // ////////////

   /** The name of the file that contains the list of includes or excludes. */
   private String  m_listFileName;
   /** The root directory into which generated stubs will be put. */
   private String  m_rootOutputFolder;
   /**
    * The Java package for which stubs will be generated. Each package get its
    * own directory under the root directory.
    */
   private String  m_packageBase;
   /** The full path to the DLL for which stubs will be generated. */
   private String  m_pathToDllBeingStubbed;
   /** The jacozoom license. */
   private long    m_jacozoomLicenseId;
   /** Default <b><i>false</i></b> -- Jacozoom property. */
   private boolean m_coclassPreferred = false;
   /** Default <b><i>false</i></b> -- Jacozoom property. */
   private boolean m_dispPreferred    = false;
   /** Default <b><i>true</i></b> -- Jacozoom property. */
   private boolean m_extendBaseItf    = true;
   /** Default <b><i>true</i></b> -- Jacozoom property. */
   private boolean m_ignoreLCID       = true;
   /** Default <b><i>true</i></b> -- Jacozoom property. */
   private boolean m_methodsToLower   = true;
   /**
    * Default <b><i>true</i></b> -- Jacozoom property.
    */
   private boolean m_optArgOverloads  = true;
   /** Default <b><i>false</i></b> -- Jacozoom property. */
   private boolean m_putRef           = false;
   /** Default <b><i>true</i></b> -- Jacozoom property. */
   private boolean m_recursive        = true;
   /** Default <b><i>false</i></b> -- Jacozoom property. */
   private boolean m_verbose          = false;

   // ///////////////
   // Constructors //
   // ///////////////

   /**
    * Default constructor.
    */
   public CreateJacozoomStubTask()
   {
      super();
   }

   // /////////
   // Methods //
   // /////////

   @Override
   public void execute()
   {
      // The runtime is started royalty-free only when it is not already loaded in this JVM and a
      // license id was set. With the default id of 0, this step is skipped.
      if (!Dll.isLoaded() && m_jacozoomLicenseId != 0)
      {
         Dll.runRoyaltyFree(m_jacozoomLicenseId);
      }

      final TaskLogger taskLogger = new TaskLogger(getProject());

      // This map is passed as the mappedFiles argument and is never filled here.
      final Hashtable<String, String> remappedFiles     = new Hashtable<String, String>(15);



      // The params for the constructor are:
      // outputFolder, packageName, mappedFiles
      final JavaCodeConfig javacodeconfig =
         new JavaCodeConfig(m_rootOutputFolder, m_packageBase, remappedFiles);

      // Each setter copies one task attribute. Attributes the build file leaves unset keep the
      // field defaults documented above.
      javacodeconfig.setDispPreferred(m_dispPreferred);
      javacodeconfig.setOptArgOverloads(m_optArgOverloads);
      javacodeconfig.setMethodsToLower(m_methodsToLower);
      javacodeconfig.setRecursive(m_recursive);
      javacodeconfig.setVerbose(m_verbose);

      javacodeconfig.setExtendBaseItf(m_extendBaseItf);
      javacodeconfig.setIgnoreLCID(m_ignoreLCID);
      javacodeconfig.setPutRef(m_putRef);
      javacodeconfig.setCoclassPreferred(m_coclassPreferred);

      // This passes the license id, narrowed to int, as the LCID. A long above Integer.MAX_VALUE
      // keeps only its low 32 bits.
      javacodeconfig.setLCID((int) m_jacozoomLicenseId, true);

      taskLogger.log("Setting ListFileName " + m_listFileName, TaskLoggingLevel.INFO);

      // A null or empty list file name is never handed to the config.
      if (m_listFileName != null && m_listFileName.length() > 0)
      {
         try
         {
            javacodeconfig.setListFileName(m_listFileName);
         }
         catch (final IOException e)
         {
            // The IOException is not attached as the cause, so only this message reaches the build
            // log.
            throw new BuildException("Exiting because of a bad listfile.");
         }
      }

      taskLogger.log("Wrapping TypeLib " + m_pathToDllBeingStubbed, TaskLoggingLevel.INFO);

      // typelib is only read after this try succeeds, so printJava never runs on null.
      TypeLib typelib = null;
      // Catching Throwable turns both exceptions and Errors from the native wrapper into a
      // BuildException naming the DLL. Ant then reports them as a build failure.
      try
      {
         typelib = JavaCodeConfig.wrapTypeLib(m_pathToDllBeingStubbed);
      }
      catch (final Throwable e)
      {
         throw new BuildException("Unable to open TLB " + m_pathToDllBeingStubbed, e);
      }

      taskLogger.log("Printing Java " + m_pathToDllBeingStubbed, TaskLoggingLevel.INFO);

      try
      {
         // All the config setters above must be applied before this call, which generates from the
         // config.
         typelib.printJava(javacodeconfig);
      }
      catch (final Throwable e)
      {
         throw new BuildException("Failed to create classes ", e);
      }
      taskLogger.log("Generated Jacozoom stubs.", TaskLoggingLevel.INFO);
   }

   // ///////////////////
   // get/set methods //
   // ///////////////////

   /**
    * Set the list file name.
    *
    * @param listFileName The list file name to set.
    */
   public void setListFileName(final String listFileName)
   {
      m_listFileName = listFileName;
   }

   /**
    * Set the root output folder.
    *
    * @param rootOutputFolder The root output folder to set.
    */
   public void setRootOutputFolder(final String rootOutputFolder)
   {
      m_rootOutputFolder = rootOutputFolder;
   }

   /**
    * Set the package base.
    *
    * @param packageBase The package base to set.
    */
   public void setPackageBase(final String packageBase)
   {
      m_packageBase = packageBase;
   }

   /**
    * Set the path to the DLL being stubbed.
    *
    * @param pathToDllBeingStubbed The path to the dll being stubbed.
    */
   public void setPathToDllBeingStubbed(final String pathToDllBeingStubbed)
   {
      m_pathToDllBeingStubbed = pathToDllBeingStubbed;
   }

   /**
    * Set the Jacozoom license id.
    *
    * @param jacozoomLicenseId The jacozoom license id.
    */
   public void setJacozoomLicenseId(final long jacozoomLicenseId)
   {
      m_jacozoomLicenseId = jacozoomLicenseId;
   }
}
