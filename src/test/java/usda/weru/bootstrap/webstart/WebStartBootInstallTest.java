/*
 * Tests WebStartBoot's first install, its update decision and its minimum data version check, each
 * against a CsipDataServer over the stubs data folder. Every test gets its launcher from
 * launcher(), which creates the server and points the user WEPS root at the temp home before
 * initInstallBoot. Boot checks look among this JVM's child processes for a command line that names
 * a jnlp, and stop() ends those children after each test so they cannot match in the next one.
 */
package usda.weru.bootstrap.webstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.CsipDataServer;
import testsupport.TestSupport;
import testsupport.TestSupport.DialogAnswerer;
import usda.weru.util.About;
import usda.weru.util.ConfigData;

/** First install, update decision and minimum data version, against the server stand-in. */
class WebStartBootInstallTest {

    /**
     * JUnit gives each test a new empty folder, so every test starts with no install under .weps.
     */
    @TempDir
    Path home;
    /**
     * Set only by launcher(); stop() calls it with no null check, so every test must call
     * launcher() first.
     */
    CsipDataServer server;

    @AfterEach
    void stop() {
        server.stop();
        TestSupport.endChildren();
    }

    /** A launcher as main sets it up for the stubs codebase and the stand-in over stubs/data. */
    private WebStartBoot launcher() throws Exception {
        // The server is created before the launcher so that its base URL can be passed to
        // setDataServerEndpoint below.
        server = TestSupport.server(TestSupport.STUBS.resolve("data"));
        // The user WEPS root must be set before initInstallBoot; the tests expect every install
        // path under home/.weps/ARS_daily.
        TestSupport.userWepsRoot(home);
        WebStartBoot wsb = new WebStartBoot();
        // A file: URI into stubs/codebase; the WepsBoot/1.0 local jnlp checked after install is
        // expected to come from this codebase.
        wsb.setCodeBase(TestSupport.STUBS.resolve("codebase/WebStartBoot/1.0").toUri().toString());
        wsb.setDataServerEndpoint(server.getBase());
        // Codebase and endpoint are set first because initInstallBoot is called with them already
        // in place.
        wsb.initInstallBoot();
        return wsb;
    }

    @Test
    void firstInstallLeavesDataConfigAndLocalJnlp() throws Exception {
        WebStartBoot wsb = launcher();
        // isWepsInstalled is expected false before install and true once installOrUpdateWeps has
        // finished.
        assertFalse(wsb.isWepsInstalled());
        wsb.installOrUpdateWeps(false);

        Path root = home.resolve(".weps/ARS_daily");
        assertTrue(Files.exists(root.resolve("Data/cfg/weps_ws.cfg")));
        assertEquals("CSIP DataHandler: v 1.0.0", Files.readString(root.resolve("dataHandler/dataHandler.csip-weps-data-version.txt")).trim());
        assertTrue(Files.isRegularFile(root.resolve("WepsBoot/1.0/launch-local-local-weps.jnlp")));
        assertTrue(Files.exists(root.resolve("WepsBoot/log/WebStartBoot.log")));
        // The user config lives under About.getUserWeps(), a different folder from root/Data/cfg,
        // and install must write the download speed and the data handler endpoint into it.
        String userConfig = Files.readString(Path.of(About.getUserWeps().getAbsolutePath(), "weps_ws.cfg"));
        assertTrue(userConfig.contains("CD-WS-DownloadSpeedActualAverage"));
        assertTrue(userConfig.contains("CD-SC-dataHandler-endpoint"));
        assertEquals(server.getBase(), wsb.loadConfigData().getData("CD-SC-dataHandler-endpoint"));
        // This path uses the real user.home, not the temp home, so the config's folders are made
        // in the real home folder.
        assertTrue(Files.isDirectory(Path.of(System.getProperty("user.home"), "weps_projects/local/crops")), "the config's folders are made");
        assertTrue(wsb.isWepsInstalled());

        // The running file is written before bootWeps and cleared in finally, so a boot that
        // throws does not leave it behind for later tests.
        About.writeWepsRunningFile();
        try {
            wsb.bootWeps();
        } finally {
            About.clearWepsRunningFile();
        }
        // Both the package launch jnlp and the uninstall jnlp are expected to have been handed to
        // javaws as child processes.
        assertTrue(javawsRuns("WebStartPackage/1.0/launch-local-weps.jnlp"), "WEPS handed to javaws");
        assertTrue(javawsRuns("uninstall-local-weps.jnlp"), "uninstall run cached");
    }

