package com.dorlera.exam.build.ant;

import java.io.File;

import org.junit.Test;

public class QUnitTestAntTaskLocalTest extends AntJobTest {

    /**
     * The task keeps its browsers in static fields, so the failing page runs first, alone.
     */
    @Test
    public void failedCountDecidesTheBuild() {
        setProperty("pages", new File("target/test-classes/qunit").getAbsolutePath());
        setProperty("page", "fail.html");
        assertTargetFails("qunit-local", "1 of 1 browsers failed tests.");

        setProperty("page", "pass.html");
        buildRule.executeTarget("qunit-local");
    }
}
