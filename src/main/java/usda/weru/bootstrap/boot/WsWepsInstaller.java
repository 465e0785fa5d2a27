/*
 * Installs or updates a data package from a CSIP data server into a local directory and reports
 * progress through a downloadProgressDialog. The constructor completes the endpoint URL and makes
 * sure a dialog exists. doInstall runs install on the caller's thread. doInstallInProcess runs it
 * on a background thread: a failure is recorded in downloadFailed and polled by waitForData, and
 * waitForFinish also disposes the dialog. install checks the connection, downloads when the local
 * version check fails, and on Linux adds execute bits under the data bin directory; the static
 * setDataServerEndpoint picks the first reachable server base.
 */
package usda.weru.bootstrap.boot;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import usda.weru.bootstrap.webstart.installer.downloadProgressDialog;

public class WsWepsInstaller {

    protected boolean running;
    protected String endPointPath;
    /**
     * Never null once construction finishes: it is either the caller's dialog or one created and
     * shown here, and addMessage, doInstall, install and waitForFinish all write to it.
     */
    protected downloadProgressDialog dlg;
    private Thread downloadThread;
    /**
     * Set by the background thread of doInstallInProcess when install throws, reset at the start
     * of each such call, and read by waitForData.
     */
    private boolean downloadFailed;
    private boolean isNRCSmode;
    private Logger logger = Logger.getLogger(WsWepsInstaller.class.getName());
    /**
     * Tried in array order by setDataServerEndpoint; index 1 is also the fallback when the code
     * base string is not a valid URL.
     */
    public static final String[] dataServerEndpointDefaults = {
        "http://data-server-one.example:8092",
        "https://data-server-two.example"
    };
    /**
     * Path suffix appended to a bare server base to form the endpoint; setDataServerEndpoint pings
     * base plus this suffix but returns only the base.
     */
    public static String endpointExtData = "/csip-weps-dataHandler";
    public static final String installDataDirName = "Data";
    public static final String installDataBaseDirName = "DataBases";

    public WsWepsInstaller(String endPointPath) {
        this(endPointPath, null);
    }

    public WsWepsInstaller(String endPointStr, downloadProgressDialog dlgParm) {
        running = false;
        endPointPath = endPointStr;
        if (!endPointPath.endsWith(endpointExtData)) {
            endPointPath = endPointPath + endpointExtData;
        }
        downloadProgressDialog xdlg = dlgParm;
        // With no dialog supplied, one is created and made visible at once, so the message below
        // and every later one has a place to go.
        if (xdlg == null) {
            xdlg = new downloadProgressDialog();
            xdlg.setVisible(true);
        }
        dlg = xdlg;
        addMessage("Data server url: " + endPointPath);
        isNRCSmode = false;
    }
    public void addMessage(String msg){
        dlg.appendText(msg+"\n");
    }
    public void clearMessage(){
        dlg.setMainText("");
    }
    /**
     * Blocks until any background install ends, then reads the average speed before disposing the
     * dialog, so it must come after the last message; the success result of waitForData is
     * discarded here.
     */
    public float waitForFinish(){
        waitForData();
        float downloadSpeedAvg = dlg.getSpeedAvg();
        dlg.dispose();
        return downloadSpeedAvg;
    }
    /**
     * Only takes effect if called before install runs, since install is where the flag is passed
     * on to the download interface.
     */
    public void setNRCSMode() {
        isNRCSmode = true;
    }

    /**
     * Runs install synchronously on the caller's thread, so its exceptions reach the caller
     * instead of setting downloadFailed.
     */
    public void doInstall(String destDirName, String buildName) throws Exception {
        String xDataDirName = destDirName;
        // A destination ending in "Data" is replaced by its parent because install appends the
        // data directory name itself: "/opt/weps/Data" becomes "/opt/weps". The test is on the
        // string, so "/opt/MyData" also becomes "/opt".
        if (xDataDirName.endsWith(installDataDirName)) {
            xDataDirName = new File(xDataDirName).getParentFile().getAbsolutePath();
        }
        dlg.setMainText("WEPS data Install / Update");

        dlg.setProgressIndeterminate(true);
        dlg.setAlwaysOnTop(true);
        // Places the dialog at half its own width and height from the screen origin.
        dlg.setLocation(dlg.getWidth() / 2, dlg.getHeight() / 2);
        dlg.setVisible(true);

        install(dlg.getProgressBar(), dlg.getTextArea(), xDataDirName, installDataDirName, installDataBaseDirName, buildName);
    }

