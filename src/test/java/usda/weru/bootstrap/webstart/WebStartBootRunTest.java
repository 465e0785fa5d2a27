/*
 * Tests the launcher paths that start processes of their own: install and update from a data
 * server that the launcher starts from a jnlp on its codebase site, uninstall with confirmations,
 * and launcher runs in a separate JVM that clear the javaws cache or exit at once. launcher() sets
 * only the codebase, so each test sets the endpoint or the local site itself. endChildren after
 * each test ends processes still running.
 */
package usda.weru.bootstrap.webstart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.CsipDataServer;
import testsupport.TestSupport;
import testsupport.TestSupport.DialogAnswerer;
import usda.weru.bootstrap.boot.WepsCsipUtil;
import usda.weru.util.About;

/** The local install server, uninstall, clearing the javaws cache, and runs that exit at once. */
class WebStartBootRunTest {

    @TempDir
    Path tmp;

    @AfterEach
    void end() {
        TestSupport.endChildren();
    }

    /**
     * Only the codebase is set before initInstallBoot; callers that need a data server set its
     * endpoint afterwards.
     */
    private WebStartBoot launcher(String codebase) {
        WebStartBoot wsb = new WebStartBoot();
        wsb.setCodeBase(codebase);
        wsb.initInstallBoot();
        return wsb;
    }

    @Test
    void installsAndUpdatesFromTheLocalInstallServer() throws Exception {
        Path site = tmp.resolve("site");
        // The codebase is copied to a temp site so that the dataHandler jnlp can be written there
        // without changing stubs/codebase.
        FileUtils.copyDirectory(TestSupport.STUBS.resolve("codebase").toFile(), site.toFile());
        // standInJnlp writes the site's dataHandler jnlp for port 8085 over the stubs data folder;
        // with true the launcher is expected to start the data server from this jnlp.
        TestSupport.standInJnlp(site.resolve("WebStartPackage/dataHandler/launch-dataHandler.jnlp"), 8085, TestSupport.STUBS.resolve("data"));
        Path root = TestSupport.userWepsRoot(tmp.resolve("home"));
        // The server's output is logged under root/.jetty-runner in a file named after the jnlp;
        // the update check counts server starts in it.
        Path serverLog = root.resolve(".jetty-runner/launch-dataHandler.jnlp-log.txt");
        String codebase = site.resolve("WebStartBoot/1.0").toUri().toString();

        launcher(codebase).installOrUpdateWeps(true);
        assertTrue(Files.exists(root.resolve("Data/cfg/weps_ws.cfg")));
        assertTrue(Files.exists(root.resolve("WepsBoot/1.0/launch-local-local-weps.jnlp")));
        // After install the launcher must have stopped the server again; waitFor polls until ping
        // on the service gives a negative value.
        assertTrue(TestSupport.waitFor(20, () -> WepsCsipUtil.ping("http://localhost:8085/csip-weps-dataHandler", 500) < 0), "stopped");

        WebStartBoot update = launcher(codebase);
        // A minimum data version of 9.0.0, above the installed data, makes this run install again,
        // which must start the server a second time.
        update.setMinDataVer("9.0.0");
        update.installOrUpdateWeps(true);
        String log = Files.readString(serverLog);
        // Two starts give three pieces, hence the minus one; in the server's startup line the port
        // is followed by " serving ...", so no match is at the log's very end, where split would
        // drop the trailing empty piece and undercount.
        assertEquals(2, log.split("stand-in on http://localhost:8085").length - 1, "started again for the update");
        assertTrue(TestSupport.waitFor(20, () -> WepsCsipUtil.ping("http://localhost:8085/csip-weps-dataHandler", 500) < 0), "stopped");

        // A codebase under a folder that doesn't exist gives no server jnlp, so install and update
        // are both expected to return false rather than throw.
        WebStartBoot noJnlp = launcher(tmp.resolve("none/WebStartBoot/1.0").toUri().toString());
        assertFalse(noJnlp.installWepsData(true), "no server jnlp on disk: nothing to install from");
        noJnlp.setMinDataVer("9.0.0");
        assertFalse(noJnlp.updateWeps(true), "nor to update from");
    }

