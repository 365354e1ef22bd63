/*
 * Runs a test set on a remote result server over one TCP connection and turns the outcome into an
 * Ant build result. Parameters come from Ant attribute setters, or from a config file with
 * [Server] and [Test] sections that readConfig parses. execute opens the socket and wraps its
 * output (setSendSocket) and then its input (setListenerSocket). It then sends one start line and
 * blocks in listenOnSocket. Each incoming line goes to handleMessage, which records per-test
 * status in testStatus and the sticky runResult. MessageTimer threads close the socket when the
 * server stays silent longer than timeout.
 */
package com.dorlera.exam.build.ant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.listener.Log4jListener;

/**
 * An ant task to launch QC tests and return the result.
 */
public class QcTestLauncher extends Task
{
	// message related stuff
	private final String defaultHost = "127.0.0.1";
	/**
	 * Config-file markers: a line starting with "[" opens a section, and "#" marks a comment.
	 */
	private final String SECTION_BRACKET = "[";
	private final String COMMENT_MARK = "#";
	private final String DELIM = "##";
	/**
	 * A line equal to this, ignoring case, ends the session, and it is echoed back to the server.
	 */
	private final String ENDSTRING = "###";
	private final String RESET = "reset";
	private final String CLOSE = "close";
	/**
	 * Splits an incoming result line into fields.
	 */
	private static String MSG_DELIM = ",";
	/**
	 * Splits a field, or a config line, into name and value at every "=", of which only the first
	 * two pieces are used.
	 */
	private static String NAMEVALUE_DELIM = "=";
	private static String EMAIL_DELIM = ";";
	
	/**
	 * A line containing this text anywhere is parsed as a result, and a field with this name
	 * carries a test's status.
	 */
	private static String RESULT = "Result";
	private static String STATE = "State";
	private static String RUNTIME = "RunTime";
	/**
	 * The two final statuses; only FAILED makes the build fail.
	 */
	private static String PASSED = "FinishedPassed";
	private static String FAILED = "FinishedFailed";
	private static String STARTQCTEST = "startQcTest";
	private static String TESTFINISHED = "testFinished";
	/**
	 * Keys read from the Test section by setMessageParams.
	 */
	private static String PROJECTNAME = "projectName";
	private static String TESTFOLDERNAME = "testFolderName";
	private static String TESTSETNAME = "testSetName";
	private static String HOSTNAME = "hostName";
	private static String RUNMODE = "runMode";
	private static String EMAIL = "email";
	private static String INTERVAL = "interval";
	private static String STATUS = "status";
	/**
	 * Field names in result lines, compared ignoring case but untrimmed, so each must follow the
	 * comma directly.
	 */
	private static String TESTID = "TestId";
	private static String TSTESTID = "TSTestId";
	
	// test related mappings
	private static String WAITING = "Waiting";
	/**
	 * Together with WAITING, these are the statuses checkForActiveTest counts as still active.
	 * LOGGED marks a test whose final result has already been written.
	 */
	private static String RUNNING = "Running";
	private static String CONNECTING = "Connecting";
	private static String QUEUED = "Queued";
	private static String LOGGED = "logged";
	/**
	 * TSTestId to its latest status, or LOGGED once its final result has been written.
	 */
	private HashMap<String, String> testStatus = new HashMap<String, String>();
	private String serverName = null;
	/**
	 * Default port, replaced by the "port" value whenever a config file is read.
	 */
	private int port = 7677;

	private String projectName = null;
	private String testFolderName = null;
	private String testSetName = null;
	private String hostName = null;
	private String runMode = null;
	private String email = null;
	/**
	 * Sent unchanged in the start message, and overwritten from the config "interval" value, which
	 * must parse as an int.
	 */
	private int interval = 5000;

	private String cfgFilePath = null;
	/**
	 * Milliseconds each MessageTimer sleeps, and the largest allowed gap between received lines.
	 */
	private int timeout = 120000;

	/**
	 * Status from the most recent Result field, except that FinishedFailed is never replaced once
	 * set.
	 */
	private String runResult = null;

