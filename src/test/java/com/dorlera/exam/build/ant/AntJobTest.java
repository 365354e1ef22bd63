/*
 * Base for the Ant task tests. Each test loads the test build file afresh and gets a work property
 * pointing at its own temporary folder; subclasses set further properties before running a target.
 */
package com.dorlera.exam.build.ant;

import static org.junit.Assert.assertThrows;

import org.apache.tools.ant.AntAssert;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the targets of src/test/resources/build.xml in an Ant project, with ${work} a new temporary
 * folder.
 */
public abstract class AntJobTest {

    @Rule
    public BuildFileRule buildRule = new BuildFileRule();

    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    @Before
    public void configureProject() {
        // The path is relative, so tests must run from the module folder, where the compiled test
        // resources are.
        buildRule.configureProject("target/test-classes/build.xml");
        setProperty("work", work.getRoot().getPath());
    }

    protected void setProperty(String name, String value) {
        buildRule.getProject().setProperty(name, value);
    }

    /**
     * The expected text only has to appear somewhere in the failure message, not match it whole.
     */
    protected void assertTargetFails(String target, String message) {
        BuildException e = assertThrows(BuildException.class, () -> buildRule.executeTarget(target));
        AntAssert.assertContains(message, e.getMessage());
    }
}
