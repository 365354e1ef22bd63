/*
 * Checks the resource-path listing target. Each file below the start folder is written to list.txt
 * as a path that begins with / and the start folder's name; the order of the lines is not
 * compared.
 */
package com.dorlera.exam.build.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class ResourcePathFileTaskTest extends AntJobTest {

    @Test
    public void listsEachFileFromTheStartFolder() throws Exception {
        work.newFolder("res", "x");
        work.newFile("res/x/a.txt");
        work.newFile("res/x/b.txt");

        buildRule.executeTarget("resourcepaths");

        assertEquals(new HashSet<String>(Arrays.asList("/res/x/a.txt", "/res/x/b.txt")),
                new HashSet<String>(Files.readAllLines(new File(work.getRoot(), "list.txt").toPath())));
    }

    /** A start folder named alone is taken from the working directory, the project's folder. */
    @Test
    public void startFolderNamedAloneIsListed() throws Exception {
        // The name resolves against the project's folder, where stubs/qc/sample.txt exists, and
        // only that entry is checked.
        setProperty("startPath", "stubs");
        buildRule.executeTarget("resourcepaths");

        assertTrue(Files.readAllLines(new File(work.getRoot(), "list.txt").toPath()).contains("/stubs/qc/sample.txt"));
    }
}
