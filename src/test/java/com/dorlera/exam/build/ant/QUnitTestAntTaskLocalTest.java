package com.dorlera.exam.build.ant;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

public class QUnitTestAntTaskLocalTest extends AntJobTest {

    @Before
    public void setPages() {
        setProperty("pages", new File("target/test-classes/qunit").getAbsolutePath());
    }

    /**
     * Each run tests only its own browsers, so a failing page after a passing run fails one browser.
     */
    @Test
    public void failedCountDecidesTheBuild() {
        setProperty("browser", "htmlUnit");
        setProperty("page", "pass.html");
        buildRule.executeTarget("qunit-local");

        setProperty("page", "fail.html");
        assertTargetFails("qunit-local", "1 of 1 browsers failed tests.");
    }

    /** The IE driver runs only on Windows, so here its session fails, and counts as a failed browser. */
    @Test
    public void ieIsTestedAndASessionThatCantStartFailsItsBrowser() {
        setProperty("browser", "ie");
        setProperty("page", "pass.html");
        assertTargetFails("qunit-local", "1 of 1 browsers failed tests.");
    }
}
