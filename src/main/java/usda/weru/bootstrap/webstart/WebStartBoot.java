package usda.weru.bootstrap.webstart;

import de.schlichtherle.truezip.file.TFile;

import java.awt.Dialog;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import javax.jnlp.BasicService;
import javax.jnlp.DownloadService;
import javax.jnlp.DownloadService2;
import javax.jnlp.IntegrationService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.apache.commons.io.FileUtils;

import usda.weru.bootstrap.boot.WsWepsInstaller;
import usda.weru.bootstrap.webstart.installer.downloadProgressDialog;
import usda.weru.util.About;
import usda.weru.util.ConfigData;
import usda.weru.util.JavaLogging2Log4JHandler;
import usda.weru.util.Util;
import usda.weru.weps.webstart.CsipRunner.WsCsipRunner;
import usda.weru.weps.webstart.wepsModelessDialog;

import weps.ws.JettyWebstart.CsipInstance.CsipDataInstance;

/**
 * WebStartBoot - launcher/utility for running Java Web Start utilities.
 *
 * startup does installation of the main application if needed.
 *
 */
public class WebStartBoot
{
    protected static final String WSB_VERSION = "1.0.1";

    protected String mainConfig;
    /** Base codeBase path of all resources.
     * Typically would be whatever directory the WebStartBoot.jnlp file was started from.
     */
    protected String codeBaseStr;
    /** Name of the jnlp to use for launching the weps system
     */
    protected String launchJnlpName;

    /** Weps version/name
     */
    protected String versionName;

    /** If true, clear the locally stored filesCache on any version update. Default false.
     */
    protected boolean clearFilesCacheOnUpdate;

    /** Minimum data hander version that is required to run the current application
     */
    protected String minDataVer;

    private org.apache.log4j.Logger logger;
    private boolean isInstall;
    private boolean isNRCSMode;
    private String workingDirFull;
    private String workingDirName;	// working dir name relative to users default allocated folder
    private String dataServerEndpoint;
    protected String logFileName;
    private boolean loggingReady;			// set when we are ready to write logs

    public static boolean isWebstart=false;

    //flag to determine if we should update doing a webstart install
    private boolean updateJnlpIvocation;

    protected String jnlpMenuPath;

    /**
     * dialog showing the boot progress messages
     */
    protected wepsModelessDialog bootMsgDlg;


    public WebStartBoot()
    {
        super();
        WebStartBoot.isWebstart=true;
        this.bootMsgDlg=new wepsModelessDialog();
        this.mainConfig = "cfg/weps_ws.cfg";	    //default configuration file name
        this.isInstall = false;
        this.isNRCSMode = false;
        this.dataServerEndpoint = "https://infosys.ars.usda.gov";
        this.logFileName = null;
        this.workingDirFull = null;
        this.workingDirName = null;
        this.loggingReady = false;
        this.launchJnlpName="launch-local-weps.jnlp";
        this.clearFilesCacheOnUpdate = false;
        this.minDataVer="";
        this.updateJnlpIvocation = false;
        this.jnlpMenuPath = null;

        // The working directory must be set before anything checks whether WEPS is installed.
        // "Data" under the user WEPS root is the default until a -working option arrives.
        this.setWorking(null);  // sets default working dir for now.
        this.setCodeBaseAuto();
    }


    private static final int BOOT_DLG_X = 40;
    private static final int CACHE_DLG_X = BOOT_DLG_X + 40;
    private static final int DEL_DLG_X = CACHE_DLG_X + 40;

    private static final String minWepsJnlpDateStr = "Sep 26, 2018"; // earliest version we consider the new script launch jnlp

    /**
     * entry point, parse the arguments, then either uninstall or
     * install/update and boot weps.
     *
     * @param args command line options
     */
    public static void main(String[] args)
    {
		System.err.println("Starting... bootloader version:"+WebStartBoot.WSB_VERSION);
        boolean runLocalInstallServer=false;
        boolean wsUninstall=false;
        boolean wsUninstallAllWepsVersions=false;
        boolean wsClearCache=false;
        boolean addUninstallRuns=false;
        boolean useCert=false;
        WebStartBoot wsb = new WebStartBoot();
        wsb.initMsgDialog();
        // Options that take a value read args[++i]. If such an option is the last argument, this
        // throws ArrayIndexOutOfBoundsException.
        for (int i=0; i<args.length; i++) {
            String cmd = args[i].trim();
			if (i == 0) {
				System.out.println("Boot: args=" + Arrays.toString(args));
			}
			System.out.println("Boot: cmd=" + cmd);
            switch (cmd) {
                case "-cfg":
                    wsb.setMainCfg(args[++i]);
					System.out.println("Boot: arg=" + args[i]);
                    break;
                case "-working":
                    wsb.setWorking(args[++i]);
					System.out.println("Boot: arg=" + args[i]);
                    break;
                case "-wsLaunchName":
                    wsb.setLaunchJnlpName(args[++i]);
					System.out.println("Boot: arg=" + args[i]);
                    break;
                // Changing the build name moves the user WEPS root, so the root is cleared and the
                // working path is rebuilt under it, keeping its relative name.
                case "-wsBuildName":
                    About.setWsBuildName(args[++i]);
					System.out.println("Boot: arg=" + args[i]);
                    About.setUserWepsRoot(null);
                    wsb.resetWorking();
                    break;
                case "-wsJavaMenuPath":
                    wsb.setJnlpMenuPath(args[++i]);
					System.out.println("Boot: arg=" + args[i]);
                    break;
                case "-wsDataUrl":
                    wsb.setDataServerEndpoint(args[++i]);
					System.out.println("Boot: arg=" + args[i]);
                    break;
                case "-wsMinDataVer":
                    wsb.setMinDataVer(args[++i]);
					System.out.println("Boot: arg=" + args[i]);
                    break;
                case "-wsUseWepsCert":
                    // The flag stays false whatever is passed, so initInstallBoot never inserts
                    // the certificate.
                    useCert = false; // certificate insertion is disabled
                    break;
                case "-wsUninstall":
                    wsUninstall = true;
                    break;
                case "-wsUninstallAll":
                    wsUninstall = true;
                    wsUninstallAllWepsVersions = true;
                    break;
                case "-wsSetCodebaseDebug":
                    wsb.setCodeBase(args[++i]);
					System.out.println("Boot: arg=" + args[i]);
                    break;
                case "-wsClearJavaCache":
                    wsClearCache = true;
                    break;
                case "-wsAddUninstallRuns":
                    addUninstallRuns = true;
                    break;
                case "-wsInstallLocalServer":
                    runLocalInstallServer = true;
                    break;
                case "-wsClearFilesCacheOnUpdate":
                    wsb.setClearFilesCacheOnUpdate(true);
                    break;
                // Exits right away, before any cache, uninstall or install work.
                case "-MEHTEST":
                    System.exit(0);
                    break;
                default:
                    break;
            }
        }

        // The cacheOnly run is the one started by spawnUninstall with
        // -J-Djnlp.WebStartBoot.cacheOnly=true. It only needs to get its resources into the cache,
        // so it exits here before any install work.
        if (wsb.isCacheOnly()) {
            //just a cache adding invocation, we are done.
            System.exit(0);
        }

        if (wsClearCache) {
            wsb.clearJavaWebStartCache();
            wsb.showWsBootDialogOk("Java cache cleared, exiting Webstart utility ... ", false);
            System.exit(0);
        }

        // After an uninstall the whole javaws cache is also cleared, even after the per-entry
        // removal inside uninstallWeps.
        if (wsUninstall) {
            wsb.getMsgDlg().appendText("Uninstalling WEPS.\n");
            wsb.uninstallWeps(addUninstallRuns, wsUninstallAllWepsVersions);
            wsb.clearJavaWebStartCache();
            System.exit(0);
        }

        // else do regular stuff

        wsb.initInstallBoot(useCert);
        wsb.installOrUpdateWeps(runLocalInstallServer);
        wsb.bootWeps();

        System.exit(0);
    }

    protected void initInstallBoot()
    {
        this.initInstallBoot(false);
    }
    /**
     * general initialization code, for install and operation
     * insert certs, check logfile length, set up logging params
     *
     */

    protected void initInstallBoot(boolean useCert)
    {
        // set up logging
        this.setupLogName();
        // The log is checked and truncated before log4j opens it in append mode. The results can
        // only be logged after setupLogging, because logMsg is silent until loggingReady is set.
        int res = checkLog();
        this.setupLogging();
        if (res > 0) {
            logMsg("checkLog: log successfully truncated");
        } else if (res < 0) {
            logMsg("checkLog: log truncate failed");
        }

        if (useCert) {
           insertWepsCert();		// inserts ssl certs needed to access the data server files
        }

    }

