/*
 * Runs QUnit test pages in one or more browsers through Selenium WebDriver from an Ant build, and
 * fails the build if any browser reports failed tests or cannot run. While Ant reads the build
 * file it calls createBrowser and createTestFile, then the nested elements' setters; each Browser
 * setter calls addBrowserIfApplicable, which adds a capabilities entry to the shared static
 * browsersToTest map once name, version and platform are all set. execute then runs setUp, which
 * copies resources to the share unless the mode is local, and testRunner, which opens one driver
 * per map entry and passes it to runQunitTest. Configuration is held in static fields, so the mode
 * in effect when a browser's last required attribute arrives decides how that browser is keyed and
 * launched.
 */
package com.dorlera.exam.build.ant;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.IncorrectnessListenerImpl;
import com.dorlera.exam.build.util.FileHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.DataType;
import org.openqa.selenium.By;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Platform;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.remote.Command;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.WebDriverWait;

public final class QUnitTestAntTask extends Task {

    static {
        // Runs once when the class loads and sets HtmlUnit's incorrectness listener logger to
        // ERROR, so its lower-level messages are dropped during runs.
        Logger.getLogger(IncorrectnessListenerImpl.class).setLevel(Level.ERROR);
    }
    private static final Logger log = Logger.getLogger(QUnitTestAntTask.class);
    /**
     * Base directory for test files in local mode; in the other modes setUp synchronizes it with
     * the share directory.
     */
    private static String localDirectoryPath = "c:/Dev/software/misc/user/exampleuser/ZFAPrototype/webapp/resources";
    /**
     * Base directory that getTestFilePath uses in hub and standalone mode, so the remote browsers
     * load test files from here.
     */
    private static String shareDirectoryPath = "//share.example/temp/zfa_test/resources";
    private static String seleniumServerHubUrl = "http://selenium-hub.example:4441/wd/hub";
    private static String errorScreenshotDirectory = "C:/screenshotErrors";
    /**
     * Upper bound for waitUntilTestingIsComplete on each test file; the wait polls every 100 ms
     * until it runs out.
     */
    private static Long maxRuntimeSeconds = 30L;
    private String mode = Mode.standalone.name();
    /**
     * Read by Browser.addBrowserIfApplicable, Mode.describe, testRunner and getTestFilePath;
     * setMode replaces it.
     */
    private static Mode testMode = Mode.standalone;
    /**
     * Filled by the browser elements while the task is configured and emptied when execute ends, so
     * each run tests only its own browsers. LinkedHashMap keeps browsers in the order they were
     * declared, and toString lists them for describeSetup.
     */
    private static LinkedHashMap<String, DesiredCapabilities> browsersToTest = new LinkedHashMap<String, DesiredCapabilities>() {

        // Prints one entry per line as "--key: capabilities", for example "--hub-1: {...}", so
        // describeSetup can log the browser list.
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry entry : entrySet()) {
                sb.append("--").append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            }
            return sb.toString();
        }
    };
    private List<Browser> browserList = new ArrayList<Browser>();
    /**
     * Filled by createTestFile in declaration order; runQunitTest loads every entry for every
     * browser.
     */
    private List<TestFile> testFiles = new ArrayList<TestFile>();

    /**
     * A BuildException passes through unchanged and any other exception is wrapped in one. The
     * finally empties browsersToTest because the map is static and would otherwise carry this
     * run's browsers into a later execute in the same JVM.
     */
    @Override
    public void execute() throws BuildException {
        try {
            setUp();
            testRunner();
        } catch (BuildException e) {
            throw e;
        } catch (Exception e) {
            throw new BuildException(e);
        } finally {
            browsersToTest.clear();
        }
    }

    /**
     * Builds the multi-line configuration report that setUp logs before anything runs.
     */
    private String describeSetup() {
        return new StringBuilder("Configuration:\n")
                .append("  Mode:\n      ").append(testMode.describe()).append("\n")
                .append("  localDirectoryPath:\n      ").append(localDirectoryPath).append("\n")
                .append("  shareDirectoryPath:\n      ").append(shareDirectoryPath).append("\n")
                .append("  seleniumServerHubUrl:\n      ").append(seleniumServerHubUrl).append("\n")
                .append("  errorScreenshotDirectory:\n      ").append(errorScreenshotDirectory).append("\n")
                .append("  maxRuntimeSeconds:\n      ").append(maxRuntimeSeconds).append("\n")
                .append("  Browsers to test:\n      ").append(browsersToTest).append("\n")
                .append("  Test files:\n      --").append(StringUtils.join(testFiles, "\n      --")).toString();
    }

    /**
     * Outside local mode the browsers read test files from the share (see getTestFilePath), so
     * FileHelper.synchronize is run on the local and share directories before testRunner starts.
     */
    public void setUp() throws IOException {
        log.info(describeSetup());
        File shareDirectory = new File(shareDirectoryPath);
        File localDirectory = new File(localDirectoryPath);

        if (!testMode.equals(Mode.local)) {
            log.info("Synchronizing directories: " + shareDirectoryPath + ", " + localDirectoryPath);
            FileHelper.synchronize(localDirectory, shareDirectory, true);
            log.info("Files copied to shared directory");
        }
    }

    public void testRunner() throws Exception {

        WebDriver driver = null;
        List<String> browsersThatFailed = new ArrayList<String>();
        // Map entries come back in insertion order, so browsers are tested in the order they were
        // configured.
        for (Map.Entry<String, DesiredCapabilities> entry : browsersToTest.entrySet()) {
            // One browser's failure, its session's included, is recorded and the loop carries on,
            // so every browser gets a run before the summary exception.
            try {
                switch (testMode) {
                    case hub:
                        //Running tests on a hub
                        driver = new RemoteWebDriver(new URL(seleniumServerHubUrl), entry.getValue());
                        break;
                    case standalone:
                        //The key holds the address of the test machine before the "--" separator
                        driver = new RemoteWebDriver(new URL(entry.getKey().substring(0, entry.getKey().lastIndexOf("--"))),
                                entry.getValue());
                        break;
                    case local:
                        // Local drivers are picked from the capabilities' browser name, such as
                        // "internet explorer" for ie.
                        driver = getDriverByBrowserName(entry.getValue().getBrowserName());
                        break;
                    default:
                        driver = new HtmlUnitDriver(true);
                }
                // runQunitTest quits the driver itself, so no cleanup is needed here.
                runQunitTest(driver);
            } catch (Exception e) {
                log.error("Error running test.", e);
                browsersThatFailed.add(entry.getKey());
            }
        }
        // Produces, for example, "1 of 3 browsers failed tests."; execute wraps it in a
        // BuildException.
        if (!browsersThatFailed.isEmpty()) {
            throw new Exception(browsersThatFailed.size() + " of " + browsersToTest.size() + " browsers failed tests.");
        }
    }

    /**
     * The class name serves as the label for local drivers; remote drivers report the browser name
     * from their session capabilities instead.
     */
    private void runQunitTest(WebDriver driver) throws Exception {
        String browserName = driver.getClass().getSimpleName();

        if (driver instanceof RemoteWebDriver) {
            browserName = ((RemoteWebDriver) driver).getCapabilities().getBrowserName();
        }
        log.info("Testing with " + browserName);
        try {
            // Test files run one after another in the same session, and the first failing file
            // ends this browser's run.
            for (TestFile testFile : testFiles) {
                String path = getTestFilePath(testFile.path);
                driver.get(path);
                waitUntilTestingIsComplete(driver);
                // QUnit writes the number of failed assertions into span.failed, so any text other
                // than "0" fails the file.
                if (!driver.findElement(By.cssSelector("span.failed")).getText().equals("0")) {
                    captureScreenForError(driver, true);
                    throw new Exception("Test(s) failed: " + driver.findElement(By.cssSelector("span.failed")).getText());
                }
            }
        } catch (Exception e) {
            // Any error, including a page load failure or a wait timeout, gets a screenshot with
            // the page as it stands before the exception is passed on to testRunner.
            captureScreenForError(driver, false);
            throw e;
        } finally {
            // Quitting in finally ends the browser session whether the tests passed, failed or
            // threw.
            driver.quit();
            log.info("Testing complete with " + browserName);
        }

    }

    /**
     * The run counts as finished once span.failed exists. WebDriverWait ignores the
     * NoSuchElementException that findElement throws meanwhile and retries, and throws a
     * TimeoutException after maxRuntimeSeconds.
     */
    private void waitUntilTestingIsComplete(WebDriver driver) throws Exception {
        WebDriverWait wait = new WebDriverWait(driver, maxRuntimeSeconds, 100);
        wait.until(new ExpectedCondition<WebElement>() {

            @Override
            public WebElement apply(WebDriver d) {
                return d.findElement(By.cssSelector("span.failed"));
            }
        });
    }

    /**
     * Takes a screenshot of the browser and saves it to the error screenshot directory.
     *
     * @param driver The browser to take the screenshot from.
     * @param hidePassedTests Whether passed tests should be hidden before taking
     * the shot.
     */
    private void captureScreenForError(WebDriver driver, boolean hidePassedTests) {
        try {
            File tempFile = null;
            // The name is "<milliseconds>_error_" followed by a driver label and ".png", for
            // example "<milliseconds>_error_FirefoxDriver.png".
            String fileName = errorScreenshotDirectory + "/" + new Date().getTime() + "_error_";
            boolean screenshotEnabled = false;
            if (hidePassedTests) {
                // Clicking QUnit's "hide passed tests" checkbox leaves only failing tests visible,
                // so the shot shows what failed.
                driver.findElement(By.id("qunit-filter-pass")).click();
            }
            // Drivers that implement TakesScreenshot are used directly. Remote sessions go to the
            // next branch and qualify only when they report the takesScreenshot capability, which
            // addBrowserIfApplicable sets for every browser except HtmlUnit.
            if (driver instanceof TakesScreenshot) {
                screenshotEnabled = true;
                tempFile = ((TakesScreenshot) driver).getScreenshotAs(OutputType.FILE);
                fileName += driver.getClass().getSimpleName() + ".png";

            } else if (driver instanceof RemoteWebDriver && (((RemoteWebDriver) driver).getCapabilities().getCapability("takesScreenshot").equals(Boolean.TRUE))) {
                screenshotEnabled = true;
                RemoteWebDriver remoteDriver = (RemoteWebDriver) driver;
                // Sends the raw "screenshot" command to the remote session; its value is a base64
                // PNG that is decoded into a temporary file.
                String base64 = remoteDriver.getCommandExecutor().
                        execute(new Command(remoteDriver.getSessionId(), "screenshot")).
                        getValue().toString();
                tempFile = OutputType.FILE.convertFromBase64Png(base64);
                FileUtils.forceMkdir(new File(errorScreenshotDirectory));
                fileName += remoteDriver.getCapabilities().getBrowserName() + ".png";
            } else {
                log.warn("WARNING: could not take a screenshot with this browser.");
            }
            if (screenshotEnabled) {
                FileUtils.forceMkdir(new File(errorScreenshotDirectory));
                FileUtils.copyFile(tempFile, new File(fileName));
            }
        } catch (Exception e) {
            log.warn("Tried to take a picture, but failed.", e);
        }
    }

    private String getTestFilePath(String testFile) {
        switch (testMode) {
            case local:
                return "file:///" + localDirectoryPath + testFile;
            default:
                return "file:///" + shareDirectoryPath + testFile;
        }
    }

    //setters
    public void setLocalDirectoryPath(String localDirectoryPath) {
        this.localDirectoryPath = localDirectoryPath;
    }

    public void setShareDirectoryPath(String shareDirectoryPath) {
        this.shareDirectoryPath = shareDirectoryPath;
    }

    public void setSeleniumServerHubUrl(String seleniumServerHubUrl) {
        this.seleniumServerHubUrl = seleniumServerHubUrl;
    }

    public void setMaxRuntimeSeconds(Long maxRuntimeSeconds) {
        this.maxRuntimeSeconds = maxRuntimeSeconds;
    }

    public void setErrorScreenshotDirectory(String errorScreenshotDirectory) {
        this.errorScreenshotDirectory = errorScreenshotDirectory;
    }

    /**
     * Enum lookup is case-sensitive, so "Hub" is rejected with a message listing "hub, local,
     * standalone".
     */
    public void setMode(String mode) throws IllegalArgumentException {
        try {
            this.testMode = Mode.valueOf(mode);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Illegal value for mode. Accepted values: " + getSupportedModeNames());
        }
    }

    /**
     * Each mode picks how testRunner builds drivers, how browsers are keyed in browsersToTest, and
     * which base directory test files come from.
     */
    private enum Mode {

        hub, local, standalone;

        public String describe() {
            switch (this) {
                case hub:
                    return "HUB: Running on a Selenium Server Hub; location: " + seleniumServerHubUrl;
                case standalone:
                    return "STANDALONE: Each browser specification will run on a Selenium Server Standalone instance located at the IP address specified by \"ipAddressOfTestMachine\".";
                case local:
                    return "LOCAL: Running on the same machine as the build process using Selenium 2.5";
                default:
                    return "Unrecognized mode; tests will not run.";
            }
        }
    }

    /**
     * setBrowserName accepts only these names, each matching a DesiredCapabilities factory method
     * except ie, which maps to internetExplorer.
     */
    public enum SupportedBrowsers {

        chrome, firefox, htmlUnit, ie
    }

    //////////////These will be instantiated by ant/////////////////////////
    public static class TestFile extends DataType {

        private String path;

        public void setPath(String path) {
            this.path = path;
        }

        @Override
        public String toString() {
            return path;
        }
    }

    /**
     * Ant may set the attributes in any order, so every setter tries addBrowserIfApplicable and
     * only the call that finds all required values registers the browser.
     */
    public static class Browser extends DataType {

        private String browserName;
        private String version;
        private String targetPlatform;
        private String ipAddressOfTestMachine;
        private DesiredCapabilities capabilities;
        /**
         * Static and never reset, so keys stay unique across all Browser instances, for example
         * hub-1, hub-2, then hub-3.
         */
        private static int browserCounter = 1;

        /**
         * Keys are "hub-N", "<ipAddressOfTestMachine>--N" or "local-N", and testRunner parses the
         * standalone form. In standalone mode nothing is added until the machine address is also
         * set; setIpAddressOfTestMachine then calls here again.
         */
        private void addBrowserIfApplicable() {
            if (capabilities == null || version == null || targetPlatform == null) {
                //capabilities, version and targetPlatform are all required to start a session
                //They are not yet set; continue.
                return;
            }
            //Note that because "browsers" tags can be used separately, we have to set certian attributes like version and targetPlatform
            //here, because they may not yet be set when this browser was instantiated
            capabilities.setPlatform(Platform.valueOf(targetPlatform));
            capabilities.setVersion(version);
            // DesiredCapabilities.htmlUnit() reports "htmlunit", so a browserName of "htmlUnit"
            // matches ignoring case and gets no takesScreenshot capability.
            if (!browserName.equalsIgnoreCase(DesiredCapabilities.htmlUnit().getBrowserName())) {//assumption - the HtmlUnit driver doesn't support screenshots
                capabilities.setCapability("takesScreenshot", true);
            }
            capabilities.setJavascriptEnabled(true);
            switch (testMode) {
                case hub:
                    browsersToTest.put("hub-" + browserCounter, capabilities);
                    browserCounter++;
                    break;
                case standalone:
                    //while this should be required, it may not always have been specified at this point
                    //in the build.xml file
                    if (ipAddressOfTestMachine == null) {
                        break;
                    }
                    browsersToTest.put(ipAddressOfTestMachine + "--" + browserCounter, capabilities);
                    browserCounter++;
                    break;
                case local:
                    browsersToTest.put("local-" + browserCounter, capabilities);
                    browserCounter++;
                    break;
            }

        }

        public String getBrowserName() {
            return browserName;
        }

        /**
         * An unknown name returns before browserName or capabilities are set, so that browser is
         * never registered.
         */
        public void setBrowserName(String browserName) {
            try {
                SupportedBrowsers.valueOf(browserName);//if it throws an exception, we don't support it 
            } catch (IllegalArgumentException e) {
                log.warn("Warning: no browser matched '" + browserName + "'; skipped. Possible valid values: " + getSupportedBrowserNames());
                return;
            }
            try {
                //for example, if browserName == "firefox", we will invoke the DesiredCapabilities.firefox() method to instantiate
                //the appropriate DesiredCapabilities for binding to the RemoteWebDriver; "ie" invokes internetExplorer()
                Method browserMethod = DesiredCapabilities.class.getMethod(
                        browserName.equals(SupportedBrowsers.ie.name()) ? "internetExplorer" : browserName);
                // The factory methods are static, so the argument passed to invoke is ignored. If
                // the lookup or call fails, capabilities stays null and addBrowserIfApplicable
                // keeps returning early.
                capabilities = (DesiredCapabilities) browserMethod.invoke(DesiredCapabilities.class);
            } catch (Exception e) {
                log.warn("Failed to create DesiredCapabilities for browser: " + browserName + "; browser will not be tested.", e);
            }
            this.browserName = browserName;
            addBrowserIfApplicable();
        }

        public String getTargetPlatform() {
            return targetPlatform;
        }

        /**
         * Platform.valueOf is case-sensitive, so only the exact enum names listed in the warning
         * are accepted; a rejected value leaves targetPlatform null and the browser unregistered.
         */
        public void setTargetPlatform(String targetPlatform) {
            try {
                Platform.valueOf(targetPlatform);//if it throws an exception, we don't support it
            } catch (IllegalArgumentException e) {
                log.warn("Warning: No platform matched '" + targetPlatform + "'; skipped. Valid values: " + getSupportedPlatformNames());
                return;
            }
            this.targetPlatform = targetPlatform;
            addBrowserIfApplicable();
        }

        public void setVersion(String version) {
            this.version = version;
            addBrowserIfApplicable();
        }

        public String getVersion() {
            return version;
        }

        public String getIpAddressOfTestMachine() {
            return ipAddressOfTestMachine;
        }

        /**
         * Only standalone mode uses the machine address in its key, so other modes skip the extra
         * registration attempt.
         */
        public void setIpAddressOfTestMachine(String ipAddressOfTestMachine) {
            this.ipAddressOfTestMachine = ipAddressOfTestMachine;
            if (testMode.equals(Mode.standalone)) {
                addBrowserIfApplicable();
            }
        }
    }

    /**
     * Create a <code>testFile</code> to be tested
     *
     * @return a new <code>TestFile</code> to be tested.
     * @define EmbeddedElement
     *
     */
    public TestFile createTestFile() {
        // The element is added to the list before Ant sets its path, so it prints as null until
        // setPath runs.
        TestFile testFile = new TestFile();
        testFiles.add(testFile);
        return testFile;
    }

    /**
     * Returns the element that Ant configures next; registration happens later through its
     * setters.
     */
    public Browser createBrowser() {
        Browser browser = new Browser();
        browserList.add(browser);
        return browser;
    }

    //XXX very limiting; if other drivers are added, do getDriverByBrowserName(String name, RemoteWebDriverType)
    private static WebDriver getDriverByBrowserName(String name) {
        if (name.equals("internet explorer")) {
            return new InternetExplorerDriver();
        }
        if (name.equals("firefox")) {
            return new FirefoxDriver();
        }
        if (name.equals("chrome")) {
            return new ChromeDriver();
        }
        if (name.equals("htmlunit")) {
            // HtmlUnit emulates Firefox 3.6 here, with JavaScript switched on so the QUnit pages
            // can run.
            HtmlUnitDriver driver = new HtmlUnitDriver(BrowserVersion.FIREFOX_3_6);
            driver.setJavascriptEnabled(true);
            return driver;
        }
        log.warn("WARNING - Could not find a suitable driver with that name.");
        // Any unmatched name falls back to HtmlUnit with JavaScript on instead of failing.
        return new HtmlUnitDriver(true);
    }

    /**
     * Used only to build warning and error messages listing the accepted values.
     */
    private static String getSupportedBrowserNames() {
        return StringUtils.join(SupportedBrowsers.values(), ", ");
    }

    private static String getSupportedPlatformNames() {
        return StringUtils.join(Platform.values(), ", ");
    }

    private static String getSupportedModeNames() {
        return StringUtils.join(Mode.values(), ", ");
    }
}
