/*
 * Runs the key-value class generator and compiles its output with the JDK's compiler. It then
 * loads the class in its own class loader and calls its static getValue for each key. An empty
 * class name must fail the build.
 */
package com.dorlera.exam.build.ant;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import javax.tools.ToolProvider;

import org.junit.Test;

public class CreateKeyValueClassTaskTest extends AntJobTest {

    @Test
    public void generatedClassReturnsEachValue() throws Exception {
        setProperty("className", "Settings");
        buildRule.executeTarget("keyvalue");

        File classes = work.newFolder("classes");
        // The system compiler returns 0 on success. It is null on a runtime without a compiler, so
        // this test needs a JDK.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", classes.getPath(), new File(work.getRoot(), "gen/Settings.java").getPath()));
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()})) {
            Class<?> settings = Class.forName("com.example.gen.Settings", true, loader);
            assertEquals("example.org", settings.getMethod("getValue", String.class).invoke(null, "host"));
            assertEquals("8080", settings.getMethod("getValue", String.class).invoke(null, "port"));
            // A value containing an equals sign must come back whole.
            assertEquals("a=b", settings.getMethod("getValue", String.class).invoke(null, "query"));
        }
    }

    @Test
    public void emptyClassNameFails() {
        setProperty("className", "");
        assertTargetFails("keyvalue", "The className variable must be set");
    }
}
