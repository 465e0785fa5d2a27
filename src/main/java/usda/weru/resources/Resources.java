package usda.weru.resources;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

/**
 * Loads the images kept beside this class.
 */
public class Resources {

    /**
     * @param name file name in usda/weru/resources
     * @return the image, or null when there is no such resource
     */
    public static Image getImage(String name) {
        // Without a leading slash the name resolves inside this class's package.
        URL url = Resources.class.getResource(name);
        return url != null ? Toolkit.getDefaultToolkit().getImage(url) : null;
    }
}