    /**
     * install or update WEPS.
     * isWepsInstalled
     * if not, do first install
     */
    protected void installOrUpdateWeps(boolean runLocalInstallServer)
    {

        if (this.hasCodeBase()) {
            if (!this.isWepsInstalled()) {
                this.setIsInstall();
                this.bootMsgDlg.appendText("weps not yet installed\n");
                // if not installed, then do the install first.
                File tFile = new File(workingDirFull);
                if (!tFile.exists()) {
                    tFile.mkdirs();
                }

                this.bootMsgDlg.appendText("Doing data install.\n");
                this.logMsg("Doing data install.");
                this.installWepsData(runLocalInstallServer);
                this.bootMsgDlg.appendText("Caching the Uninstall process.\n");
                this.logMsg("Caching the Uninstall process.");
                this.spawnUninstall();
            } else {
                this.bootMsgDlg.appendText("Checking for updates.\n");
                this.logMsg("Checking for updates.");
                // update sequence:
                this.updateWeps(runLocalInstallServer);		// check for and install any updates to weps-cl.jnlp. Default to update.
            }
        } else {
            logMsg("No CodeBase set, cannot install WEPS");
        }
    }

    /**
     * boot weps
     */
    protected void bootWeps()
    {
        if (this.hasCodeBase()) {

            // first check the project dir and data dir internal weps version against what we need...
            if (!this.checkInstalledWepsDataVerCurrent()) {
                logMsg("Minimum data versions specified for this version of Weps.");
                logMsg("Actual installed version is not sufficient, exiting.");
                logMsg("Sepcified version:" + this.minDataVer);
                logMsg("Installed version:" + this.getInstalledWepsDataVer());
                this.bootMsgDlg.appendText("Minimum data versions specified for this version of Weps.\n");
                this.bootMsgDlg.appendText("Actual installed version is not sufficient, exiting.\n");
                this.bootMsgDlg.appendText("Sepcified version:" + this.minDataVer + "\n");
                this.bootMsgDlg.appendText("Installed version:" + this.getInstalledWepsDataVer() + "\n");
                this.showWsBootDialogOk("Minimum data versions specified for this version of Weps not found. Unable to start Weps program.", false);
                return;
            }
            this.bootMsgDlg.appendText("Starting the main application.\n");
            this.logMsg("Starting the main application");

            this.spawnWeps();

            // now, wait for startup... but, how?
            // check to see if the wepsRunning file exists every second, break after 2 minutes...
            int count = 0;
            // This polls once a second for up to 120 seconds. An interrupt sets count past the
            // limit so the loop ends at once.
            while (!About.checkWepsRunningFileExists() && count < 120) {
                try {
                    Thread.sleep(1000);
                    count = count + 1;
                } catch (InterruptedException ex) {
                    count = 121; // set to bail out
                }
            }
        } else {
            logMsg("No CodeBase set, cannot boot WEPS");
        }
    }

    public wepsModelessDialog getMsgDlg()
    {
        return this.bootMsgDlg;
    }

    /** Check to see if this invocation is for caching.
     * Should be called when normal boot sequence is called.
     * If true, then the only purpose is cache additional files for a later uninstall
     * @return true if the cacheOnly property is set to true
     */
    protected boolean isCacheOnly()
    {
        String propFromInstall;
        try {
            propFromInstall = System.getProperty("jnlp.WebStartBoot.cacheOnly");
        } catch (IllegalArgumentException ex) {
            propFromInstall = "error"; // means we are not in webstart
        }
        // contains("true") also accepts values such as "untrue". A missing property (null) or the
        // "error" marker means this is a normal boot.
        if (propFromInstall != null && propFromInstall.contains("true")) {
            return true;
        }
        return false;
    }

    protected void setupLogName()
    {
        this.logFileName = About.getUserWepsRoot().getAbsolutePath() + "/WepsBoot/log/" + "WebStartBoot" + ".log";

    }

    /**
     * Sets up the log4j based logging scheme.
     */
    protected void setupLogging()
    {
        this.logger = org.apache.log4j.Logger.getLogger(this.getClass());

        JavaLogging2Log4JHandler.install();

        // set up program logging
        java.util.Properties logProps = new java.util.Properties();
        logProps.setProperty("log4j.rootCategory", "DEBUG, stdout, file");
        logProps.setProperty("log4j.logger.org.apache", "ERROR");
        logProps.setProperty("log4j.appender.stdout.Threshold", "WARN");
        logProps.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
        logProps.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
        logProps.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%5p [%t] (%F:%L) - %m%n");
        logProps.setProperty("log4j.appender.file.Threshold", "INFO");
        logProps.setProperty("log4j.appender.file", "org.apache.log4j.FileAppender");
        logProps.setProperty("log4j.appender.file.File", this.logFileName);
        logProps.setProperty("log4j.appender.file.layout", "org.apache.log4j.PatternLayout");
        logProps.setProperty("log4j.appender.file.layout.ConversionPattern", "%d %5p [%t] (%F:%L) - %m%n");
        org.apache.log4j.PropertyConfigurator.configure(logProps);
        this.loggingReady = true; // ok, we can start logging now..
    }


    protected void setWorking(String dirName)
    {

        this.workingDirName = dirName;
        if (this.workingDirName != null) {
            // Quote characters are turned into spaces and then trimmed, so a quoted argument like
            // "\"MyData\"" becomes MyData.
            this.workingDirName = this.workingDirName.replace('\"', ' ').trim();
        } else {
            this.workingDirName = "Data";
        }


        String tStr = "";

        tStr = About.getUserWepsRoot().getCanOrAbsPath() + "/" + this.workingDirName;
        // Backslashes are normalised to forward slashes so the path can be joined with "/"
        // segments elsewhere.
        tStr = tStr.replace('\\', '/');
        this.workingDirFull = tStr;
        logMsg("Setting working=" + this.workingDirFull);
    }

    protected void resetWorking()
    {
        this.setWorking(this.workingDirName);
    }

    protected String getworking()
    {
        return this.workingDirFull;
    }

    protected void setIsInstall()
    {
        this.isInstall = true;
    }

    protected boolean getIsInstall()
    {
        return this.isInstall;
    }

    protected void setNrcsMode()
    {
        this.isNRCSMode = true;
        About.setWsNRCSModeFlag();
        // set up the default config adjustment for the NRCS run, if not already set by user:
        if (!mainConfig.contains("nrcs")) {
            mainConfig = mainConfig.replace(".cfg", "_nrcs.cfg");
        }
    }


    protected void setMainCfg(String dirName)
    {
        this.mainConfig = dirName;
    }


    protected boolean hasCodeBase()
    {
        if (this.codeBaseStr != null) {
            return true;
        }
        return false;
    }

    protected void setCodeBase(String codeBaseStr)
    {
        codeBaseStr = codeBaseStr.replace('\\', '/');
        this.codeBaseStr = codeBaseStr;
        logMsg("Setting codeBase directly: codeBaseStr=" + this.codeBaseStr);
    }

    protected void setCodeBaseAuto()
    {
        try {

            BasicService basicService = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
            URL codeBaseUrl = basicService.getCodeBase();

            logMsg("codeBaseUrl=" + codeBaseUrl.toString());

            this.codeBaseStr = codeBaseUrl.toString();
            this.codeBaseStr = this.codeBaseStr.replace('\\', '/');
            logMsg("Setting codeBase auto: codeBaseStr=" + this.codeBaseStr);

        } catch (UnavailableServiceException ex) {
            logMsg("Failed to obtain codebase from java web start: " + ex.toString());
        }
    }


    protected void setDataServerEndpoint(String dataServerEndpointParm)
    {
        if (dataServerEndpointParm != null) {
            this.dataServerEndpoint = dataServerEndpointParm;
        } else {
            try {
                this.dataServerEndpoint = this.codeBaseStr;
                URL serverUrl = new URL(this.dataServerEndpoint);
                int port = serverUrl.getPort();

                if (port > 0) {
                    this.dataServerEndpoint = serverUrl.getProtocol() + "://" + serverUrl.getHost() + ":" + serverUrl.getPort();
                } else {
                    this.dataServerEndpoint = serverUrl.getProtocol() + "://" + serverUrl.getHost();
                }
            } catch (MalformedURLException ex) {
                // use the root of the archive as a default
                this.dataServerEndpoint = "https://infosys.ars.usda.gov";
            }
        }
        logMsg("dataServerEndpoint set to:" + this.dataServerEndpoint);
    }

    /**
     * give it the code base url, get the stem that points to the archive
     * directory that holds the whole dang mess.
     *
     * @return root directory for weps web start ( ? )
     *
     */
    protected String makeCodeBaseRootStr()
    {
        String str=this.codeBaseStr;
        str = this.codeBaseStr.replace('\\', '/');
        str = str.replaceFirst("/WebStartBoot/.*/", "");
        return str;
    }