    @Test
    void uninstallRemovesWhatIsConfirmed() throws Exception {
        // user.home is pointed at tmp so that weps_projects is made, and then removed, under tmp;
        // the finally puts the old value back for later tests.
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", tmp.toString());
        CsipDataServer server = TestSupport.server(TestSupport.STUBS.resolve("data"));
        // "Yes" answers every confirmation; uninstall is expected to ask four times, first whether
        // to uninstall itself.
        try (DialogAnswerer answerer = new DialogAnswerer("Yes")) {
            Path root = TestSupport.userWepsRoot(tmp);
            String codebase = TestSupport.STUBS.resolve("codebase/WebStartBoot/1.0").toUri().toString();
            WebStartBoot wsb = launcher(codebase);
            wsb.setDataServerEndpoint(server.getBase());
            wsb.installOrUpdateWeps(false);
            // DataBases/db is made by hand so that its removal can be checked.
            Files.createDirectories(root.resolve("DataBases/db"));
            assertTrue(Files.isDirectory(tmp.resolve("weps_projects")));

            wsb.uninstallWeps(true, false);
            assertEquals(4, answerer.messages.size());
            assertTrue(answerer.messages.get(0).contains("uninstall itself"));
            assertFalse(Files.exists(root.resolve("Data")));
            assertFalse(Files.exists(root.resolve("dataHandler")), "data version goes with the program data");
            assertFalse(Files.exists(root.resolve("DataBases/db")));
            assertFalse(About.getUserWeps().exists());
            assertFalse(Files.exists(root.resolve("WepsBoot")));
            assertFalse(Files.exists(tmp.resolve("weps_projects")));

            // A fresh launcher must install again after uninstall, so uninstall leaves nothing
            // that blocks a new install.
            WebStartBoot again = launcher(codebase);
            again.setDataServerEndpoint(server.getBase());
            again.installOrUpdateWeps(false);
            assertTrue(Files.exists(root.resolve("Data/cfg/weps_ws.cfg")), "installed again");
        } finally {
            server.stop();
            System.setProperty("user.home", userHome);
        }
    }

    @Test
    void clearJavaCacheRunsJavawsAndExits() throws Exception {
        // XDG_CACHE_HOME must be set for this test, since Paths.get throws on a null first
        // argument; the marker file sits in the icedtea-web cache that javaws clears.
        Path marker = TestSupport.files(Paths.get(System.getenv("XDG_CACHE_HOME"), "icedtea-web/cache"), "marker", "cached");
        // The launcher runs in its own process with -wsClearJavaCache and must exit with status 0.
        int status = TestSupport.runLauncher(tmp, tmp.resolve("out.txt"), List.of(), "-wsClearJavaCache");
        assertEquals(0, status);
        // The launcher's output is the failure message, so a failed run shows what it printed.
        assertFalse(Files.exists(marker.resolve("marker")), Files.readString(tmp.resolve("out.txt")));
    }

    @Test
    void cacheOnlyAndTestRunsExitAtOnce() throws Exception {
        // With cacheOnly set, the launcher must exit 0 at once; the data URL, port 1 on localhost,
        // is never needed for that.
        assertEquals(0, TestSupport.runLauncher(tmp, tmp.resolve("out.txt"), List.of("-Djnlp.WebStartBoot.cacheOnly=true"),
                "-wsDataUrl", "http://localhost:1"));
        // -MEHTEST makes -wsUninstall exit 0 with no work, and no WepsBoot folder may appear under
        // tmp.
        assertEquals(0, TestSupport.runLauncher(tmp, tmp.resolve("out.txt"), List.of(), "-MEHTEST", "-wsUninstall"));
        assertFalse(Files.exists(tmp.resolve(".weps/ARS_daily/WepsBoot")), "no install or uninstall work");
    }
}
