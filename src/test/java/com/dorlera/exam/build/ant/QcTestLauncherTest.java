package com.dorlera.exam.build.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.junit.Before;
import org.junit.Test;

import qc.ResultServer;

public class QcTestLauncherTest extends AntJobTest {

    private int port;

    /** Starts the Result Server stand-in on a free port, with the test sets of src/test/resources/qc. */
    @Before
    public void startResultServer() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server's main runs on its own thread. A startup IOException is rethrown unchecked,
        // which ends only that thread.
        Thread server = new Thread(() -> {
            try {
                ResultServer.main(new String[] {String.valueOf(port), "target/test-classes/qc"});
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        // Daemon, so a server still blocked waiting for connections does not keep the JVM alive
        // after the tests.
        server.setDaemon(true);
        server.start();
        // Probes until a connection succeeds, with up to 101 attempts 50 ms apart, about five
        // seconds in all. After that the last connection error is thrown.
        for (int tries = 0; ; tries++) {
            try (Socket probe = new Socket("localhost", port)) {
                break;
            } catch (IOException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
        setProperty("qcPort", String.valueOf(port));
    }

    @Test
    public void passingSetLogsEachResultOnceAndSucceeds() {
        setProperty("testSet", "passing");
        buildRule.executeTarget("qctest");

        String log = buildRule.getLog();
        // Exactly one match per test shows each result is reported once and never repeated.
        assertEquals(1, StringUtils.countMatches(log, "Execution Result for TestID 101 (TSTestId: 1001): FinishedPassed"));
        assertEquals(1, StringUtils.countMatches(log, "Execution Result for TestID 102 (TSTestId: 1002): FinishedPassed"));
    }

    /** The failed test comes first in the set: a later pass does not replace the failure. */
    @Test
    public void failedTestFailsTheBuild() {
        setProperty("testSet", "failing");
        assertTargetFails("qctest", "Test Set: failing failed");
    }

    /** A server that closes the connection while tests still run, or no server at all, fails the build. */
    @Test
    public void lostConnectionFailsTheBuild() throws Exception {
        setProperty("testSet", "any");
        // This server accepts one client, reads its request line and answers with a Running
        // result. It then closes the socket, so the launcher sees the connection end with no final
        // result.
        try (ServerSocket server = new ServerSocket(0)) {
            setProperty("qcPort", String.valueOf(server.getLocalPort()));
            new Thread(() -> {
                try (Socket client = server.accept()) {
                    new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                    new PrintWriter(client.getOutputStream(), true).println("TestId=1,TSTestId=11,Result=Running");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).start();
            assertTargetFails("qctest", "Test Set: any ended without a result");
        }
        // The server socket is closed by now, so nothing listens on the port and the connection is
        // refused.
        assertTargetFails("qctest", "IOException: Connection refused");
    }

    @Test
    public void commandLineRunsTheConfiguredSet() throws Exception {
        File config = work.newFile("client.cfg");
        // The file holds a comment line, two sections and a commented-out port, which must not
        // replace the real one.
        Files.write(config.toPath(), Arrays.asList("# QC client", "[Server]", "host=localhost",
                "port=" + port, "#port=1", "[Test]", "projectName=Exam", "testFolderName=Root", "testSetName=failing",
                "hostName=testhost", "runMode=RUN_LOCAL", "email=qa@example.com", "interval=1000"));

        // readConfig keys values by section, so testSetName is found only under Test.
        HashMap<String, HashMap<String, String>> sections = new QcTestLauncher().readConfig(config);
        assertEquals(String.valueOf(port), sections.get("Server").get("port"));
        assertFalse(sections.get("Server").containsKey("testSetName"));
        assertEquals("failing", sections.get("Test").get("testSetName"));

        // main throws the build failure, with its exact message, rather than exiting. With no
        // arguments it throws at once.
        BuildException failed = assertThrows(BuildException.class,
                () -> QcTestLauncher.main(new String[] {config.getPath()}));
        assertEquals("Test Set: failing failed", failed.getMessage());
        RuntimeException noArgument = assertThrows(RuntimeException.class, () -> QcTestLauncher.main(new String[0]));
        assertEquals("Configuration file is required.", noArgument.getMessage());
    }
}
