/*
 * Runs the remote QUnit target against a local Selenium server. It first uses standalone mode,
 * where the pages are copied to a share folder under work, then hub mode pointed at the same
 * server.
 */
package com.dorlera.exam.build.ant;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.openqa.selenium.server.RemoteControlConfiguration;
import org.openqa.selenium.server.SeleniumServer;

public class QUnitTestAntTaskRemoteTest extends AntJobTest {

    /**
     * A Selenium server on a free port stands in for the test machines and for the hub.
     */
    @Test
    public void pagesRunFromTheShareOnTheSeleniumServer() throws Exception {
        RemoteControlConfiguration configuration = new RemoteControlConfiguration();
        // Binding port 0 picks a free port. The socket is closed right away so the Selenium server
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            configuration.setPort(socket.getLocalPort());
        }
        SeleniumServer server = new SeleniumServer(configuration);
        server.start();
        try {
            setProperty("pages", new File("target/test-classes/qunit").getAbsolutePath());
            setProperty("seleniumUrl", "http://localhost:" + configuration.getPort() + "/wd/hub");

            setProperty("mode", "standalone");
            buildRule.executeTarget("qunit-remote");
            assertTrue(new File(work.getRoot(), "share/pass.html").isFile());

            setProperty("mode", "hub");
            buildRule.executeTarget("qunit-remote");
        } finally {
            server.stop();
        }
    }
}