    /**
     * In Process Install call.
     *
     * @param pBar The install progress bar
     * @param jta The textArea widget to post messages
     * @param destDirName The install destination directory
     * @param DataDirName Name of the data dir
     * @param DataBaseDirName Name of the database dir
     * @param buildName Optional build name to direct data download
     *
     */
    public void doInstallInProcess(final JProgressBar pBar, final JTextArea jta, final String destDirName, final String DataDirName, final String DataBaseDirName, final String buildName) {
        Runnable runnableDownLoader;
        // Cleared before the thread starts so a failure from an earlier run does not carry into
        // this run's result.
        downloadFailed = false;
        runnableDownLoader = new Runnable() {
            @Override
            public void run() {
                try {
                    install(pBar, jta, destDirName, DataDirName, DataBaseDirName, buildName);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, null, ex);
                    downloadFailed = true;
                }

            }
        };
        // Replaces any earlier thread reference, so waitForData and stopRunning only see the most
        // recent run.
        downloadThread = new Thread(runnableDownLoader);
        downloadThread.start();
    }

    /**
     * Waits for the install that doInstallInProcess started.
     *
     * @return false if that install failed
     */
    public boolean waitForData() {
        if (downloadThread != null) {

            // Polls once a second. An interrupt of the waiting thread ends the wait early; the
            // result then reflects only what is known so far, and the download thread stays
            // referenced.
            while (downloadThread.isAlive()) {
                try {
                    Thread.sleep(1000); //sleep
                } catch (InterruptedException ex) {
                    System.err.println("Interrupt found in downloadServices");
                    break;
                }
            }
            if (!downloadThread.isAlive()) {
                downloadThread = null;
            }
        }
        // If no thread was ever started, this returns true unless an earlier run failed.
        return !downloadFailed;
    }

    public void stopRunning() {
        if (downloadThread != null) {
            if (downloadThread.isAlive()) {
                // Only requests interruption; whether install stops depends on the code it calls,
                // and waitForData keeps polling until the thread actually ends.
                downloadThread.interrupt();
            }
        }
    }

    /**
     * Install the content.
     *
     * @param pBar The install progress bar
     * @param jta The textArea widget to post messages
     * @param destDirName The install destination directory
     * @param DataDirName Name of the data dir
     * @param DataBaseDirName Name of the database dir
     * @param buildName Optional build name to direct data download
     *
     */
    public void install(JProgressBar pBar, JTextArea jta, String destDirName, String DataDirName, String DataBaseDirName, String buildName) throws Exception {
        int timeoutMillis;
        // The connect timeout is 30 s, doubled to 60 s when the endpoint contains "localhost".
        timeoutMillis = 30 * 1000;
        if (endPointPath.contains("localhost")) {
            timeoutMillis *= 2;
        }
        addMessage ("Timeout = " + (timeoutMillis / 1000) + " seconds.");
        if (WepsCsipUtil.clientCheckConnect(endPointPath, timeoutMillis)) {
           CsipDownloadInterface csipInterface;
            try {
                // An IOException here is rethrown unchecked; under doInstallInProcess it still
                // ends up setting downloadFailed.
                csipInterface = new CsipDownloadInterface(endPointPath, destDirName, DataDirName, DataBaseDirName);
            } catch (IOException ex) {
                logger.log(Level.SEVERE, null, ex);
                throw new RuntimeException("Install process to get result::", ex);
            }
            if (isNRCSmode) {
                csipInterface.setNRCSMode();
                addMessage("NRCS mode.");
            }
            // A download happens only when the local version check returns false; otherwise the
            // existing data is kept as it is.
            if (!csipInterface.checkLocalDownloadVersion()) {
                addMessage ("New data package version found:"+csipInterface.getVersionStr());
                addMessage ("Installing updated data package.");
                csipInterface.doDownload(dlg,jta, buildName);
            }
            // On Linux, every file under destDirName/DataDirName/bin, for example
            // /opt/weps/Data/bin, gets execute bits if that directory exists.
            if (System.getProperty("os.name").toLowerCase().contains("linux")) {
                File binDir = new File(destDirName,DataDirName);
                binDir = new File(binDir,"bin");
                if (binDir.exists() ){
                    setlinuxFilePerms(binDir);
                }
            }
        } else {
            // The error dialog is modal, so this thread waits for the user before it disposes the
            // progress dialog and throws.
            JOptionPane.showMessageDialog(null, "Did not connect to data server:" + endPointPath, "Error", JOptionPane.ERROR_MESSAGE);
            System.err.println("Did not connect to endpoint:" + endPointPath);
            if (dlg != null) {
                dlg.dispose();
            }
            throw new Exception("Install process, Did not connect to endpoint:" + endPointPath);
        }
    }

