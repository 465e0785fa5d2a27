/*
 * Sets up the combined WEPS service instance. The endpoint passed to super gets "/csip-weps"
 * appended, while the bare base endpoint is kept in this class's own endPoint field.
 * configureCombinedServices then configures the windgen, cligen and weps endpoints under that
 * base, one after another.
 */
package weps.ws.JettyWebstart.CsipInstance;

/**
 * This class acts as the interface for an SCI.
 */
public class CsipSciInstance extends CsipInstanceJettyWebStart {
    /**
     * Hides the superclass's private endPoint and holds the base without the suffix, while
     * getEndPoint() still returns the "/csip-weps" form.
     */
    protected String endPoint;
    public static String jnlpUrlExtSci = "/csip-combined";
    public static String endpointExtSci = "/csip-weps";


    public CsipSciInstance(String jnlpBaseUrl, String userLocalBaseDirName) {
        this(jnlpBaseUrl, "http://localhost:8083", userLocalBaseDirName);
    }
    public CsipSciInstance(String jnlpBaseUrl, String endPoint,
                                                   String userLocalBaseDirName) {
        super(jnlpBaseUrl + jnlpUrlExtSci, "launch-csip-combined.jnlp", endPoint + endpointExtSci,
                                "", "csip-combined", "run all weps services", userLocalBaseDirName);

        this.endPoint = endPoint;
    }

    /**
     * Make sure all services are added to the SCI repo.
     * @return if it's successful.
     */
    public boolean configureCombinedServices() {
        // Each of the three services is tried even after an earlier one fails, and ret ends false
        // if any of them failed.
        boolean ret = true;
        if (!CsipSciInstance.configureService(this.endPoint + "/csip-windgen",
                "windgen service")) {
            System.out.println("Configure service failed");
            ret = false;

        }
        if (!CsipSciInstance.configureService(this.endPoint + "/csip-cligen",
               "cligen service")) {
            System.out.println("Configure service failed");
            ret = false;
        }
        if ( !CsipSciInstance.configureService(this.endPoint + "/csip-weps",
               "weps service")) {
            System.out.println("Configure service failed");
            ret = false;
        }

        return ret;
    }



}