    /** get just the actual version number string
     *
     * @return actual version string, ie: 0.13.0.0
     */
    protected String getVerDirStr()
    {
        File tFile = new File(this.codeBaseStr);
        return tFile.getName();
    }

    /** Construct the url to the server jnlp launcher.
     *
     * assumes that the launch jnlp is in the subdir of the codeBase Url called WebStartPackage
     *
     * @return url of the server launch jnlp
     */
    protected String makeServerLaunchJnlpStr()
    {
        // The server launch jnlp is assumed to sit in a WebStartPackage directory that mirrors the
        // WebStartBoot codebase path.
        String jnlpInvocationStr = this.codeBaseStr.replace("WebStartBoot", "WebStartPackage");
        jnlpInvocationStr = jnlpInvocationStr + this.launchJnlpName;
        return jnlpInvocationStr;
    }

    protected String makeServerLaunchLocalJnlpStr()
    {
        String jnlpInvocationStr = this.codeBaseStr.replace("WebStartBoot", "WebStartPackage");
        // With the default launch name "launch-local-weps.jnlp", this replacement gives
        // "launch-local-local-weps.jnlp".
        jnlpInvocationStr = jnlpInvocationStr + this.launchJnlpName.replace("launch-", "launch-local-");
        return jnlpInvocationStr;

    }
    protected String makeServerUninstallJnlpStr()
    {
        String jnlpInvocationStr = this.codeBaseStr;
        jnlpInvocationStr = jnlpInvocationStr + this.launchJnlpName.replace("launch-", "uninstall-");
        return jnlpInvocationStr;
    }

    protected String makeLocalLaunchLocalJnlpStr()
    {
        // The local jnlp path is <userWepsRoot>/WepsBoot/<version dir>/launch-local-<rest>. Its
        // existence is what isWepsInstalled treats as "installed".
        String jnlpInvocationStr = About.getUserWepsRoot().getAbsolutePath();
        jnlpInvocationStr = jnlpInvocationStr.replace('\\', '/');
        jnlpInvocationStr = jnlpInvocationStr + "/WepsBoot/" + this.getVerDirStr();
        jnlpInvocationStr = jnlpInvocationStr + "/" + this.launchJnlpName.replace("launch-", "launch-local-");
        return jnlpInvocationStr;
    }


    /**
     * start/spawn the main code
     */
    protected boolean spawnWeps()
    {
        String jnlpInvocationStr;
        //first we must determine if a new update is available
        // check for and install any updates to weps-cl.jnlp. Default to update.
        // once we know that we have the update, then we can launch the local copy
        // if we don't have a local copy, we should fallback to the central repository
        // This only should occur in the code above, there should be no checks for
        // update availability when this code executes
        if (!this.isInstall && !this.updateJnlpIvocation) {
            jnlpInvocationStr = this.makeLocalLaunchLocalJnlpStr();
        } else {
            jnlpInvocationStr = this.makeServerLaunchJnlpStr();
        }


        File dir = new File(this.workingDirFull);
        ArrayList<String> runCmd = this.makeInvocationStr(jnlpInvocationStr, false, false);
        ProcessBuilder pb = new ProcessBuilder(runCmd);
        pb.directory(dir);
        pb.redirectErrorStream(true);	// merge stderr into stdout
        logMsg("Startup, javaws command line: cmd=" + runCmd);
        logMsg("Startup, directory=" + dir);
        try {
            pb.start();
        } catch (IOException ex) {
            logMsg("Error executing Weps startup.", true);
            logMsg(ex.getMessage(), true);
        }
        return true;
    }

    protected boolean spawnUninstall()
    {
        String jnlpInvocationStr = this.makeServerUninstallJnlpStr();

        File dir = new File(this.workingDirFull);
        ArrayList<String> runCmd = this.makeInvocationStr(jnlpInvocationStr, true, false);
        ProcessBuilder pb = new ProcessBuilder(runCmd);
        pb.directory(dir);
        pb.redirectErrorStream(true);	// merge stderr into stdout
        logMsg("spawn uninstall, javaws command line: cmd=" + runCmd);
        this.logMsg("spawn uninstall, directory=" + dir);
        try {
            pb.start();
        } catch (IOException ex) {
            logMsg("Error executing Weps uninstall.", true);
            logMsg(ex.getMessage(), true);
        }
        return true;
    }

    protected ArrayList<String> makeInvocationStr(String jnlpInvocationStr)
    {
        return this.makeInvocationStr(jnlpInvocationStr, false, false);
    }

    protected ArrayList<String> makeInvocationStr(String jnlpInvocationStr, boolean addCacheOpt)
    {
        return this.makeInvocationStr(jnlpInvocationStr, addCacheOpt, false);
    }

    /**
     * Builds the javaws command line: optional -verbose, then the optional cacheOnly system
     * property, then the jnlp URL or path, which always comes last.
     */
    protected ArrayList<String> makeInvocationStr(String jnlpInvocationStr, boolean addCacheOpt, boolean addVerbose)
    {
        ArrayList<String> runCmd = new ArrayList<>();
		boolean debugTermWindow = false;
        runCmd.add("javaws");
        if (addVerbose) {
            runCmd.add("-verbose");
        }
        if (addCacheOpt) {
            runCmd.add("-J-Djnlp.WebStartBoot.cacheOnly=true");
        }
        runCmd.add(jnlpInvocationStr);

		// This stays false, so the terminal wrapper is never added.
		if (debugTermWindow) {	//hack code to test that the system exec is passing params correctly..
			ArrayList<String> runCmdDebug=new ArrayList<>();
			runCmdDebug.add("/usr/bin/gnome-terminal");
			runCmdDebug.add("-x /bin/bash -c 'pwd;$0 $1 $2 $3 $4;read -p a-key:'");
			runCmdDebug.addAll(runCmd);
			runCmd=runCmdDebug;
		}

        return runCmd;
    }

    protected boolean isWepsInstalled()
    {
        // The working directory and the local launch jnlp must both exist. A data directory
        // without the jnlp still counts as not installed.
        if (this.workingDirFull != null && new File(this.workingDirFull).exists()) {
            if (new File(this.makeLocalLaunchLocalJnlpStr()).exists()) // also, need to check the actual version of the data, but not yet
            {
                logMsg("isWepsInstalled(): makeLocalLaunchLocalJnlpStr : " + this.makeLocalLaunchLocalJnlpStr());
                return true;
            }
        }
        logMsg("isWepsInstalled: false: path=" + (this.workingDirFull != null ? this.workingDirFull : ""));
        return false;
    }