	private Socket socket;
	private Socket listenerSock;
	private ServerSocket listener;
	private BufferedReader in = null;
	private PrintWriter out = null;
	private Logger clientLogger;
	private TaskLogger logger = null;
	/**
	 * cont ends the read loop. connected is shared with every MessageTimer thread and is never set
	 * back to true, so one timeout ends the session. The timers read all three from their own
	 * threads.
	 */
	private volatile boolean cont = true;
	private volatile boolean connected = true;
	/**
	 * Set just before each blocking read; the timers measure silence from it.
	 */
	private volatile Date lastConnect = null;
	public static final String rootCfgDir = ".";
	public static final String logCfgDir = ".";
	/**
	 * Resource name resolved by loadConfigFromClassPath.
	 */
	public static String cfgPath = "client.cfg";
	/**
	 * Static, so these sections are shared by every instance and replaced by each config read.
	 */
	private static HashMap<String, String> serverParams = null;
	private static HashMap<String, String> testParams = null;

	/**
	 * Launch the program from the command line.
	 */
	public static void main(String[] args)
	{
		QcTestLauncher qcTestLauncher = new QcTestLauncher();
		// Throws a RuntimeException unless the log4j XML file is on the classpath, so nothing
		// below runs without it.
		qcTestLauncher.setLogger();
		// Ant's messages from this launcher go to the log4j set-up that setLogger() loaded.
		Project project = new Project();
		project.addBuildListener(new Log4jListener());
		qcTestLauncher.setProject(project);
		qcTestLauncher.logger = new TaskLogger(project);
		HashMap<String, HashMap<String, String>> paramSetMap = null;

		// the configuration file path is required as the first argument
		if (args.length > 0)
		{
			// Because cfgFilePath is now set, execute reads this file again and reassigns the same
			// fields.
			qcTestLauncher.cfgFilePath = args[0];
			paramSetMap = qcTestLauncher.readConfig(new File(args[0]));
			if (paramSetMap != null)
			{
				serverParams = paramSetMap.get("Server");
				// A missing Server section makes get fail on null, and a missing or non-numeric
				// port makes parseInt throw NumberFormatException.
				qcTestLauncher.serverName = serverParams.get("host");
				qcTestLauncher.port = Integer.parseInt(serverParams.get("port"));

				testParams = paramSetMap.get("Test");
				String msg = qcTestLauncher.setMessageParams(testParams);
				qcTestLauncher.logger.log("Message: " + msg,
						TaskLoggingLevel.INFO);

				qcTestLauncher.execute();
			} else
			{
				qcTestLauncher.logger.log("Error: paramSetMap is null",
						TaskLoggingLevel.ERROR);
			}
		} else
		{
			// With no arguments the program stops here, before any connection.
			throw new RuntimeException("Configuration file is required.");
		}
	}

	/**
	 * Resolves cfgPath through the class loader and parses it. getResource returns null when the
	 * resource is absent, and File(URI) accepts only file: URIs, so the resource must be a plain
	 * file on disk.
	 */
	private static HashMap<String, HashMap<String, String>> loadConfigFromClassPath(QcTestLauncher qcTestLauncher)
	{
		HashMap<String, HashMap<String, String>> paramSetMap = null;
		ClassLoader classLoader = qcTestLauncher.getClass().getClassLoader();
		URL configUrl = classLoader.getResource(cfgPath);
		try
		{
			paramSetMap = qcTestLauncher.readConfig(new File(configUrl.toURI()));
		} catch (URISyntaxException e)
		{
			e.printStackTrace();
		}
		return paramSetMap;
	}

	@Override
	public void execute() throws BuildException
	{
		// Logs through the project Ant assigned to this task, or the one main created.
		logger = new TaskLogger(getProject());

		logger.log("timeout=" + this.timeout, TaskLoggingLevel.INFO);
		
		// When no config path is given, the values set through the Ant attribute setters are used
		// as they stand.
		if (cfgFilePath != null)
		{
			HashMap<String, HashMap<String, String>> paramSetMap = readConfig(new File(cfgFilePath));
			serverParams = paramSetMap.get("Server");
			this.serverName = serverParams.get("host");
			this.port = Integer.parseInt(serverParams.get("port"));

			testParams = paramSetMap.get("Test");
			this.setMessageParams(testParams);
		}

		// Order matters: the reader wraps the socket opened here, and send needs the writer before
		// listenOnSocket starts reading replies.
		this.setSendSocket(this.serverName, this.port);

		this.setListenerSocket();

		this.send(); // send the start command to the server

		this.listenOnSocket();
	}

