/*
 * Checks the stub-generation target against empty input files in the work folder. A run writes a
 * Java source named after the DLL, and a missing list file or a missing DLL each fail the build
 * with their own message.
 */
package com.dorlera.exam.build.ant;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class CreateJacozoomStubTaskTest extends AntJobTest {

    @Before
    public void setUpInputs() throws Exception {
        // Both files are created empty; only their presence is needed for the run below.
        setProperty("dll", work.newFile("Sample.dll").getPath());
        setProperty("listFile", work.newFile("list.txt").getPath());
    }

    @Test
    public void writesAStubNamedAfterTheDll() throws Exception {
        buildRule.executeTarget("jacozoom");

        File stub = new File(work.getRoot(), "src/com/example/stubs/Sample.java");
        assertTrue(new String(Files.readAllBytes(stub.toPath()), "UTF-8").startsWith("package com.example.stubs;"));
    }

    @Test
    public void missingDllOrListFileFails() {
        // The DLL still exists at this point, so the missing list file alone causes the first
        // failure. The list file is then pointed back at list.txt and the DLL at a missing file.
        setProperty("listFile", new File(work.getRoot(), "none.txt").getPath());
        assertTargetFails("jacozoom", "Exiting because of a bad listfile.");

        setProperty("dll", new File(work.getRoot(), "None.dll").getPath());
        setProperty("listFile", new File(work.getRoot(), "list.txt").getPath());
        assertTargetFails("jacozoom", "Unable to open TLB");
    }
}
