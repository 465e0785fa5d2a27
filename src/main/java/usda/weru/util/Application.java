package usda.weru.util;

/**
 * The application that this launcher installs and starts, as the about report names it.
 */
public class Application {

    /**
     * The name is fixed text, and no configuration key or file changes it.
     */
    public String getName() {
        return "WEPS";
    }
}
