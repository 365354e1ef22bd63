/*
 * Round-trips class files through the encrypt and decrypt targets and checks how failures are
 * handled. Encryption replaces X.class with X.class.pve, and decryption restores the original
 * bytes into that same .pve file. A failure leaves the file being worked on untouched.
 */
package com.dorlera.exam.build.ant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class EncryptDecryptTaskTest extends AntJobTest {

    @Test
    public void decryptGivesBackWhatEncryptReplaced() throws Exception {
        // 16 ASCII bytes fill exactly one AES block, while 1000 bytes are 62 blocks plus 8 bytes.
        // This exercises both the full-block and the partial-block padding.
        byte[] shortBytes = "0123456789abcdef".getBytes("US-ASCII");
        byte[] longBytes = new byte[1000];
        for (int i = 0; i < longBytes.length; i++) {
            // The cast wraps, so the bytes run 0..255 and then repeat.
            longBytes[i] = (byte) i;
        }
        Files.write(new File(work.getRoot(), "A.class").toPath(), shortBytes);
        Files.write(new File(work.getRoot(), "B.class").toPath(), longBytes);

        setProperty("includes", "*.class");
        buildRule.executeTarget("encrypt");

        File a = new File(work.getRoot(), "A.class.pve");
        File b = new File(work.getRoot(), "B.class.pve");
        assertFalse(new File(work.getRoot(), "A.class").exists());
        assertFalse(Arrays.equals(shortBytes, Files.readAllBytes(a.toPath())));
        assertFalse(Arrays.equals(longBytes, Files.readAllBytes(b.toPath())));

        buildRule.executeTarget("decrypt");

        assertArrayEquals(shortBytes, Files.readAllBytes(a.toPath()));
        assertArrayEquals(longBytes, Files.readAllBytes(b.toPath()));
    }

    /** A failed write or decryption leaves the file it was working on as it was. */
    @Test
    public void failedWriteOrDecryptionKeepsTheFile() throws Exception {
        byte[] plain = "not encrypted".getBytes("US-ASCII");
        File a = new File(work.getRoot(), "A.class");
        Files.write(a.toPath(), plain);
        // A folder with the output's name makes the .pve file unwritable, so encrypt fails and
        // A.class must keep its bytes.
        work.newFolder("A.class.pve");
        setProperty("includes", "A.class");
        assertTargetFails("encrypt", "unable to get outfile");
        assertArrayEquals(plain, Files.readAllBytes(a.toPath()));

        File p = new File(work.getRoot(), "P.pve");
        // 13 bytes are not a whole number of 16-byte blocks, so decrypting them as padded AES
        // fails.
        Files.write(p.toPath(), plain);
        assertTargetFails("decrypt", "error writing cipherBlock bytes");
        assertArrayEquals(plain, Files.readAllBytes(p.toPath()));
    }

    @Test
    public void filesetMatchingNothingFails() {
        setProperty("includes", "*.none");
        assertTargetFails("encrypt", "input collection member fileset is null or size == 0");
    }
}
