package com.dorlera.exam.build.util.encryption;

import javax.crypto.Cipher;

/**
 * The direction a Cipher from CipherFactory works in, with its javax.crypto.Cipher mode.
 */
public enum CipherMode
{
   ENCRYPT(Cipher.ENCRYPT_MODE),
   DECRYPT(Cipher.DECRYPT_MODE);

   private final int cipherMode;

   private CipherMode(final int cipherMode)
   {
      this.cipherMode = cipherMode;
   }

   public int getCipherMode()
   {
      return cipherMode;
   }
}