/**
 * Only files reached through visitFile are changed, so directories keep their permissions; owner,
 * group and other execute bits are added to each file's existing set. The first IOException ends
 * the walk and is logged, not rethrown, which leaves later files unchanged.
 */
protected void setlinuxFilePerms(File destDir) {

        try {
                java.nio.file.Files.walkFileTree(destDir.toPath(), new java.nio.file.SimpleFileVisitor<java.nio.file.Path>() {
            @Override
            public java.nio.file.FileVisitResult visitFile(java.nio.file.Path filePath, java.nio.file.attribute.BasicFileAttributes attrs)
                    throws IOException {
                Set<java.nio.file.attribute.PosixFilePermission> perms
                        = java.nio.file.Files.getPosixFilePermissions(filePath);

                      perms.addAll(java.util.EnumSet.of(

                        java.nio.file.attribute.PosixFilePermission.OWNER_EXECUTE,
                        java.nio.file.attribute.PosixFilePermission.GROUP_EXECUTE,
                        java.nio.file.attribute.PosixFilePermission.OTHERS_EXECUTE

                ));
                java.nio.file.Files.setPosixFilePermissions(filePath, perms);
                return java.nio.file.FileVisitResult.CONTINUE;
            }
        });
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "setlinuxFilePerms error", ex);
        }

    }

    /**
     * Chooses the first server base that answers a 500 ms ping of base plus endpointExtData,
     * trying the parameter first, then each default, then the code base host; a ping result of -1
     * counts as unreachable. Returns the base without the suffix, or an empty string when none
     * answers.
     */
    public static String  setDataServerEndpoint(String epParm,  String codeBaseStr) {


        String dataServerEndpoint = "";

        // A null or empty parameter skips straight to the defaults.
        if (epParm != null && epParm.length() > 0
                && WepsCsipUtil.ping(epParm + endpointExtData, 500) > -1) {
            dataServerEndpoint = epParm;
            Logger.getLogger(WsWepsInstaller.class.getName()).log(Level.INFO, "dataServerEndpoint set to parm:" + dataServerEndpoint);
        }
        if (dataServerEndpoint.length() <= 0) {
            for (String ep : dataServerEndpointDefaults) {
                if (WepsCsipUtil.ping(ep + endpointExtData, 500) > -1) {
                    dataServerEndpoint = ep;
                    Logger.getLogger(WsWepsInstaller.class.getName()).log(Level.INFO, "dataServerEndpoint set to default:" + dataServerEndpoint);
                    break;
                }
            }
        }
        if (dataServerEndpoint.length() <= 0) {
            String ep;
           ep = codeBaseStr;
           try {
                URL serverUrl = new URL(ep);
                int port = serverUrl.getPort();
                if (port > 0) {
                    ep = serverUrl.getProtocol() + "://" + serverUrl.getHost() + ":" + serverUrl.getPort();
                } else {
                    ep = serverUrl.getProtocol() + "://" + serverUrl.getHost();
                }
            } catch (MalformedURLException ex) {
                // This default is pinged again below even if the loop above already found it
                // unreachable.
                ep = WsWepsInstaller.dataServerEndpointDefaults[1]; //fallback default
            }
            if (WepsCsipUtil.ping(ep + endpointExtData, 500) > -1) {
                dataServerEndpoint = ep;
                Logger.getLogger(WsWepsInstaller.class.getName()).log(Level.INFO, "dataServerEndpoint set to fallback:" + dataServerEndpoint);
            }
        }
        if (dataServerEndpoint.length() <= 0) {
            Logger.getLogger(WsWepsInstaller.class.getName()).log(Level.SEVERE, "unable to set dataServerEndpoint");
        } 
        return dataServerEndpoint;
    }
}
