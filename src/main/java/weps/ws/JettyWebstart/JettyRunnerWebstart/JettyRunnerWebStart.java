package weps.ws.JettyWebstart.JettyRunnerWebstart;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Defines a class used for manipulating a CSIP webstart instance run locally.
 */
public class JettyRunnerWebStart {

    protected ArrayList<String> runCmd;
    protected Process exeProcess;
    protected final String csipJnlpDirName;
    protected File csipUserRunDir;
    protected final String csipJnlpName;
    //Need a working directory, to allow log file.
    protected final String csipWorkingDir;
    //Don't forget newline.
    protected final String quitCmd = "Quit\n";

    public JettyRunnerWebStart(String jnlpDir, String jnlpName, String userBaseDir) {
        this.csipJnlpDirName = jnlpDir;
        this.csipJnlpName = jnlpName;
        this.exeProcess = null;

        //Make a special directory for csip working
        this.csipWorkingDir = userBaseDir + "/.jetty-runner";
        // Created up front so runJetty always has a directory for the log file.
        File f = new File(this.csipWorkingDir);
        if (!f.exists()) {
            f.mkdirs();
        }

    }

	/**
	 * Each call replaces exeProcess, so endJetty can only reach the most recently started process.
	 */
	public void runJetty() {
        this.runCmd = new ArrayList<>();
        String userDirSave = null;
        //The jnlp will need a full path name.
        this.runCmd.add("javaws");
        this.runCmd.add(this.csipJnlpDirName + "/" + this.csipJnlpName);
        
        //Change the dir, run webstart, and change the dir back.
        if (this.csipJnlpDirName.contains("_CD_")) {
            //First change the current working directory
            userDirSave = System.getProperty("user.dir");
            System.err.println("JettyRunner, current user.dir:" + userDirSave);
            System.err.println("JettyRunner, temporarily setting user.dir to:" + this.csipJnlpDirName);
            System.setProperty("user.dir", this.csipJnlpDirName);
            this.csipUserRunDir = new File(this.csipJnlpDirName);
        } else {
            //Add this working directory to the user run directory for directory creation.
            this.csipUserRunDir = new File(this.csipWorkingDir);
        }

        System.err.println("runCisp, cmd=" + this.runCmd);
        ProcessBuilder pb = new ProcessBuilder(this.runCmd);
        pb.directory(this.csipUserRunDir);
        // The log always sits in the working directory and is named after the jnlp, e.g.
        // "launch-dataHandler.jnlp-log.txt". Appending keeps output from earlier runs.
        File log = new File(this.csipWorkingDir, this.csipJnlpName + "-log.txt");
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        try {
            this.exeProcess = pb.start();
        } catch (IOException ex) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            return;
        }  finally {
            // Restores user.dir whether start succeeded or threw, including on the early return.
            if (userDirSave != null) {
                System.err.println("JettyRunner, resetting user.dir back to:" + userDirSave);
                System.setProperty("user.dir", userDirSave);
            }

        }
    }

    //Allow jetty runner instance to be shut down normally
    public void endJetty() {
        if (this.exeProcess != null) {
            try {
                // Sends "Quit" followed by a newline on the child's stdin as a normal shutdown
                // request.
                this.exeProcess.getOutputStream().write(this.quitCmd.getBytes());
                this.exeProcess.getOutputStream().flush();
            } catch (IOException ex) {
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, null, ex);
            }
            // Checked right after the write with no wait, so a child still shutting down is
            // destroyed.
            if (this.exeProcess.isAlive()) {
                this.exeProcess.destroy();
            }
            // Cleared so that later calls do nothing.
            this.exeProcess = null;
        }
    }


}