    /** see if the version of the data installed is valid for the minimum version set by the caller (boot/server launch jnlp)
     *
     * If minDataVer is an empty string, simply returns true;
     *
     * @return true if verion of installed data current (and not earlier than) the specfied version of required data.
     */
    protected boolean checkInstalledWepsDataVerCurrent()
    {
        // An empty minimum version means no requirement, so any installed data, or none, is
        // accepted.
        if (this.minDataVer.length() == 0) {
            return true;
        }
        boolean ret = false;

        String installVer = this.getInstalledWepsDataVer();

        logMsg("checkInstalledWepsDataVer: Sepcified version:" + this.minDataVer);
        logMsg("checkInstalledWepsDataVer: Installed version:" + installVer);
        // An empty installed version (no version file, or an unreadable one) leaves ret false, so
        // any non-empty minimum fails the check.
        if (installVer.length() > 0) {

            // see if our data is current enough
            Integer[] checkVerArray = this.parseVersion(this.minDataVer);
            Integer[] installVerArray = this.parseVersion(installVer);
            // Versions are compared field by field, major then minor then patch. Only the patch
            // field allows equality, so 2.3.4 passes against a minimum of 2.3.4, and 2.4.0 also
            // passes against 2.3.9.
            if (installVerArray[0] > checkVerArray[0]) {
                ret = true;
            } else if (installVerArray[0].equals(checkVerArray[0])) {
                if (installVerArray[1] > checkVerArray[1]) {
                    ret = true;
                } else if (installVerArray[1].equals(checkVerArray[1])) {
                    if (installVerArray[2] >= checkVerArray[2]) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * This expects exactly three dot-separated integer fields, as in "1.2.3". With fewer than two
     * dots, substring gets a -1 index and throws. A non-numeric field throws
     * NumberFormatException. Any text after the second dot must parse as one integer.
     */
    protected Integer[] parseVersion(String verString)
    {
        ArrayList<Integer> list = new ArrayList<>();
        int idx1 = 0;
        int idx2 = verString.indexOf(".");

        list.add(Integer.parseInt(verString.substring(idx1, idx2)));
        idx1 = idx2 + 1;
        idx2 = verString.indexOf(".", idx2 + 1);
        list.add(Integer.parseInt(verString.substring(idx1, idx2)));
        idx1 = idx2 + 1;
        list.add(Integer.parseInt(verString.substring(idx1)));
        return list.toArray(new Integer[0]);
    }

    /**
     * The folder where the installer writes the data version: under the working dir's parent when
     * the working dir is its "Data" folder (see WsWepsInstaller.doInstall).
     */
    private File getDataVersionDir()
    {
        File workingDir = new File(this.workingDirFull);
        return new File(this.workingDirFull.endsWith(WsWepsInstaller.installDataDirName) ? workingDir.getParentFile() : workingDir, "dataHandler");
    }

    protected String getInstalledWepsDataVer()
    {

        String verString = "";

        File verFile = new File(this.getDataVersionDir(), "dataHandler.csip-weps-data-version.txt");
        if (verFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(verFile))) {
                // An empty file holds no version.
                verString = Objects.toString(reader.readLine(), "");
                logMsg("getInstalledWepsDataVer: file ver:" + verString);
                // Only the text after the first " v " is kept, so a line like "name v 1.2.3"
                // yields "1.2.3". Lines of three characters or fewer are returned as read.
                if (verString.length() > 3) {
                    if (verString.contains(" v ")) {
                        verString = verString.substring(verString.indexOf(" v ") + 3);
                    }
                }
            } catch (FileNotFoundException ex) {

            } catch (IOException ex) {

            }
        }
        return verString;
    }

    /**
     * Installs all the weps support files: Stream data files, DataBases, etc.
     * Records the download speed averages in the config.
     *
     * @param useLocalInstall if true, install from a locally started data server
     * @return true if success
     */
    protected boolean installWepsData(boolean useLocalInstall)
    {

        WsWepsInstaller wsInstallerMain = null;
        logMsg("installWepsData: dataServerEndpoint=" + this.dataServerEndpoint);
                    WsCsipRunner installRunner = null;
        if (useLocalInstall) {
            installRunner = new WsCsipRunner();
            // The local server is found by mapping the server launch jnlp URL onto a local file
            // path. If no file is found, there is nothing to install from.
            Path jnlpPath = this.findJnlpPath(this.makeServerLaunchJnlpStr());
            if (jnlpPath != null) {
                logMsg("installWepsData: Got a path to the jnlp on disk:" + jnlpPath);
                // Two getParent calls go from the jnlp file up to the data base directory.
                jnlpPath = jnlpPath.getParent();	// strip off the file name, get to the dir
                jnlpPath = jnlpPath.getParent();	// base data dir, now get the child dir (use the dataHandler dir)
                logMsg("installWepsData: final path:" + jnlpPath);
                installRunner.runDataEndpoint(jnlpPath.toString(), "http://localhost:8085");
                wsInstallerMain = new WsWepsInstaller("http://localhost:8085" + CsipDataInstance.endpointExtData);

            } else {
                logMsg("installWepsData: no server launch jnlp on disk: " + this.makeServerLaunchJnlpStr(), true);
                return false;
            }
        }
        else {
            wsInstallerMain = new WsWepsInstaller(this.dataServerEndpoint + CsipDataInstance.endpointExtData);
        }

        wsInstallerMain.addMessage("Installing the WEPS program data files.");
		wsInstallerMain.addMessage("This will take some time.");
		wsInstallerMain.addMessage("This is only necessary when WEPS is first run.");
        if (this.isNRCSMode) {
            wsInstallerMain.setNRCSMode();
        }
        long downloadTime = System.currentTimeMillis();
        logMsg("installWepsData: working dir:" + this.workingDirFull);
        // doInstall is followed by waitForFinish, which blocks and returns the average download
        // speed. Elapsed time is measured around both and stored in whole seconds.
        try {
            wsInstallerMain.doInstall(this.workingDirFull, About.getWsBuildName());	//always do the full install
        } catch (Exception ex) {
            logMsg("installWepsData: install failed: " + ex.getMessage(), true);
            if (installRunner != null) {
                installRunner.stopRunningData();
            }
            return false;
        }
        float downloadSpeedAvg = wsInstallerMain.waitForFinish();
        logMsg("installWepsData: download speed average:" + String.format("%,.2f", downloadSpeedAvg) + " bytes/sec");
        downloadTime = System.currentTimeMillis() - downloadTime;
        logMsg("installWepsData: download elapsed time:" + String.format("%,d", downloadTime / 1000) + " seconds");

        // The config is loaded only after the data install, because the config files are read from
        // the freshly installed working directory.
        ConfigData configData = this.loadConfigData();
        configData.setData("CD-WS-DownloadSpeedActualAverage", String.format("%,.2f", downloadSpeedAvg));
        configData.setData("CD-WS-DownloadTimeActual", String.format("%,d", downloadTime / 1000));
        configData.save();

        if (installRunner != null) {
            installRunner.stopRunningData();
        }

        // do further initialization needed...
        this.initConfigData();
        this.createLocalJnlpCopy();

        // pre-create release needed directories
        File cacheDir = new File(this.workingDirFull + "/cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // These directories come from values in the config just loaded. Creation is skipped when a
        // directory already exists.
        File projDir = new File(Util.getProperty("project.directory"));
        if(!projDir.exists()){
            projDir.mkdirs();
        }

        File runsDir = new File(ConfigData.getDefault().getDataParsed("CD-default runs location Template"));
        if(!runsDir.exists()){
            runsDir.mkdirs();
        }

        File localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-local_cropres_folder"));
        if(!localDBDir.exists()){
            localDBDir.mkdirs();
        }

        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-shared_cropres_folder"));
        if(!localDBDir.exists()){
            localDBDir.mkdirs();
        }

        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-local_man_folder"));
        if(!localDBDir.exists()){
            localDBDir.mkdirs();
        }

        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-local_oper_folder"));
        if(!localDBDir.exists()){
            localDBDir.mkdirs();
        }


        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-LocalSoilDBLocation"));
        if(!localDBDir.exists()){
            localDBDir.mkdirs();
        }

        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-LocalSDMDBLocation"));
        if(!localDBDir.exists()){
            localDBDir.mkdirs();
        }

        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-management skeleton"));
        if(!localDBDir.exists()){
            localDBDir.mkdirs();
        }
        localDBDir = new File(ConfigData.getDefault().getDataParsed("CD-local_man_folder"));
        if(!localDBDir.exists()){
            localDBDir.mkdirs();
        }
        return true;
    }

    private void createLocalJnlpCopy()
    {
        try {
            String urlStr = this.makeServerLaunchLocalJnlpStr();
            URL website = new URL(urlStr);
            try (InputStream in = website.openStream()) {
                File destFile = new File(this.makeLocalLaunchLocalJnlpStr());
                // mkdirs creates the target path itself as a directory. Files.copy with
                // REPLACE_EXISTING then fails if that directory is non-empty, and the error is only
                // logged.
                destFile.mkdirs();
                Path outPath=destFile.toPath();
                Files.copy(in, outPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (MalformedURLException ex) {
            logMsg("createLocalJnlpCopy: Malformed URL in copy: " + ex, true);
        } catch (IOException ex) {
            logMsg("createLocalJnlpCopy: IO error in copy: " + ex, true);
        }
    }

    private Path findJnlpPath(String jnlpName)
    {
        Path foundPath=null;

        // Everything up to the first colon is removed, so "file:/a/b.jnlp" becomes "/a/b.jnlp".
        // The path is then resolved against each filesystem root in turn.
        int i=jnlpName.indexOf(':');	// strip off the url scheme, we dont need this.
        if (i>-1) {
            jnlpName=jnlpName.substring(i+1);
        }
        FileSystem fs=FileSystems.getDefault();
        Path myPath=Paths.get(jnlpName);

        for (Path rootPath: fs.getRootDirectories()) {
            Path myPath2;
            try {
                // Roots whose store cannot be read (for example, empty drives) throw here and are
                // skipped after logging.
                Files.getFileStore(rootPath);
                myPath2=rootPath.resolve(myPath);
                if (Files.exists(myPath2, LinkOption.NOFOLLOW_LINKS)) {
                    foundPath=myPath2;
                    break;				// finally!  found our code...
                }
            } catch (IOException ex) {
                logMsg("findJnlpPath: " + rootPath + ": " + "<error getting store details>", true);
            }
        }
        return foundPath;
    }

    /**
     * Attempt to load the configData file(s) from the disk
     *
     * @return ConfigData object, side effect- loaded configData set
     */
    protected ConfigData loadConfigData()
    {
        String userConfig = null;
        // mainConfig is overwritten with its parsed form, so later calls parse the already-parsed
        // value.
        this.mainConfig = Util.parse(this.mainConfig);
        TFile mainConfigFile
                = new TFile(this.workingDirFull + "/" + this.mainConfig).getCanOrAbsFile();
		logMsg("loadConfig: mainConfigFile=" + mainConfigFile);
        // userConfig is always null at this point, so the user config is always <user WEPS
        // dir>/<main config file name>.
        if (userConfig == null) {
            userConfig = About.getUserWeps().getAbsolutePath() + "/" + mainConfigFile.getName();
        }
        userConfig = Util.parse(userConfig);
        TFile userConfigFile = new TFile(userConfig).getCanOrAbsFile();
        ConfigData.getDefault().load(mainConfigFile, userConfigFile);
        return ConfigData.getDefault(); // for convenience, return the default config...
    }


    protected boolean initConfigData()
    {
        ConfigData configData = this.loadConfigData();

        // Existing jnlp URL references are kept. Only empty or missing values are filled with the
        // codebase root.
        String strLocal = ConfigData.getDefault().getData("CD-SC-dataHandler-jnlpUrlRef");
        if (strLocal == null || strLocal.length() == 0) {
            configData.setData("CD-SC-dataHandler-jnlpUrlRef", this.makeCodeBaseRootStr());
        }

        strLocal = configData.getData("CD-SC-csipCombined-jnlpUrlRef");
        if (strLocal == null || strLocal.length() == 0) {
            configData.setData("CD-SC-csipCombined-jnlpUrlRef", this.makeCodeBaseRootStr());
        }

        configData.setData("CD-WS-InvocationUrlBase", this.makeServerLaunchJnlpStr());
        configData.setData("CD-WS-InstallerEndpoint", this.dataServerEndpoint);
        configData.setData("CD-SC-dataHandler-endpoint", dataServerEndpoint);
        configData.setData("CD-WS-UpdateLast", LocalDate.now().toString());

        // now...force save done at the end of the init.
        // this is so that a crash will cause the init to re-start.
        configData.save();

        return true;
    }

    protected void uninstallWeps(boolean alsoDeleteRuns, boolean uninstallAll)
    {
        JTextArea jta = this.bootMsgDlg.getTextArea();
        downloadProgressDialog cacheDlg = new downloadProgressDialog();

        String tStr;
        this.logMsg("uninstallWeps");


        if (this.showWsBootDialogYN("WEPS will now uninstall itself and all of its local data fles. \nPlease confirm.", true) == JOptionPane.YES_OPTION) {

            File dir;
            String projDirStr = null;
            String userWepsRoot = null;

            ConfigData configData = this.loadConfigData();
            projDirStr = configData.getData("CD-projects path");
            projDirStr = Util.parse(projDirStr);
            userWepsRoot = About.getUserWepsRoot().getAbsolutePath();

            // first remome the repository we came from, using the java downloader...
            jta.append("Removing Weps program items from Javaws cache.\n");
            try {
                cacheDlg.setName("Un-cache Weps from local Java cache");
                cacheDlg.setLocation(CACHE_DLG_X, CACHE_DLG_X);
                cacheDlg.setVisible(true);
                cacheDlg.appendText("Getting cache enytry count\n");
                DownloadService downloadService = (DownloadService) ServiceManager.lookup("javax.jnlp.DownloadService");
                String[] chachedApps = this.checkCachedApps();
                cacheDlg.setProgressMax(chachedApps.length);
                cacheDlg.appendText("Scanning " + chachedApps.length + " WEPS cache entries\n");

                String thisVersionName;
                // With uninstallAll, every cached jnlp URL containing "WEPS" is removed. Otherwise
                // only those containing this launch name without "launch-" and ".jnlp" are
                // removed. The match is case-sensitive.
                if (uninstallAll) {
                    thisVersionName = "WEPS";	//wipe all WEPS and WEPSUtil files
                } else {
                    thisVersionName = this.makeServerLaunchJnlpStr();
                    thisVersionName = new File(thisVersionName).getName();
                    thisVersionName = thisVersionName.replace(".jnlp", "");
                    thisVersionName = thisVersionName.replace("launch-", "");

                }
                System.out.println("uninstall: this Version Name=" + thisVersionName);
                for (String urlStr : chachedApps) {
                    URL url = new URL(urlStr);
                    cacheDlg.appendText("Scan: checking url=" + url.toString());
                    logMsg("removing cached apps: rulStr=" + urlStr);
                    logMsg("removing cached apps: thisVersionName=" + thisVersionName);
                    logMsg("removing cached apps: match=" + urlStr.contains(thisVersionName));

                    if (urlStr.contains(thisVersionName)) {
                        // Entries are removed only if javaws still reports them cached. Progress
                        // advances for every scanned entry, matched or not.
                        if (downloadService.isResourceCached(url, null)) {

                            cacheDlg.appendText(" is cached, removing url=" + url.toString() + "\n");
                            downloadService.removeResource(url, null);
                        } else {
                            cacheDlg.appendText(" not cached: url=" + url.toString() + "\n");
                        }
                    }
                    cacheDlg.incProgress();
                }
            } catch (UnavailableServiceException ex) {
                this.logMsg("Failed to obtain DownloadService: " + ex.toString(), true);
            } catch (MalformedURLException ex) {
                this.logMsg("Failed to obtain URL: " + ex.toString(), true);
            } catch (IOException ex) {
                this.logMsg("Failed to remove URL: " + ex.toString(), true);
            }
            cacheDlg.setVisible(false);

            //now, delete the proper launcher jnlp files...
            this.logMsg("Uninstall: Delete: jnlp=" + this.makeLocalLaunchLocalJnlpStr());
            try {
                File destFile = new File(this.makeLocalLaunchLocalJnlpStr());
                Path outPath=destFile.toPath();
                this.logMsg("Uninstall: Deleting: " + outPath.toString());
                cacheDlg.appendText("Uninstall: Deleting: " + outPath.toString() +"\n");
                Files.deleteIfExists(outPath);
            } catch (MalformedURLException ex) {
                this.logMsg("installWepsData: Malformed URL in copy: " + ex, true);
            } catch (IOException ex) {
                this.logMsg("installWepsData: IO error in copy: " + ex, true);
            }


            // now delete the weps and db data...
            dir = new File(this.workingDirFull);
            if (this.showWsBootDialogYN("Weps program data directory:\n" + dir.getAbsolutePath() + "\n"
                    + "This is where all of the Weps program data is kept.\n"
                    + "(This is NOT your private run data.)\n"
                    + "Delete this Weps directory?", true) == JOptionPane.YES_OPTION) {
                jta.append("Deleting program data files.\n");
                jta.append("Deleting " + dir.toString() + "\n");
                Path dirPath;

                if (dir.exists()) {
                    dirPath = Paths.get(dir.getAbsolutePath());
                    this.delTree(dirPath);
                }
                dir = this.getDataVersionDir();
                if (dir.exists()) {
                    this.delTree(dir.toPath());
                }
            }


            tStr = About.getUserWepsRoot().getAbsolutePath() + "/" + "DataBases";
            tStr = tStr + (this.isNRCSMode ? "/NRCS" : "/db");
            dir = new File(tStr);
            if (this.showWsBootDialogYN("Weps database directory:\n" + dir.getAbsolutePath() + "\n"
                    + "This is where all of the Weps database data is kept.\n"
                    + "(This is NOT your private run data.)\n"
                    + "Delete this Weps directory?", true) == JOptionPane.YES_OPTION) {
                Path dirPath;
                jta.append("Deleting database files.\n");
                jta.append("Deleting " + dir.toString() + "\n");
                if (dir.exists()) {
                    dirPath = Paths.get(dir.getAbsolutePath());
                    this.delTree(dirPath);
                }


                // The user WEPS directory is removed together with the database directory, under
                // the same confirmation.
                dir = About.getUserWeps();
                if (dir.exists()) {
                    dirPath = Paths.get(dir.getAbsolutePath());
                    this.delTree(dirPath);
                }
            }

            // now delete the wepsUtil data.
            dir = new File(About.getUserWepsRoot().getAbsolutePath() + "/" + "DataBases");
            // The shared root is removed only when both DataBases and Data exist and are empty
            // directories.
            if (dir.exists() && dir.isDirectory() && dir.list().length == 0) {
				// dir exists and is a directory and it is empty...
                dir = new File(About.getUserWepsRoot().getAbsolutePath() + "/" + "Data");
                if (dir.exists() && dir.isDirectory() && dir.list().length == 0) {
					// dir exists and is a directory and it is empty...
                    System.out.println("  dirs are empty, deleting:" + dir.getParentFile().getAbsolutePath());
                    Path dirPath = Paths.get(dir.getParentFile().getAbsolutePath());
                    this.delTree(dirPath);
                }
            }

            Path dirPath;

            dirPath = Paths.get(About.getUserWepsRoot().getAbsolutePath() + "/" + "WepsBoot");
            jta.append("Deleting WepsBoot dir\n");
            jta.append("Deleting " + dirPath.toString() + "\n");

            // WepsBoot, which holds the local jnlp copies and the boot log, is removed without
            // asking.
            this.delTree(dirPath);

            // Run data is deleted only when uninstall was started with -wsAddUninstallRuns, the
            // projects directory exists, and the user confirms.
            if (alsoDeleteRuns) {
                jta.append("Checking for / deleting user files.\n");
                if (projDirStr != null) {
                    dir = new File(projDirStr);
                    if (dir.exists()) {
                        if (this.showWsBootDialogYN("Found user projects directory:\n" + dir.getAbsolutePath() + "\n"
                                + "This is where all of your run data is kept.\n"
                                + "Delete this directory?", true) == JOptionPane.YES_OPTION) {
                            dirPath = Paths.get(dir.getAbsolutePath());
                            this.delTree(dirPath);
                        }
                    }
                }

            }


        }
        jta.append("Weps uninstall complete.\n");
    }

    private void delTree(Path treePath)
    {
        downloadProgressDialog delDlg = new downloadProgressDialog();
        delDlg.setName("Uninstall local Weps files");
        delDlg.setLocation(DEL_DLG_X, DEL_DLG_X);
        delDlg.setVisible(true);
        delDlg.appendText("Getting file count\n");
        // The count includes files only, while the walk below also advances once per directory.
        // Progress can therefore go past the maximum.
        int fileCnt = this.countFiles(new File(treePath.toString()));
        delDlg.setProgressMax(fileCnt);

        delDlg.appendText("Deleting WEPS application files\n");

        try {
            java.nio.file.Files.walkFileTree(treePath, new SimpleFileVisitor<Path>()
            {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException
                {
                    java.nio.file.Files.delete(file);
                    delDlg.incProgress();
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException
                {
                    // A directory is deleted after its contents, so the tree is removed bottom-up.
                    // The first failed delete stops the walk, leaving the rest of the tree in
                    // place.
                    java.nio.file.Files.delete(dir);
                    delDlg.incProgress();
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ex) {
            logMsg("Exception in delTree:" + ex, true);
            return;
        } finally {
            delDlg.setVisible(false);
        }
    }

    private int countFiles(File file)
    {
        // listFiles returns null for a non-directory or an unreadable path, which counts as zero.
        File[] files = file.listFiles();
        int count = 0;

        if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					count += countFiles(f);
				} else {
					count += 1;
				}
			}
			return count;
        } else {
            return count;
        }
    }

    /**
     * insert the SSL cert needed to access data
     *
     * @return true if success
     */
    protected boolean insertWepsCert()
    {
        try {
            this.logMsg("Insert infosys.ars.usda-symantec.gov ssl certificate");
            String certFilename = "Resources/infosys.ars.usda.gov-symantec.crt";
            String certAlias = "infosys.ars.usda-symantec";
            java.security.cert.Certificate cert = java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCertificate(
                            WebStartBoot.class.getResourceAsStream(certFilename)
                    );

            // create a CA-based keystore, add it, set the default SSLContext 

            java.security.KeyStore keys = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
            // Loading with null starts an empty keystore, so only this one certificate ends up
            // trusted by the default SSL context set below.
            keys.load(null, null);

            // check if our cert is in the keystore, if not create entry for it
            if (!keys.containsAlias(certAlias)) {
                keys.setCertificateEntry(certAlias, cert);
            }

            javax.net.ssl.TrustManagerFactory tmf
                    = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);

            javax.net.ssl.SSLContext sslcontextCSIP = javax.net.ssl.SSLContext.getInstance("TLS");
            sslcontextCSIP.init(null, tmf.getTrustManagers(), null);
            javax.net.ssl.SSLContext.setDefault(sslcontextCSIP);

        } catch (IOException
                | java.security.KeyManagementException
                | java.security.KeyStoreException
                | java.security.NoSuchAlgorithmException
                | java.security.cert.CertificateException failureToAdd) {
            this.logMsg("Failed to add ssl certificate", true);
            this.logMsg("Web Start: -wsUseWepsCert specified, but Failed to add ssl certificate. Exiting");
            this.logMsg(failureToAdd.getMessage());
            // A certificate failure ends the process with status 0.
            System.exit(0);
        }
        return true;

    }

    /**
     * Check to see if we have an up to date version of the launch jnlp file.
     * If not, get a new copy from server
     *
     * Tests Mindates and file date stamp.
     */
    protected void checkWepsJnlpUpdate()
    {
        // Type 1 in the resource spec is the same type used by checkCachedApps to list jnlp
        // entries.
        Long[] dates = this.getResourceDates(this.makeServerLaunchJnlpStr(), null, 1);		// should be only 1
        boolean recopyJnlpFromServer = true;

        if (dates.length > 0) {
            // compare ours against the latest...
            String existingJnlpDateStr = java.text.DateFormat.getDateInstance().format(dates[0]);
            logMsg("  checkWepsJnlpUpdate, jnlp dateStr=" + existingJnlpDateStr);
            logMsg("  checkWepsJnlpUpdate, specified min dateStr=" + WebStartBoot.minWepsJnlpDateStr);
            try {
                Date minDate = java.text.DateFormat.getDateInstance().parse(WebStartBoot.minWepsJnlpDateStr);
                Date jnlpDate = new Date(dates[0]);
                // If the cached server jnlp is dated after minWepsJnlpDateStr, the local copy is
                // kept. A date equal to or before it, or a parse failure, causes a re-copy.
                if (minDate.before(jnlpDate)) {
                    // we're ok, so don't re-copy the jnlp
                    recopyJnlpFromServer = false;
                }
            } catch (ParseException ex) {
                logMsg("  checkWepsJnlpUpdate, specified min date Conversion error:" + WebStartBoot.minWepsJnlpDateStr);
                logMsg("                       defaulting to clear and reload GUI jnlp");
                //if we get an exception, then just copy the jnlp...
            }
        } else {
            logMsg("  checkWepsJnlpUpdate, server jnlp not found in cache, re-invoking from server this cycle.");
            // This flag also makes spawnWeps launch from the server this run, instead of from the
            // local copy.
            this.updateJnlpIvocation = true;
            // will be copied from the jnlp on the server automatically below
        }

        if (recopyJnlpFromServer) {
            logMsg("  checkWepsJnlpUpdate, re-copying server jnlp to local");

            this.createLocalJnlpCopy();
            OutputStreamWriter stream=null;
            try {
                // The date record sits beside the local jnlp, named with -date.txt in place of
                // .jnlp.
                String dateFileName = this.makeLocalLaunchLocalJnlpStr().replaceFirst("\\.jnlp", "-date.txt");
                stream = new OutputStreamWriter(new FileOutputStream(dateFileName));
                stream.write("specified min date:" + WebStartBoot.minWepsJnlpDateStr + "\n");
                if (dates.length > 0) {
                    stream.write("existing jnlp date:" + java.text.DateFormat.getDateInstance().format(dates[0]) + "\n");
                }
                stream.write("update date:" + java.text.DateFormat.getDateInstance().format(new Date()) + "\n");

            } catch (FileNotFoundException ex) {
                logMsg("  checkWepsJnlpUpdate, write date.txt failure");
            } catch (IOException ex) {
                logMsg("  checkWepsJnlpUpdate, write date.txt failure");
            }finally{
                try {
					if (stream != null) {
						stream.close();
					}
				} catch (IOException e) {
					// Do nothing
				}
            }
        }
    }

    /**
     * check and update weps using CSIP
     *
     * @param useLocalInstall if true, update from a locally started data server
     * @return true if success
     */
    protected boolean updateWeps(boolean useLocalInstall)
    {

        this.logMsg("updateWeps, start");

       // check for and install any updates to weps-cl.jnlp. Default to update.    	
               this.checkWepsJnlpUpdate();	//cleans old jnlp and replaces with server jnlp

        ConfigData configData = this.loadConfigData();
        boolean doUpdate = false;
        
        // an outdated data version always forces an update
        if (!checkInstalledWepsDataVerCurrent()) {
			// Old data forces an update. The files cache is cleared only if
			// -wsClearFilesCacheOnUpdate was given.
			doUpdate = true;
                if( this.clearFilesCacheOnUpdate ) {
                    this.clearFilesCache();
            }
        } else {
            String updateFreqStr = configData.getData("CD-WS-UpdateFreq");
            if (updateFreqStr != null) {
                String updateLastStr = configData.getData("CD-WS-UpdateLast");
                LocalDate lastDate = null;
                if (updateLastStr != null) {
                    try {
                        lastDate = LocalDate.parse(updateLastStr);
                    } catch (DateTimeParseException ex) {
                        // An unparseable CD-WS-UpdateLast date is treated the same as a missing
                        // one, so the next branch forces an update.
                        lastDate = null;
                    }

                }
                if (lastDate != null) {
                    // do the parse and compare
                    long elapsedDays = ChronoUnit.DAYS.between(lastDate, LocalDate.now());

                    // The update runs only when strictly more days than the frequency have passed.
                    // With a frequency of 15, an update on day 15 after the last one is skipped
                    // and the one on day 16 runs.
                    if (elapsedDays > new Integer(updateFreqStr)) {
                        doUpdate = true;
                    }
                } else {
                    // do the update, cannot determine last update date
                    this.logMsg("updateWeps: WS invalid/missing last update in config entry(CD-WS-UpdateLast)");
                    this.logMsg("updateWeps: WS last update value:" + updateLastStr);
                    this.logMsg("updateWeps: WS assuming update");
                    doUpdate = true;
                }
            } else { // invalid update freq data, assume an update is needed...

                this.logMsg("updateWeps: WS invalid/missing update frequency in config entry(CD-WS-UpdateFreq)");
                this.logMsg("updateWeps: WS assuming update");
				doUpdate = true;

                // now, set a default and save...
                this.logMsg("updateWeps: WS setting a default update frequency in config to : 15");
                // A missing frequency is stored as 15 days so later runs can use the date check.
                configData.setData("CD-WS-UpdateFreq", "15");// assign 15 days until next update
                configData.save();
            }

        }

        if (doUpdate) {
            // create our own installer, maybe move this out to be fewer lines of code?
            String endPoint = "";
            WsWepsInstaller wsInstallerMain = null;
            WsCsipRunner installRunner = null;
            if (useLocalInstall) {
                installRunner = new WsCsipRunner();
                Path jnlpPath = this.findJnlpPath(this.makeServerLaunchJnlpStr());
                if (jnlpPath != null) {
                    this.logMsg("updateWeps: Got a path to the jnlp on disk");
                    // As in installWepsData, two getParent calls go from the jnlp file up to the
                    // data base directory.
                    installRunner.runDataEndpoint(jnlpPath.getParent().getParent().toString(), "http://localhost:8085");
                    endPoint = "http://localhost:8085" + CsipDataInstance.endpointExtData;
                    wsInstallerMain = new WsWepsInstaller(endPoint);
                } else {
                    this.logMsg("updateWeps: no server launch jnlp on disk: " + this.makeServerLaunchJnlpStr(), true);
                    return false;
                }
            }
            else {
                // The stored endpoint can be null in an old config, which would produce the text
                // "null" followed by the endpoint extension.
                endPoint = configData.getData("CD-SC-dataHandler-endpoint");
				this.logMsg("updateWeps:  getting data endpoint from config before launch:" + endPoint);
                endPoint = endPoint + CsipDataInstance.endpointExtData;
                wsInstallerMain = new WsWepsInstaller(endPoint);
            }

            wsInstallerMain.addMessage("Checking for updates to the WEPS program data files.");
            wsInstallerMain.addMessage("Updating from: " + endPoint + ".");
            wsInstallerMain.addMessage("The main WEPS screen will open shortly.");
            if (this.isNRCSMode) {
                wsInstallerMain.setNRCSMode();
            }
            long downloadTime = System.currentTimeMillis();
            this.logMsg("updateWeps: working dir:" + this.workingDirFull);
            try {
                wsInstallerMain.doInstall(this.workingDirFull, About.getWsBuildName());	//always do the full install
            } catch (Exception ex) {
                this.logMsg("updateWeps: update failed: " + ex.getMessage(), true);
                if (installRunner != null) {
                    installRunner.stopRunningData();
                }
                return false;
            }
            float downloadSpeedAvg = wsInstallerMain.waitForFinish();	
            this.logMsg("updateWeps: download speed average:" + String.format("%,.2f", downloadSpeedAvg) + " bytes/sec");
            downloadTime = System.currentTimeMillis() - downloadTime;
            this.logMsg("updateWeps: download elapsed time:" + String.format("%,d", downloadTime / 1000) + " seconds");

            configData.setData("CD-WS-DownloadSpeedActualAverage", String.format("%,.2f", downloadSpeedAvg));
            configData.setData("CD-WS-DownloadTimeActual", String.format("%,d", downloadTime / 1000));
            configData.setData("CD-WS-UpdateLast", LocalDate.now().toString());
            configData.save();

            if (installRunner != null) {
                installRunner.stopRunningData();
            }

            // now delete the NRCS directory that results from the jar expand process.
            try {
                // The NRCS directory left by the jar expansion is removed after every update.
                // Failure only costs disk space.
                FileUtils.deleteDirectory(new File(this.workingDirFull, "NRCS"));
            } catch (IOException ex) {
                // delete failed, too bad might use extra space, but not going to crash anything.
            }
        }
        return true;
    }

    /**
     * Simple dialog with OK button and message.
     *
     * @param msg The msg.
     * @return What the same as JOptionPane.showOptionDialog would return
     *
     *
     */
    protected int showWsBootDialogOk(String msg, boolean showWepsIcon)
    {

        return this.showWsBootDialog(new Object[]{msg},
                JOptionPane.INFORMATION_MESSAGE,
                JOptionPane.DEFAULT_OPTION,
                new String[]{"OK"},
                showWepsIcon
        );
    }

    /**
     * Shows a Yes|NO dialog
     *
     * @param msg The msg.
     * @return whatever the same as JOptionPane.showOptionDialog would return
     *
     *
     *
     */
    protected int showWsBootDialogYN(String msg, boolean showWepsIcon)
    {

        return this.showWsBootDialog(new Object[]{msg},
                JOptionPane.QUESTION_MESSAGE,
                JOptionPane.YES_NO_OPTION,
                new String[]{"Yes", "No"},
                showWepsIcon
        );
    }

    /**
     * Shows a dialog
     *
     * @param msg The msg.
     * @param msgType the msgType.
     * @param options The options.
     * @param optionType The option type.
     * @return JOptionPane return value
     */
    protected int showWsBootDialog(Object[] msg, int msgType, int optionType, String[] options, boolean showWepsIcon)
    {

        int ret = JOptionPane.NO_OPTION;	// bad result, ok result is JOptionPane.YES option
        if (showWepsIcon) {
            // When requested, a 50x50 application icon is placed before the message in the dialog.
            ImageIcon wepsIcon = new ImageIcon(new ImageIcon(About.getWeruIconImage()).getImage().getScaledInstance(50, 50, java.awt.Image.SCALE_SMOOTH));
            ArrayList<Object> t = new ArrayList<>();
            t.add(wepsIcon);
            t.add(msg);
            msg = t.toArray();
        }
        final JOptionPane pane = new JOptionPane(msg,
                msgType,
                optionType,
                null,
                options
        );

        final JDialog dialog = pane.createDialog("Weps Manager message");
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setAlwaysOnTop(true);
        // this make the dialog modal, but does not stop the launching dialog
        // which fills the center of the screen
        dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setVisible(true);
        // pane.getValue is null when the dialog is closed without a button press. That case, like
        // any choice whose text lacks "Yes", returns NO_OPTION.
        Object o = pane.getValue();
        if (o != null) {

            // user pushed (yes);
            ret = ((String) o).contains("Yes") ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION;
        }
        return ret;
    }

    /**
     * Simple log to file routine
     *
     * @param msg The message to log.
     *
     *
     * The log is formatted and appended with a timestamp and appropriate
     * target if this logs booting up.
     *
     *
     */
    protected void logMsg(String msg)
    {
        this.logMsg(msg, false);
    }

    /**
     *
     * Logs the message once logging is set up.
     *
     *
     * @param msg
     * @param isError if true, change the preamble to reflect an error
     */
    protected void logMsg(String msg, boolean isError)
    {
        // Messages sent before setupLogging runs, for example from the constructor's setWorking
        // and setCodeBaseAuto calls, are dropped without being written.
        if (this.loggingReady) {
            if (isError) {
                this.logger.error("WebStartBoot: " + msg);
            } else {
                this.logger.warn("WebStartBoot: " + msg);
            }
        }
    }

    protected DownloadService2 getDlService2()
    {
        return (DownloadService2) this.getWebStartService("javax.jnlp.DownloadService2");
    }

    protected DownloadService getDlService()
    {
        return (DownloadService) this.getWebStartService("javax.jnlp.DownloadService");
    }

    protected IntegrationService getIntegrationService()
    {
        return (IntegrationService) this.getWebStartService("javax.jnlp.IntegrationService");
    }

    
    protected Object getWebStartService(String serviceName)
    {
        Object service = null;
        try {
            service = ServiceManager.lookup(serviceName);
        } catch (UnavailableServiceException ex) {
            this.logMsg("Failed to obtain service from java web start: " + ex.toString(), true);
        }
        return service;

    }
    /**
     * Checks which apps are cached locally using the javaws DownloadService
     *
     */
    protected String[] checkCachedApps()
    {

        // The pattern is version-agnostic and case-sensitive: any cached URL containing "weps" and
        // ending in "jnlp".
        String urlRegex = ".*weps.*jnlp";	//jnlp, version agnostic match
        return this.checkCachedResources(urlRegex, null, 1);
    }

    protected String[] checkCachedResources(String reqUrl, String ver, int type)
    {
        ArrayList<String> retVals = new ArrayList<>();
        DownloadService2.ResourceSpec[] retSpecs = this.getResourceSpecs(reqUrl, ver, type);
        if (retSpecs != null) {
            for (DownloadService2.ResourceSpec spec : retSpecs) {
                retVals.add(spec.getUrl());
            }
        } else {
            this.logMsg("checkCachedResources: getCachedResources returned null", true);
        }
        // A null result from the service gives an empty array, so callers loop zero times.
        return retVals.toArray(new String[0]);
    }

    protected DownloadService2.ResourceSpec[] getResourceSpecs(String reqUrl, String ver, int type)
    {
        DownloadService2.ResourceSpec[] retSpecs = null;
        this.logMsg("getResourceSpecs: Requested url=" + reqUrl);

        DownloadService2 dlService = this.getDlService2();
        if (dlService != null) {
            DownloadService2.ResourceSpec spec = new DownloadService2.ResourceSpec(reqUrl, ver, type);
            retSpecs = dlService.getCachedResources(spec);
        } else {
            this.logMsg("getResourceSpecs: get service returned null", true);
        }
        return retSpecs;
    }

    protected Long[] getResourceDates(String reqUrl, String ver, int type)
    {

        ArrayList<Long> retVals = new ArrayList<>();
        DownloadService2.ResourceSpec[] retSpecs = this.getResourceSpecs(reqUrl, ver, type);
        if (retSpecs != null) {
            for (DownloadService2.ResourceSpec spec : retSpecs) {
                retVals.add(spec.getLastModified());
            }
        } else {
            this.logMsg("getResourceDate: getCachedResources returned null", true);
		}
        // Callers get an empty array when the service or cache lookup fails. checkWepsJnlpUpdate
        // treats that as "not cached".
        return retVals.toArray(new Long[0]);
    }

    protected void clearJavaWebStartCache()
    {
        // This waits for javaws to finish clearing the cache before returning, so the caller's
        // exit does not cut it short.
        ProcessBuilder pb = new ProcessBuilder("javaws", "-Xclearcache");
		try {
			Process p = pb.start();
			p.waitFor();
		} catch (Exception e) {
			logMsg(e.getMessage());
		}
    }

    protected void deleteResources(String[] resourceUrls, DownloadService dlService)
    {
        for (String resourceUrl : resourceUrls) {
            try {
                URL url = new URL(resourceUrl);
                System.out.println("clearJavaWebStartCache, removing " + url);
                dlService.removeResource(url, null);
            } catch (MalformedURLException ex) {

                this.logMsg("clearJavaWebStartCache: malformed Url exception", true);

            } catch (IOException ex) {

                this.logMsg("clearJavaWebStartCache: io exception", true);
            }
        }
    }

    /**
     * Check the size of the log, truncate if needed
     *
     * @return 1 if the log was truncated, -1 if truncating failed, 0 if no
     * truncation was needed
     *
     *
     */
    protected int checkLog()
    {
        int ret = 0;// no truncation needed
        if (this.logFileName != null) {
            final long LOG_TRUNC_LENGTH = 2000000;
            final long LOG_TEST_LENGTH = 3000000;

            File f = new File(this.logFileName);
            if (f.length() > LOG_TEST_LENGTH) {

                System.out.println("checkLog: log exceeds max length, truncating");

                // trim down the log
                ret = -1; // log size exceeded;
                // The log is renamed aside first, so that a new file can be written under the
                // original name while the old content is read from the backup. If it cannot be
                // renamed, it is left as it is.
                if (!f.renameTo(new File(f.getParentFile(), "logTmp.bak"))) {
                    return ret;
                }
                File tmpf = new File(f.getParentFile(), "logTmp.bak");

                try {
                    FileOutputStream outStream = new FileOutputStream(f);
                    FileInputStream inStream = new FileInputStream(tmpf);
                    // This keeps roughly the last LOG_TRUNC_LENGTH bytes. For a 3,500,000 byte
                    // log, it skips 1,500,000 bytes and copies about the final 2,000,000, starting
                    // after the next newline.
                    inStream.skip(tmpf.length() - LOG_TRUNC_LENGTH);
                    while (inStream.read() != '\n'); // scan to after the first newline char, so that we have a readable first line

                    byte[] buffer = new byte[1000];
                    int cnt;
                    while ((cnt = inStream.read(buffer)) > 0) {
                        outStream.write(buffer, 0, cnt);
                    }
                    outStream.close();
                    inStream.close();
                    tmpf.delete();
                    ret = 1; // truncate ran
                } catch (FileNotFoundException ex) {

                    System.out.println("checkLog: file error, done");

                } catch (IOException ex) {

                    System.out.println("checkLog: file error, done");

                }
            }

        }
        return ret;
    }

    /**
     * Without an IntegrationService this reports true, as if both shortcuts exist.
     */
    protected boolean checkShortcuts()
    {
        boolean res = true;
        IntegrationService is = this.getIntegrationService();
        if (is != null) {
            if (!is.hasDesktopShortcut()) {
                System.out.println("checkShortcuts: no desktop shortcut");
                res = false;
            }
            if (!is.hasMenuShortcut()) {
                System.out.println("checkShortcuts: no menu shortcut");
                res = false;
            }
        }
        return res;
    }

    /** Deletes the files cache directories.
     * Called on an update cycle as an option.
     */
    protected void clearFilesCache()
    {
        // filesCache is a sibling of the working directory, because the path goes through "..".
        // Each subdirectory is deleted on its own, so one failure does not stop the others.
        File cacheDir = new File(this.workingDirFull + "/../filesCache");
            try {
                FileUtils.deleteDirectory(new File(cacheDir, "CrLmod Crops"));
            } catch (IOException ex) {
                this.logMsg("clearFilesCache: delete dir failed: CrLmod Crops");
            }

            try {
                FileUtils.deleteDirectory(new File(cacheDir, "CrLmod Managements"));
            } catch (IOException ex) {
                this.logMsg("clearFilesCache: delete dir failed: CrLmod Managements");
            }

            try {
                FileUtils.deleteDirectory(new File(cacheDir, "CrLmod Operations"));
            } catch (IOException ex) {
                this.logMsg("clearFilesCache: delete dir failed: CrLmod Operations");
            }

            try {
                FileUtils.deleteDirectory(new File(cacheDir, "CrLmod Residues"));
            } catch (IOException ex) {
                this.logMsg("clearFilesCache: delete dir failed: CrLmod Residues");
            }

            try {
                FileUtils.deleteDirectory(new File(cacheDir, "Prism"));
            } catch (IOException ex) {
                this.logMsg("clearFilesCache: delete dir failed: Prism");
            }

            try {
                FileUtils.deleteDirectory(new File(cacheDir, "Soils"));
            } catch (IOException ex) {
                this.logMsg("clearFilesCache: delete dir failed: Soils");
            }
    }
    public void setMinDataVer(String ver)
    {
        this.minDataVer = ver;
    }

    public void setLaunchJnlpName(String name){
        this.launchJnlpName = name;
        // Any launch jnlp name containing "nrcs", in any letter case, switches on NRCS mode. That
        // in turn changes the config name and the database directory used by uninstall.
        if( this.launchJnlpName.toLowerCase().contains( "nrcs" )){
            this.setNrcsMode();
        }
    }

    public void setJnlpMenuPath( String path ){
        this.jnlpMenuPath = path;
    }

    public void setClearFilesCacheOnUpdate( boolean val ) {
        this.clearFilesCacheOnUpdate = val;
    }

    public void initMsgDialog()
    {
        this.getMsgDlg().setLocation(BOOT_DLG_X, BOOT_DLG_X);
        this.getMsgDlg().getProgressBar().setVisible(false);
        this.getMsgDlg().appendText("WEPS is starting up...\n");
        this.getMsgDlg().appendText("Loader version " + WebStartBoot.WSB_VERSION  + "\n");
        this.getMsgDlg().setVisible(true);
    }
}
