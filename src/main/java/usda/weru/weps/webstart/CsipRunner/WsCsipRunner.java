package usda.weru.weps.webstart.CsipRunner;

import usda.weru.util.About;
import weps.ws.JettyWebstart.CsipInstance.CsipDataInstance;

/**
 * Runs the local CSIP data handler service through Java Web Start for an install or update.
 */
public class WsCsipRunner {

    /**
     * Null until a service is started; stopRunningData sets it back to null, so a second stop does
     * nothing.
     */
    private CsipDataInstance dataInstance = null;

    /**
     * Starts the data handler from jnlpBase/dataHandler and waits until it answers and takes its
     * configuration.
     *
     * @param jnlpBase folder or URL holding the dataHandler jnlp folder
     * @param endPoint base endpoint of the service, such as http://localhost:8085
     * @return true when the service was configured
     */
    public boolean runDataEndpoint(String jnlpBase, String endPoint) {
        // The data directory is made below the user WEPS root.
        dataInstance = new CsipDataInstance(jnlpBase, endPoint, About.getUserWepsRoot().getAbsolutePath());
        dataInstance.startService();
        // The result reflects configuration only, since startService reports no launch failure.
        return dataInstance.configureService();
    }

    public void stopRunningData() {
        if (dataInstance != null) {
            dataInstance.stopService();
            dataInstance = null;
        }
    }
}