	public String getServerName()
	{
		return serverName;
	}

	public void setServerName(String serverName)
	{
		this.serverName = serverName;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getProjectName()
	{
		return projectName;
	}

	public void setProjectName(String projectName)
	{
		this.projectName = projectName;
	}

	public String getTestFolderName()
	{
		return testFolderName;
	}

	public void setTestFolderName(String testFolderName)
	{
		this.testFolderName = testFolderName;
	}

	public String getTestSetName()
	{
		return testSetName;
	}

	public void setTestSetName(String testSetName)
	{
		this.testSetName = testSetName;
	}

	public String getHostName()
	{
		return hostName;
	}

	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	public String getRunMode()
	{
		return runMode;
	}

	public void setRunMode(String runMode)
	{
		this.runMode = runMode;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public int getInterval()
	{
		return interval;
	}

	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	public String getCfgFilePath()
	{
		return cfgFilePath;
	}

	public void setCfgFilePath(String cfgFilePath)
	{
		this.cfgFilePath = cfgFilePath;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	/**
	 * listenOnSocket throws BuildException whenever it would return with cont still true, so this
	 * loop never calls it a second time.
	 */
	public void waitForMessage()
	{
		while (this.cont)
		{
			listenOnSocket();
		}
	}

	/**
	 * Reads lines until an end line arrives, handleMessage reports no active tests, or the read
	 * fails. A timeout makes a timer close the socket, which makes readLine throw. For example,
	 * "TSTestId=5,Result=Running" keeps reading, and a later "TSTestId=5,Result=FinishedPassed"
	 * stops the loop and returns normally. A line with FinishedFailed instead throws
	 * BuildException. If no Result field ever arrived, only an error is logged and the build is
	 * not failed.
	 */
	public void listenOnSocket()
	{
		try
		{
			while (this.cont)
			{
				// this feature needed to break a blocking listen that might
				// otherwise never terminate
				MessageTimer timer = new MessageTimer();
				// A fresh timer is started for each line, so several may run at once, all sharing
				// connected and lastConnect. They are daemons, so they don't keep the JVM up.
				Thread msgListenerTimer = new Thread(timer);
				msgListenerTimer.setDaemon(true);
				msgListenerTimer.start();
				// Set after the timer starts but before the read, and the timer sleeps a full
				// timeout before its first check, so it never finds this unset.
				lastConnect = new Date();
				
				// Blocks with no read timeout of its own; only a timer closing the socket or the
				// server closing it ends a silent wait.
				String line = in.readLine();
				logger.log("message received: " + line, TaskLoggingLevel.DEBUG);
				if (line == null)
				{
					throw new IOException("the Result Server closed the connection");
				}

				// server sending this message back at the end of connection
				if (line.equalsIgnoreCase(ENDSTRING))
				{
					send(ENDSTRING);
					this.cont = false;
				} else
				{
					this.cont = handleMessage(line);
				}
				
			}
		} catch (IOException ioe)
		{
			logger.log("IOException: " + ioe.getMessage(),
					TaskLoggingLevel.ERROR);
		}
		
		// The reader shares this socket, so closing it ends both directions.
		closeOutSocket();

		// cont is still true only when the connection failed or timed out before the tests ended.
		if (this.cont)
		{
			String buildMsg = "Test Set: " + testSetName + " ended without a result";
			log(buildMsg);
			throw new BuildException(buildMsg);
		}

		if (runResult != null)
		{
			if (runResult.equalsIgnoreCase(FAILED))
			{
				String buildMsg = "Test Set: " + testSetName + " failed";
				log(buildMsg);
				throw new BuildException(buildMsg);
			}
		} else
		{
			logger.log("Test result is undefined.", TaskLoggingLevel.ERROR);
		}
	}

	/**
	 * Can run both here and from a timer thread; closing an already closed Socket or PrintWriter
	 * has no effect.
	 */
	public void closeOutSocket()
	{
		try
		{
			out.close();
			socket.close();
		} catch (IOException e)
		{
			System.out.println(e.getMessage());
		}
	}

	public void closeInSocket()
	{
		try
		{
			in.close();
			listener.close();
			listenerSock.close();
		} catch (IOException e)
		{
			System.out.println(e.getMessage());
		}
	}

	/**
	 * The writer was created with autoflush, so println sends the line at once.
	 */
	public void send(String command)
	{
		out.println(command);
		logger.log("Command: " + command, TaskLoggingLevel.INFO);
	}

	public void send()
	{
		String command = createMessage();
		out.println(command);
		logger.log("Command: " + command, TaskLoggingLevel.INFO);
	}

	/**
	 * Configures log4j from ./CommandClient.log.xml found on the classpath. Ant's execute path
	 * never calls this; only main does.
	 */
	private void setLogger()
	{
		String ccLogFilePath = "./CommandClient.log.xml";
		ClassLoader cLoader = this.getClass().getClassLoader();
		
		URL logConfigUrl = null;
		if (cLoader != null)
		{
			logConfigUrl = cLoader.getResource(ccLogFilePath);
		}
		
		if (logConfigUrl != null)
		{
			// intialize logging
		    DOMConfigurator.configure(logConfigUrl);
			clientLogger = Logger.getLogger("mainLogger");
		} else
		{		
			throw new RuntimeException(ccLogFilePath + " was not found in the classpath.");
		}
	}

	/**
	 * Opens the TCP connection and an autoflushing writer on it, turning either failure into a
	 * BuildException.
	 */
	private void setSendSocket(String host, int port)
	{
		try
		{
			socket = new Socket(host, port);
			out = new PrintWriter(socket.getOutputStream(), true);
		} catch (UnknownHostException e)
		{
			System.out.println("Unknown host: " + host + " " + e.getMessage());
			throw new BuildException("Unknown host: " + host, e);
		} catch (IOException e)
		{
			System.out.println("IOException: " + e.getMessage());
			throw new BuildException("IOException: " + e.getMessage(), e);
		}
	}

	/**
	 * Must follow setSendSocket, since it reads from that same socket; on failure it ends the
	 * whole JVM with status 1.
	 */
	private void setListenerSocket()
	{
		try
		{
			in = new BufferedReader(new InputStreamReader(socket
					.getInputStream()));
		} catch (UnknownHostException e)
		{
			System.out.println("UnknownHostException: " + e.getMessage());
			System.exit(1);
		} catch (IOException ioe)
		{
			System.out.println("IOException: " + ioe.getMessage());
			System.exit(1);
		}
	}

	public HashMap<String, HashMap<String, String>> readConfig(File config)
	{
		HashMap<String, HashMap<String, String>> retMap = new HashMap<String, HashMap<String, String>>();

		try
		{
			BufferedReader in = new BufferedReader(new FileReader(config));

			while (in.ready())
			{
				String line = in.readLine();

				// comments are skipped
				if (line.startsWith(COMMENT_MARK) || line.startsWith(" "))
				{
					continue;
				} else
				{
					// A section that ends at the next header goes round again with that header.
					while (line != null && line.startsWith(SECTION_BRACKET))
					{
						// param name and value
						HashMap<String, String> sectionMap = new HashMap<String, String>();
						String sectionName = line.trim();
						// Drops the first and last characters, so "[Server]" becomes "Server".
						sectionName = sectionName.substring(1, (sectionName
								.length() - 1));
						sectionMap.put("sectionName", sectionName);

						// read all values in this section
						do
						{
							line = in.readLine();
							// line will be null at the end of file
							if (line == null)
							{
								  break;
							}
	
							// form param name/value pair
							if (line.contains(NAMEVALUE_DELIM)
									&& !line.startsWith(SECTION_BRACKET))
							{
								String[] lineArray = line.split(NAMEVALUE_DELIM);
								if (lineArray.length > 1)
								{
									sectionMap.put(lineArray[0], lineArray[1]);
								} else
								{
									sectionMap.put(lineArray[0], null);
								}
							} else if (line.startsWith(COMMENT_MARK))
							{
								// In a do-while, continue jumps to the condition test, so the
								// comment is skipped and reading goes on.
								continue;
							} else if (line.startsWith(" ") || line.equalsIgnoreCase(""))
							{
								  break;
							}

						} while (!line.startsWith(SECTION_BRACKET));
						
						// close the section
						retMap.put(sectionName, sectionMap);
					}
				}
			} // end of while reader-ready

			in.close();
		} catch (FileNotFoundException fnfe)
		{
			fnfe.printStackTrace();
		} catch (IOException ioe)
		{
			ioe.printStackTrace();
		}

		return retMap;
	}

	/**
	 * The returned value becomes cont, and it changes only when a Result field is seen. Fields are
	 * read in order, so a TSTestId must come before its Result field to be paired with it. A
	 * Result field without "=" counts as Queued.
	 */
	public boolean handleMessage(String message)
	{
		// true while there are still active tests to wait for
		boolean ret = true;

		if (message.contains(RESULT))
		{
			String[] split = message.split(MSG_DELIM); // loop through these
			String tempTSTestId = null;
			String tempTestId = null;
			String msgContent = null;
			for (String str : split)
			{
				String[] msgSplit = str.split(NAMEVALUE_DELIM);
				String msgType = msgSplit[0];
				
				if (msgSplit.length > 1)
				{
					msgContent = msgSplit[1];
				}
				else
				{
					// if there is no NAMEVALUE_DELIM, the test is Queued
					msgContent = QUEUED;
				}
				logger.log("msgType=" + msgType + ", msgContent=" + msgContent,
						TaskLoggingLevel.DEBUG);

				// if TestId received, put into temp id field
				if (msgType.equalsIgnoreCase(TESTID))
				{
					tempTestId = msgContent;
				}

				// if TSTestId received, put into temp id field
				if (msgType.equalsIgnoreCase(TSTESTID))
				{
					tempTSTestId = msgContent;
				}

				// if result received, map to test id
				if (msgType.equalsIgnoreCase(RESULT))
				{
					// once a failure has been recorded it is kept
					if (runResult == null
							|| !runResult.equalsIgnoreCase(FAILED))
					{
						runResult = msgContent;
					}
					logger.log("Adding " + tempTSTestId + ", " + msgContent,
							TaskLoggingLevel.DEBUG);
					
					if (tempTSTestId != null)
					{
						if (testStatus.containsKey(tempTSTestId))
						{
							// don't rewrite status logged
							if (!testStatus.get(tempTSTestId).equalsIgnoreCase(
									LOGGED))
							{
								testStatus.put(tempTSTestId, msgContent);
							}
						}
						else
						{
							testStatus.put(tempTSTestId, msgContent);
						}
					}

					// write the result message
					if ((msgContent.equalsIgnoreCase(FAILED) || msgContent
							.equalsIgnoreCase(PASSED)))
					{
						// Writes each final result once per TSTestId. A result without an id is
						// stored under a null key, so only the first such result is written.
						if (!isTestLogged(tempTSTestId))
						{
							logger.log(message, TaskLoggingLevel.DEBUG);
							logger.log("Execution Result for TestID " + tempTestId + " (TSTestId: " + tempTSTestId + "): "
									+ msgContent, TaskLoggingLevel.INFO);
							testStatus.put(tempTSTestId, LOGGED);
						}
					}
					// Recomputed after every Result field, so the last one in the line decides. A
					// lone "Result=Running" with no TSTestId leaves the map empty, which returns
					// false and ends the session.
					ret = checkForActiveTest();
					logger.log("ret=" + ret, TaskLoggingLevel.DEBUG);
				}
			}
		}
		return ret;
	}

	/**
	 * Uses exact, case-sensitive matches, unlike the ignore-case checks elsewhere. For example,
	 * {5=logged, 6=Running} gives true, and once 6 is logged it gives false.
	 */
	public boolean checkForActiveTest()
	{
		// if there is no active entry in the testStatus map, 
		// then no active tests are present
		if (testStatus.containsValue(RUNNING) || 
				testStatus.containsValue(WAITING) ||
				testStatus.containsValue(CONNECTING) ||
				testStatus.containsValue(QUEUED))
		{
			logger.log("testStatus has an active entry", TaskLoggingLevel.DEBUG);
			return true;
		}
		
		return false;
	}

	public boolean isTestLogged(String testId)
	{
		boolean ret = false;

		if (testStatus.containsKey(testId))
		{
			String result = testStatus.get(testId);
			logger.log(testId + " result exists in testStatus: " + result, TaskLoggingLevel.DEBUG);
			if (result.equalsIgnoreCase(LOGGED))
			{
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Fields follow "QC##startQcTest" separated by ", ", and unset fields appear as "null".
	 */
	public String createMessage()
	{
		String msg = "QC##startQcTest, projectName=" + this.projectName
				+ ", testFolderName=" + this.testFolderName
				+ ", testSetName=" + this.testSetName
				+ ", hostName=" + this.hostName
				+ ", runMode=" + this.runMode
				+ ", interval=" + this.interval
				+ ", email=" + this.email;
		return msg;
	}

	/**
	 * Copies the Test section into the fields and returns the same text createMessage builds, for
	 * logging. A missing interval makes parseInt throw NumberFormatException.
	 */
	public String setMessageParams(HashMap<String, String> testParams)
	{
		this.projectName = testParams.get(PROJECTNAME);
		this.testFolderName = testParams.get(TESTFOLDERNAME);
		this.testSetName = testParams.get(TESTSETNAME);
		this.hostName = testParams.get(HOSTNAME);
		this.runMode = testParams.get(RUNMODE);
		this.email = testParams.get(EMAIL);
		this.interval = Integer.parseInt(testParams.get(INTERVAL));

		String msg = "QC##startQcTest, projectName=" + this.projectName
				+ ", testFolderName=" + this.testFolderName
				+ ", testSetName=" + this.testSetName
				+ ", hostName=" + this.hostName
				+ ", runMode=" + this.runMode
				+ ", interval=" + this.interval
				+ ", email=" + this.email;
		return msg;
	}

	/**
	 * Each timer loops: sleep timeout, then compare now with lastConnect, which every new line
	 * resets. With timeout 120000 and a line at 0 followed by silence, the check at 120000 sees a
	 * gap of about 120000, which is not greater, and the check at 240000 closes the socket.
	 * Detection can therefore take almost two timeouts. Setting connected to false stops every
	 * other timer at its next wake-up.
	 */
	class MessageTimer implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				while (connected)
				{
					Thread.sleep(timeout);
					Date current = new Date();
					long msgInterval = current.getTime() - lastConnect.getTime();
					
					logger.log("msgInterval=" + msgInterval,
							TaskLoggingLevel.DEBUG);
					
					if (msgInterval > timeout)
					{
						connected = false;
					}
				}
				// A session that has already ended has nothing left to close.
				if (!cont)
				{
					return;
				}
				logger.log("No messages received from the Result Server for " + timeout + " milliseconds. Closing connection.", TaskLoggingLevel.ERROR);
				logger.log("closing in socket", TaskLoggingLevel.DEBUG);
				// Makes the blocked readLine throw, so listenOnSocket leaves its loop with cont
				// still true and fails the build.
				socket.close();
				logger.log("closing out socket", TaskLoggingLevel.DEBUG);
				closeOutSocket();
			} catch (InterruptedException e)
			{
				// An interrupted timer just stops checking.
				e.printStackTrace();
			} catch (IOException e)
			{
				logger.log("Exception when closing listening socket" + e.getMessage(),
						TaskLoggingLevel.ERROR);
				e.printStackTrace();
			}
		}

	}
}
