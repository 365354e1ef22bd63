package com.dorlera.exam.build.util.encryption;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Builds the AES ciphers that EncryptTask and DecryptTask use, keyed by a classpath resource that
 * holds the key as hex digits.
 */
public final class CipherFactory
{
   private static final Logger LOG            = Logger.getLogger(CipherFactory.class);

   private static final String ALGORITHM      = "AES";
   private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

   private CipherFactory()
   {
   }

   /**
    * Reads the key from the classpath resource keyFilePath and returns an AES cipher initialised in
    * the given mode.
    *
    * @param mode ENCRYPT or DECRYPT
    * @param keyFilePath classpath path of the key resource, e.g. "/com/x/KEY.txt"
    *
    * @return the initialised Cipher
    */
   public static Cipher getCipher(final CipherMode mode, final String keyFilePath)
   {
      LOG.debug("Building " + mode + " cipher with key " + keyFilePath);
      final InputStream keyStream = CipherFactory.class.getResourceAsStream(keyFilePath);
      if (keyStream == null)
      {
         throw new IllegalStateException("key resource not found: " + keyFilePath);
      }

      try
      {
         final byte[] key = HexFormat.of().parseHex(IOUtils.toString(keyStream, "US-ASCII").trim());

         final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
         cipher.init(mode.getCipherMode(), new SecretKeySpec(key, ALGORITHM));
         return cipher;
      }
      catch (final IOException e)
      {
         throw new IllegalStateException("unable to read key resource " + keyFilePath, e);
      }
      catch (final GeneralSecurityException e)
      {
         LOG.error("unable to build cipher with key " + keyFilePath, e);
         throw new IllegalStateException("unable to build cipher with key " + keyFilePath, e);
      }
      finally
      {
         IOUtils.closeQuietly(keyStream);
      }
   }
}
