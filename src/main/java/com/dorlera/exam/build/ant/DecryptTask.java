package com.dorlera.exam.build.ant;

import com.dorlera.exam.build.util.encryption.CipherFactory;
import com.dorlera.exam.build.util.encryption.CipherMode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.FileScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.ResourceCollection;

/**
 * An Ant task that will decrypt the files in the collection of FileSets
 * given to the task.
 *
 * This Task will read the contents of each fileset member, write the
 * decrypted output to a new file and move it over the old file.
 *
 */
public final class DecryptTask extends Task
{
   /**
    * EncryptTask uses the same key path.
    */
   private static final String                 KEY_FILE_PATH = "/com/dorlera/exam/build/util/encryption/ECL_KEY.txt";

   /**
    * This value is used only to size the read buffer, through getOutputSize, in decryptBytes.
    */
   private static final int                    BLOCK_SIZE = 16;

   /**
    * The cipher is built once per execute and shared by every file in that run.
    */
   private Cipher                              decryptingCipher;
   private Collection<FileSet>                 fileSets;

   /**
    * Task entry.
    */
   @Override
   public void execute() throws BuildException
   {
      super.execute();

      // Validation runs before the cipher is built, so bad input fails without the key being
      // loaded.
      validate();

      decryptingCipher = CipherFactory.getCipher(CipherMode.DECRYPT, KEY_FILE_PATH);

      getFiles();
   }

   /**
    * No cloning for this task.
    */
   @Override
   public Object clone() throws CloneNotSupportedException
   {
      throw new CloneNotSupportedException("cloning this object is not supported");
   }

   /**
    * Pre-validation of the task to ensure success.
    */
   private void validate()
   {
      if (fileSets == null || fileSets.isEmpty())
      {
         throw new BuildException("input fileSet collection empty");
      }

      for (final ResourceCollection fs : fileSets)
      {
         // Each FileSet must be non-null and match at least one file.
         if (fs == null || fs.size() == 0)
         {
            throw new BuildException("input collection member fileset is null or size == 0");
         }
      }
   }

   /**
    * Get all filesets attached to the getProject() set in the task. NOTE: no
    * checking for nulls occurs in fileset iteration.
    */
   private int getFiles()
   {
      int fileCount = 0;

      for (final FileSet fs : fileSets)
      {
         final FileScanner fileScanner = fs.getDirectoryScanner(getProject());

         int i = 0;
         final String[] includedFiles = fileScanner.getIncludedFiles();
         final String baseDir = fileScanner.getBasedir().getAbsolutePath();

         // i is declared outside the loop so that it still holds the file count when the loop
         // ends.
         for (; i < includedFiles.length; i++)
         {
            // Joins the scanner's base directory and the relative include. For example, "/build"
            // and "a/B.class" give "/build/a/B.class".
            final StringBuilder path = new StringBuilder(baseDir);
            path.append(File.separatorChar);
            path.append(includedFiles[i]);
            decryptFile(path.toString());
         }

         fileCount += i;
      }

      return fileCount;
   }

