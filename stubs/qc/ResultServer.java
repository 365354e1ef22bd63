/*
 * Stand-in for the QC Result Server, which launches QC test sets on other machines and reports
 * their results. This plain stand-in launches nothing: it reads each test set's outcome from a text
 * file and reports it the way QcTestLauncher reads it.
 *
 * Start: java -cp target/classes qc.ResultServer PORT TESTSET_DIR
 * TESTSET_DIR/<testSetName>.txt holds one test a line: TestId TSTestId FinishedPassed|FinishedFailed
 */
package qc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class ResultServer
{
	public static void main(String[] args) throws IOException
	{
		File testSetDir = new File(args[1]);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("QC Result Server stand-in listening on port " + server.getLocalPort());
		while (true)
		{
			Socket socket = server.accept();
			try
			{
				serve(socket, testSetDir);
			} finally
			{
				socket.close();
			}
		}
	}

	private static void serve(Socket socket, File testSetDir) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
		String startLine = in.readLine();
		System.out.println("Received: " + startLine);

		// QC##startQcTest, projectName=..., testSetName=..., ...
		String testSetName = null;
		for (String pair : String.valueOf(startLine).split(","))
		{
			String[] nameValue = pair.trim().split("=", 2);
			if (nameValue.length == 2 && nameValue[0].equals("testSetName"))
			{
				testSetName = nameValue[1];
			}
		}

		List<String[]> tests = new ArrayList<String[]>();
		File testSet = new File(testSetDir, testSetName + ".txt");
		if (testSetName != null && testSet.isFile())
		{
			for (String line : Files.readAllLines(testSet.toPath()))
			{
				if (line.trim().length() > 0)
				{
					tests.add(line.trim().split("\\s+"));
				}
			}
		}

		for (String[] test : tests)
		{
			out.println("TestId=" + test[0] + ",TSTestId=" + test[1] + ",Result=Running");
		}
		for (String[] test : tests)
		{
			out.println("TestId=" + test[0] + ",TSTestId=" + test[1] + ",Result=" + test[2]);
		}
		out.println("###");
	}
}
