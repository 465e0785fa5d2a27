/*
 * Tests ConfigData's layered lookup of user over main over built-in defaults, its access levels,
 * and what save writes. load() writes both config files into the temp folder and loads them into
 * the shared default instance, so each test replaces what an earlier one loaded. The third test
 * builds its own instance through the private constructor so that nothing loaded earlier is
 * present. The third argument of TestSupport.parameter carries access elements.
 */
package usda.weru.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.schlichtherle.truezip.file.TFile;
import testsupport.TestSupport;
import usda.weru.util.ConfigData.AccessLevel;

/** Main and user configs over the defaults, access levels, save, report keys, parsed values. */
class ConfigDataTest {

    @TempDir
    Path tmp;

    private ConfigData load(String main, String user) throws Exception {
        TestSupport.files(tmp, "main.cfg", "<configuration version=\"1.0\">\n" + main + "</configuration>",
                "user.cfg", "<configuration version=\"1.0\">\n" + user + "</configuration>");
        ConfigData config = ConfigData.getDefault();
        config.load(new TFile(tmp.resolve("main.cfg").toFile()), new TFile(tmp.resolve("user.cfg").toFile()));
        return config;
    }

    @Test
    void userOverMainOverDefaultsAndSaveKeepsOnlyExportableChanges() throws Exception {
        // "CD-u1 read" has Read access, "CD-u1 both" is in both files, Rep-U1 is a report key at
        // "0", and "CD-u1 path" holds ${user.home}.
        ConfigData config = load(TestSupport.parameter("CD-u1 read", "main", "<access>Read</access>")
                + TestSupport.parameter("CD-u1 both", "main", "") + TestSupport.parameter("CD-u1 main", "main", "")
                + TestSupport.parameter("Rep-U1", "0", "") + TestSupport.parameter("CD-u1 path", "${user.home}/p", ""),
                TestSupport.parameter("CD-u1 both", "user", ""));
        assertEquals("user", config.getData("CD-u1 both"));
        assertEquals("main", config.getData("CD-u1 main"));
        // CD-measurement is in neither file, so "SI" comes from the built-in defaults.
        assertEquals("SI", config.getData("CD-measurement"));
        assertEquals(System.getProperty("user.home") + "/p", config.getDataParsed("CD-u1 path"));
        // A report key of "0" reads as not visible.
        assertFalse(config.getReportVisibility("Rep-U1"));

        config.setData("CD-u1 read", "changed");
        assertEquals("main", config.getData("CD-u1 read"), "a Read key refuses setData");
        config.setData("CD-u1 new", "new");
        // Setting "CD-u1 both" back to its main value means save must leave it out of user.cfg.
        config.setData("CD-u1 both", "main");
        config.setData("Rep-U1", "1");
        // save writes user.cfg with the new key and the changed report key, but not the Read key,
        // which is not exportable, nor a key equal to the main file.
        config.save();
        String saved = Files.readString(tmp.resolve("user.cfg"));
        assertTrue(saved.contains("CD-u1 new") && saved.contains("Rep-U1"));
        assertFalse(saved.contains("CD-u1 read"), "not exportable");
        assertFalse(saved.contains("CD-u1 both"), "equal to the main file");
    }

    @Test
    void nrcsAndDevAccessElementsApplyAfterTheModeKeys() throws Exception {
        // Trace: with DEV mode alone, <access> gives Read; with NRCS and DEV, <accessNRCSdev>
        // gives Overridden; with NRCS alone, <accessNRCS> gives Hidden. The mode keys are placed
        // ahead of the parameters they govern.
        String levels = "<access>Read</access><accessNRCS>Hidden</accessNRCS><accessNRCSdev>Overridden</accessNRCSdev>";
        ConfigData config = load(TestSupport.parameter("CD-isDEVmode", "1", "") + TestSupport.parameter("CD-u1 dev", "v", levels)
                + TestSupport.parameter("CD-isNRCSmode", "1", "") + TestSupport.parameter("CD-u1 nrcsdev", "v", levels), "");
        assertEquals(AccessLevel.Read, config.getAccessLevel("CD-u1 dev"), "DEV alone reads access");
        assertEquals(AccessLevel.Overridden, config.getAccessLevel("CD-u1 nrcsdev"));
        config = load(TestSupport.parameter("CD-isNRCSmode", "1", "") + TestSupport.parameter("CD-u1 nrcs", "v", levels), "");
        assertEquals(AccessLevel.Hidden, config.getAccessLevel("CD-u1 nrcs"));
    }

    @Test
    void userConfigWithoutAMainFileKeepsEachLayerFlagAndSaves() throws Exception {
        // A process whose first load finds no main file.
        Constructor<ConfigData> fresh = ConfigData.class.getDeclaredConstructor();
        // The private constructor is reached by reflection; the default instance would still carry
        // the main file of an earlier test.
        fresh.setAccessible(true);
        ConfigData config = fresh.newInstance();
        // The main file does not exist; the user file is still loaded and later saved.
        config.load(new TFile(tmp.resolve("missing.cfg").toFile()), new TFile(tmp.resolve("user.cfg").toFile()));
        // The two layer flags get different values, so reading one back shows they don't share a
        // key.
        config.setData(ConfigData.worldBordersLayerEnabled, "1");
        config.setData(ConfigData.cachedSoilLayerEnabled, "0");
        assertEquals("1", config.getData(ConfigData.worldBordersLayerEnabled), "each layer has its own flag");
        config.save();
        // save must write user.cfg even though no main file was found.
        assertTrue(Files.readString(tmp.resolve("user.cfg")).contains(ConfigData.worldBordersLayerEnabled));
    }
}