   /**
    * Decrypt a file and write the output back to the same path, replacing
    * the original file once the output is complete.
    *
    * @param path The path of the file to decrypt
    */
   private void decryptFile(final String path)
   {
      final File inFile = new File(path);
      // use ByteArrayInput/OutputStream
      final InputStream is = slurpClassFile(inFile);

      // Output goes to a new file beside the input, which then replaces the input, so a failed
      // decryption or write leaves the input as it was.
      final File outFile;

      try
      {
         outFile = File.createTempFile("decrypt", null, inFile.getParentFile());
      }
      catch(IOException e)
      {
         throw new RuntimeException(e);
      }

      // use FileOutputStream
      final OutputStream os = getOutputStream(outFile);

      try
      {
         decryptBytes(is,os);
         Files.move(outFile.toPath(), inFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      catch(IOException e)
      {
         throw new RuntimeException(e);
      }
      finally
      {
         // Removes the new file when it was not moved over the input. The result is ignored.
         outFile.delete();
      }
   }

   /**
    * Write the decrypted bytes to the OutputStream param
    *
    * @param is InputStream to process
    * @param os OutputStream to write to
    *
    * @return how many bytes -- decrypted -- were written to OutputStream
    */
   private int decryptBytes(final InputStream is, final OutputStream os)
   {
      // buffer sized to the cipher's output for one block
      final byte[] cipherBlock = new byte[decryptingCipher.getOutputSize(BLOCK_SIZE)];
      int totalBytes = 0;

      // CipherInputStream calls doFinal when the input ends. That strips padding and resets the
      // cipher, so the next file starts from the initialized state.
      final CipherInputStream cis = new CipherInputStream(is, decryptingCipher);
      try
      {
         int readBytes = 0;
         // A read may return fewer bytes than the buffer holds. Only readBytes bytes are written.
         while ( (readBytes = cis.read(cipherBlock)) != -1)
         {
            os.write(cipherBlock, 0, readBytes);
            totalBytes += readBytes;
         }
      }
      catch(IOException e)
      {
         throw new RuntimeException("error writing cipherBlock bytes ", e);
      }
      finally
      {
         try
         {
            // Closing os flushes the BufferedOutputStream. Without the close, the tail of the
            // decrypted file would be lost.
            os.close();
            is.close();
         }
         catch(IOException e1)
         {
            throw new RuntimeException("error closing streams", e1);
         }
      }
      return totalBytes;
   }

   /**
    * Reads the whole file into memory and delivers its contents as an
    * InputStream.
    *
    * @param inFile The file to slurp.
    *
    * @return File's data as an InputStream
    */
   private static InputStream slurpClassFile(final File inFile)
   {
      // The whole file is held in memory, so file size is limited by heap space.
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      BufferedInputStream bis = null;
      try
      {
         bis = new BufferedInputStream(new FileInputStream(inFile));
         final byte[] buf = new byte[1024];
         int readBytes = 0;
         while ( (readBytes = bis.read(buf)) != -1)
         {
            baos.write(buf, 0, readBytes);
         }
      }
      catch(Exception e)
      {
         throw new RuntimeException(String.format("unable to get inPath [%s] as input stream", inFile.getAbsolutePath()), e);
      }
      finally
      {
         try
         {
            if (bis != null)
            {
               bis.close();
            }
         }
         catch(IOException e)
         {
            throw new RuntimeException("IOException when attempting to close input stream", e);
         }
      }

      // The returned stream needs no file handle. The file is already closed and may be deleted.
      return new ByteArrayInputStream(baos.toByteArray());
   }

   /**
    * Delivers an OutputStream to write into. Right now it's coming from the
    * disk.
    *
    * @param outFile The file to use as the destination.
    *
    * @return OutputStream (as BufferedOutputStream)
    */
   private static OutputStream getOutputStream(final File outFile)
   {
      BufferedOutputStream bos = null;
      try
      {
         bos = new BufferedOutputStream(new FileOutputStream(outFile));
      }
      catch(FileNotFoundException e)
      {
         throw new RuntimeException(String.format("unable to get outfile [%s] as output stream", outFile.getPath()), e);
      }
      return bos;
   }

   // //////////////
   // Attributes //
   // //////////////

   /**
    *
    * @param fileSets fileSets collection.
    */
   public void setFileSets(final Collection<FileSet> fileSets)
   {
      this.fileSets = fileSets;
   }

   /**
    * Adds individual fileSet to the collection (will be created if not already
    * set).
    *
    * @param aFileSet The FileSet to add.
    */
   public void addFileSet(final FileSet aFileSet)
   {
      if (fileSets == null)
      {
         fileSets = new ArrayList<FileSet>(1);
      }
      fileSets.add(aFileSet);
   }
}
