/*
 * Wraps one locally launched CSIP service. The constructor stores the jnlp location, endpoint,
 * download directory and description, and builds a JettyRunnerWebStart from the jnlp directory,
 * jnlp name and user base directory. startService and stopService hand off to that runner.
 * configureService passes the endpoint to WepsCsipUtil and reports its boolean result.
 */
package weps.ws.JettyWebstart.CsipInstance;

import usda.weru.bootstrap.boot.WepsCsipUtil;
import weps.ws.JettyWebstart.JettyRunnerWebstart.JettyRunnerWebStart;

/**
 * Defines a class used for manipulating a CSIP webstart instance run locally
 */
public class CsipInstanceJettyWebStart {

    private final String csipJnlpDir;
    private final String csipJnlpName;
    //Endpoint name, the service name is part of it.
    private final String endPoint;
    private final String downloadDirName;
    private final String description;
    private final JettyRunnerWebStart runner;
    // Base directory for the runner's working directory.
    private final String userBaseDir;


    public CsipInstanceJettyWebStart(String csipJnlpDir,
                             String csipJnlpName,
                             String endPoint,
                             String downloadDirName,
                             String name,
                             String description,
                             String userBaseDir) {
        this.csipJnlpDir = csipJnlpDir;
        this.csipJnlpName = csipJnlpName;
        this.endPoint = endPoint;
        this.downloadDirName = downloadDirName;
        this.description = description;
        this.userBaseDir = userBaseDir;
        // The runner is built once here, so every later startService and stopService call acts on
        // this same runner and the process it holds.
        this.runner = new JettyRunnerWebStart(this.csipJnlpDir, this.csipJnlpName, this.userBaseDir);
    }
    
    /**
     * Configures this instance's endpoint.
     * 
     * @return If configuration is successful.
     */
    public boolean configureService() {
        return CsipInstanceJettyWebStart.configureService(endPoint, description);
    }
    /**
     * Static so subclasses can configure endpoints other than their own, as CsipSciInstance does
     * for each combined service; it returns false only when WepsCsipUtil.configureService returns
     * false.
     */
    public static boolean configureService(String confEndPoint, String desc) {
        boolean ret = true;
        if (!WepsCsipUtil.configureService(confEndPoint)) {
            ret = false;
        }
        
        return ret;
    }


    public void startService() {
        this.runner.runJetty();
    }

    public void stopService() {
        this.runner.endJetty();
    }

    public String getEndPoint() {
        return this.endPoint;
    }
    public String getJnlp() {
    	// Joins directory and file name with "/"; for CsipDataInstance this gives jnlpBaseUrl +
    	// "/dataHandler/launch-dataHandler.jnlp".
    	return this.csipJnlpDir + "/" + this.csipJnlpName;
    }
    public String getDownloadDirName() {
    	return this.downloadDirName;
    }

}