    /**
     * True when any descendant of this JVM has a command line containing jnlp; a process whose
     * command line the system does not report counts as "" and never matches. The match is on a
     * substring, so "launch-local" matches both launch jnlps.
     */
    private static boolean javawsRuns(String jnlp) {
        return ProcessHandle.current().descendants().anyMatch(child -> child.info().commandLine().orElse("").contains(jnlp));
    }

    @Test
    void updateRunsWhenDueOrUndecidable() throws Exception {
        WebStartBoot wsb = launcher();
        wsb.installOrUpdateWeps(false);
        ConfigData config = wsb.loadConfigData();
        // LocalDate.toString gives the ISO year-month-day form, the form the update date is stored
        // and compared in.
        String tenDaysAgo = LocalDate.now().minusDays(10).toString();

        // Trace with the 15-day frequency: 10 days ago is not due and the date stays; 16 days ago
        // is due and the date becomes today; an unparsable date also gives an update.
        config.setData("CD-WS-UpdateLast", tenDaysAgo);
        // Each change is saved before updateWeps is called.
        config.save();
        wsb.updateWeps(false);
        assertEquals(tenDaysAgo, config.getData("CD-WS-UpdateLast"), "15 days not yet passed: no update");

        config.setData("CD-WS-UpdateLast", LocalDate.now().minusDays(16).toString());
        config.save();
        wsb.updateWeps(false);
        assertEquals(LocalDate.now().toString(), config.getData("CD-WS-UpdateLast"), "due: updated");

        config.setData("CD-WS-UpdateLast", "not a date");
        config.save();
        wsb.updateWeps(false);
        assertEquals(LocalDate.now().toString(), config.getData("CD-WS-UpdateLast"), "unparsable date: updated");

        config.setData("CD-WS-UpdateLast", tenDaysAgo);
        config.save();
        // Writing an empty configuration over weps_ws.cfg removes CD-WS-UpdateFreq while the last
        // date is only 10 days back; the frequency is then expected back at 15 and an update runs
        // although 10 days is not due.
        Files.writeString(home.resolve(".weps/ARS_daily/Data/cfg/weps_ws.cfg"), "<configuration version=\"1.0\"/>");
        wsb.updateWeps(false);
        assertEquals("15", wsb.loadConfigData().getData("CD-WS-UpdateFreq"), "missing frequency set to 15");
        assertEquals(LocalDate.now().toString(), config.getData("CD-WS-UpdateLast"), "missing frequency: updated");
    }

    @Test
    void minimumDataVersionRefusesOlderData() throws Exception {
        WebStartBoot wsb = launcher();
        wsb.installOrUpdateWeps(false);

        // Trace: minimum 1.0.1 is above the installed 1.0.0 and is refused, 1.0.0 equals it and
        // passes, and 0.9.9 is below it and passes.
        wsb.setMinDataVer("1.0.1");
        assertFalse(wsb.checkInstalledWepsDataVerCurrent());
        // DialogAnswerer answers "OK" to the dialog that bootWeps shows and records its text; the
        // first message must report that WEPS can't start.
        try (DialogAnswerer answerer = new DialogAnswerer("OK")) {
            wsb.bootWeps();
            assertTrue(answerer.messages.get(0).contains("Unable to start Weps program"));
        }
        // "launch-local" matches both launch jnlps, so neither may have been run.
        assertFalse(javawsRuns("launch-local"), "WEPS not started");
        wsb.setMinDataVer("1.0.0");
        assertTrue(wsb.checkInstalledWepsDataVerCurrent());
        wsb.setMinDataVer("0.9.9");
        assertTrue(wsb.checkInstalledWepsDataVerCurrent());
        // With the version file emptied, the check is expected to fail rather than pass for want
        // of a version to compare.
        Files.writeString(home.resolve(".weps/ARS_daily/dataHandler/dataHandler.csip-weps-data-version.txt"), "");
        assertFalse(wsb.checkInstalledWepsDataVerCurrent(), "an empty version file holds no version");
    }
}
