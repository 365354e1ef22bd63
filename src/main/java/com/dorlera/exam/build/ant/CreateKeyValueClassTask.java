package com.dorlera.exam.build.ant;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * This is an Ant task to create a Class exposing a HashMap
 *
 */
public final class CreateKeyValueClassTask extends Task
{
   private static final String ENDLINE = "\r\n";
   private static final String TAB     = "\t";

   private String              className;
   private String              packageName;
   private String              nameValuePairs;
   private String              outputPath;

   private String              classSkeleton = "package <packageName>;" + ENDLINE +
                                                   "import java.util.HashMap;" +
                                                   ENDLINE +
                                                   ENDLINE +
                                                   "//This class is generated, do not edit." +
                                                   ENDLINE +
                                                   "public final class <className> {" +
                                                   ENDLINE +
                                                   "   private static final HashMap<String, String> values = new HashMap<String, String>();" +
                                                   ENDLINE +
                                                   ENDLINE +
                                                   "   static {" +
                                                   ENDLINE +
                                                   "<kvpairLine>" + "   }" +
                                                   ENDLINE +
                                                   ENDLINE +
                                                   "   private <className>() {" +
                                                   ENDLINE +
                                                   "   }" +
                                                   ENDLINE +
                                                   ENDLINE +
                                                   "   public static String getValue(String name) {" +
                                                   ENDLINE +
                                                   "       // check for existence of name and throw a nice exception to avoid an NPE downstream" +
                                                   ENDLINE +
                                                   "       if (!values.containsKey(name)) {" +
                                                   ENDLINE +
                                                   "           throw new RuntimeException(\"Key '\" + name + \"' doesn't exist!\");" +
                                                   ENDLINE +
                                                   "       }" +
                                                   ENDLINE +
                                                   "       return values.get(name);" +
                                                   ENDLINE +
                                                   "   }" +
                                                   ENDLINE +
                                                   "}";

   // ///////////////
   // Constructors //
   // ///////////////

   /**
    * Default constructor.
    */
   public CreateKeyValueClassTask()
   {
      super();
   }

   // /////////
   // Methods //
   // /////////

   @Override
   public void execute()
   {
      if (className == null || className.length() == 0)
      {
         throw new BuildException("The className variable must be set");
      }

      if (packageName == null || packageName.length() == 0)
      {
         throw new BuildException("The packageName variable must be set");
      }

      if (nameValuePairs == null || nameValuePairs.length() == 0)
      {
         throw new BuildException("The nameValuePairs variable must be set");
      }

      if (outputPath == null || outputPath.length() == 0)
      {
         throw new BuildException("The outputPath variable must be set");
      }

      final File outputPathFile = new File(outputPath);
      if (!outputPathFile.exists())
      {
         if (!outputPathFile.mkdirs())
         {
            throw new BuildException("The output directory '" + outputPathFile.getAbsolutePath() + "' cannot be created.");
         }
      }

      final StringBuilder kvPairs = new StringBuilder();
      final String[] pairs = nameValuePairs.split(";");
      for (final String pair : pairs)
      {
         if (pair.length() > 0)
         {
            // The value runs from the first '=' to the end of the pair.
            final String[] values = pair.split("=", 2);
            if (values.length < 2)
            {
               throw new BuildException("The pair '" + pair + "' has no '='");
            }
            kvPairs.append(TAB);
            kvPairs.append(TAB);

            kvPairs.append("values.put(\"");
            kvPairs.append(values[0].trim());
            kvPairs.append("\",\"");
            kvPairs.append(values[1].trim());
            kvPairs.append("\");");
            kvPairs.append(ENDLINE);
         }
      }

      // literal replacement so that '$' or '\' in the values are copied as-is
      classSkeleton = classSkeleton.replace("<className>", className);
      classSkeleton = classSkeleton.replace("<packageName>", packageName);
      classSkeleton = classSkeleton.replace("<kvpairLine>", kvPairs.toString());

      final TaskLogger logger = new TaskLogger(getProject());

      logger.log("Created string containing class", TaskLoggingLevel.INFO);

      final File javaFile = new File(outputPathFile, className + ".java");
      BufferedWriter out = null;
      try
      {
         out = new BufferedWriter(new FileWriter(javaFile));
         out.write(classSkeleton);
         out.close();
         logger.log("Wrote java file", TaskLoggingLevel.INFO);
      }
      catch (final IOException ex)
      {
         logger.log("Exception while writing java file '" + javaFile + '\'', ex, TaskLoggingLevel.ERROR);
         throw new BuildException("Exception while writing java file '" + javaFile + '\'', ex);
      }
      finally
      {
         try
         {
            if (out != null)
            {
               out.close();
            }
         }
         catch (final IOException ignore)
         {
            // Okay to ignore...
         }
      }
   }

   // ///////////////////
   // get/set methods //
   // ///////////////////

   /**
    * Set the name of the generated class.
    *
    * @param className The class name to set.
    */
   public void setClassName(final String className)
   {
      this.className = className;
   }

   /**
    * Set a list of keys and values to be included in a HashMap accessor file
    * for outputting to a java Class output
    *
    * @param nameValuePairs The name value pairs to set.
    */
   public void setNameValuePairs(final String nameValuePairs)
   {
      this.nameValuePairs = nameValuePairs;
   }

   /**
    * Set the output directory for the generated java file.
    *
    * @param outputPath The output path to set.
    */
   public void setOutputPath(final String outputPath)
   {
      this.outputPath = outputPath;
   }

   /**
    * Set the package name for the Class to belong to.
    *
    * @param packageName The package name.
    */
   public void setPackageName(final String packageName)
   {
      this.packageName = packageName;
   }
}
