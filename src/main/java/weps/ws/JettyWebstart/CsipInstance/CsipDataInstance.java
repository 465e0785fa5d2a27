package weps.ws.JettyWebstart.CsipInstance;

import java.io.File;

/**
 * This class acts as interface to users who wish to store all WEPS data
 * in a local directory and access it with a data-handler service.
 */
public class CsipDataInstance extends CsipInstanceJettyWebStart {
    // The following string are for Jetty apps.
    // Here the dir name is local to the place where CsipInstances are run.
    private static final String dataDirName = "data";
    public static String jnlpUrlExtData = "/dataHandler";
    public static String endpointExtData = "/csip-weps-dataHandler";


    /**
     * Uses http://localhost:8085 as endpoint.
     * @param jnlpBaseUrl
     * @param userLocalBaseDirName
     */
    public CsipDataInstance(String jnlpBaseUrl, String userLocalBaseDirName) {
        // Defaults to port 8085; the SCI instance defaults to 8083, so both can run at once.
        this(jnlpBaseUrl, "http://localhost:8085", userLocalBaseDirName);
    }

    /**
     * Works when WEPS services are instances of Jetty-Webstart.
     * @param jnlpBaseUrl Where services' jnlp file are downloaded.
     * @param endPoint    base endpoint name.
     * @param userLocalBaseDirName  Local base directory; the data directory is created below it.
     */
    public CsipDataInstance(String jnlpBaseUrl, String endPoint,
                                                 String userLocalBaseDirName) {
        super(jnlpBaseUrl + jnlpUrlExtData, "launch-dataHandler.jnlp", endPoint + endpointExtData
                                                                    , userLocalBaseDirName + "/" + dataDirName
                                                                    , "", "install all WEPS files", userLocalBaseDirName);
        // Check to see if any directories need to be created.
        File f = new File(userLocalBaseDirName + "/" + dataDirName);
        // mkdirs also creates any missing parent directories; an existing directory is left alone.
        if (!f.exists()) {
            f.mkdirs();
        }
    }
}
