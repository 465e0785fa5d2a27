/*
 * Tests About's report text, its fallback when build.properties is absent, its location rules and
 * its data version lookup. The report test loads ConfigData's default instance from a temp main
 * config, from which About reads the operations folder. The location test changes About's static
 * build name and user root and restores them in finally, since later tests in the same JVM share
 * them.
 */
package usda.weru.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.schlichtherle.truezip.file.TFile;
import testsupport.TestSupport;

/** The about report, the user and WEPS locations, and the data version. */
class AboutTest {

    @TempDir
    Path tmp;

    @Test
    void aboutReportShowsBuildAndConfiguredFolders() throws Exception {
        // The operations folder holds ${user.home} so that the report can show it both unparsed
        // and parsed.
        TestSupport.files(tmp, "main.cfg", "<configuration version=\"1.0\">\n"
                + TestSupport.parameter("CD-system_oper_folder", "${user.home}/operations", "") + "</configuration>");
        // The user config does not exist; only the main config supplies values.
        ConfigData.getDefault().load(new TFile(tmp.resolve("main.cfg").toFile()), new TFile(tmp.resolve("user.cfg").toFile()));

        String about = About.getAbout(new Application(), true);
        assertTrue(about.contains("Product Version: WEPS 2.3.4\n"));
        // Build Date is expected empty between its label and the newline.
        assertTrue(about.contains("Build: 12\nBuild Date: \nBuild Revision: 77\n"), about);
        assertTrue(about.contains("WEPS System Operations Folder (unparsed): ${user.home}/operations\n"));
        assertTrue(about.contains("WEPS System Operations Folder (parsed): " + System.getProperty("user.home") + "/operations\n"));
        assertTrue(about.contains("Default (Master) Config: " + tmp.resolve("main.cfg")));
    }

    @Test
    void missingBuildPropertiesGiveTheDefaults() throws Exception {
        // The test class path is rebuilt as URLs so that a second loader can load the same
        // classes.
        String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[path.length];
        for (int i = 0; i < path.length; i++) {
            urls[i] = Paths.get(path[i]).toUri().toURL();
        }
        // A development run: the same classes, with no build.properties to be found.
        try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader()) {
            @Override
            public URL getResource(String name) {
                // Only build.properties is hidden; every other resource still resolves as on the
                // normal class path.
                return name.equals("build.properties") ? null : super.getResource(name);
            }
        }) {
            // The About from this loader is a different class from the compiled one, so getVersion
            // is called by reflection; with no build.properties the expected version is "0.0.0".
            assertEquals("0.0.0", loader.loadClass(About.class.getName()).getMethod("getVersion").invoke(null));
        }
    }

    @Test
    void locationsFollowBuildNameAndSettings() throws Exception {
        try {
            About.setWsBuildName("NRCS_release");
            // A null user root makes About derive it again from the build name.
            About.setUserWepsRoot(null);
            // Trace: root is user.home/.weps/NRCS_release, and the user WEPS folder is that root
            // plus dev_2.3.4.
            assertEquals(System.getProperty("user.home") + "/.weps/NRCS_release", About.getUserWepsRoot().getAbsolutePath());
            assertEquals(About.getUserWepsRoot().getAbsolutePath() + "/dev_2.3.4", About.getUserWeps().getAbsolutePath());
        } finally {
            About.setWsBuildName("ARS_daily");
            About.setUserWepsRoot(null);
        }
        // A databases folder that doesn't exist is expected to fall back to the working directory;
        // null resets it for later tests.
        About.setDatabases(tmp.resolve("missing").toString());
        assertEquals(Paths.get("").toAbsolutePath().toString(), About.getWepsDatabases().getAbsolutePath(), "falls back to here");
        About.setDatabases(null);
    }

    @Test
    void dataVersionSitsBesideTheWorkingDir() throws Exception {
        // The data version file is looked up at ../dataHandler relative to the working directory;
        // it is deleted first so that the not-found case runs.
        Path versionFile = Paths.get("../dataHandler/dataHandler.csip-weps-data-version.txt").toAbsolutePath();
        Files.deleteIfExists(versionFile);
        assertTrue(About.getWepsDataVersion().startsWith("Error: File not found"));
        TestSupport.files(versionFile.getParent(), versionFile.getFileName().toString(), "CSIP DataHandler: v 1.2.3\n");
        // The trailing newline is expected to be trimmed.
        assertEquals("CSIP DataHandler: v 1.2.3", About.getWepsDataVersion());
    }
}
