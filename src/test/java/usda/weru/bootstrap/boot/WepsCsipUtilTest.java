/*
 * Checks WepsCsipUtil's ping, connection check and configureService. It runs them against a
 * CsipDataServer over the stubs data folder, and against a socket that never answers. As the
 * asserts use it, ping gives -1 on failure and a value of zero or more on success.
 */
package usda.weru.bootstrap.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;

import stubs.server.CsipDataServer;
import testsupport.TestSupport;
import usda.weru.util.About;

/** Ping, connection check and service configuration against the stand-in. */
class WepsCsipUtilTest {

    @Test
    void configureServicePostsTheServiceFolders() throws Exception {
        CsipDataServer server = TestSupport.server(TestSupport.STUBS.resolve("data"));
        try {
            String service = server.getBase() + "/csip-weps-dataHandler";
            // Ping with a 500 ms limit.
            assertTrue(WepsCsipUtil.ping(service, 500) >= 0);
            assertTrue(WepsCsipUtil.configureService(service + "/d/dataHandler/1.1"));
            // Posting an empty JSON object to c/conf reads back the configuration the server now
            // holds.
            JSONObject held = new WepsCsipClient().doPOSTJson(service + "/c/conf", new JSONObject());
            // The configured folder is .weps/.csipTmp under the user home, with work as its work
            // subfolder.
            String dir = About.getUserHome() + "/.weps/.csipTmp";
            assertEquals(dir, held.getString("csip.dir"));
            assertEquals(dir + "/work", held.getString("csip.work.dir"));
        } finally {
            server.stop();
        }
        // Once the server is stopped, the same base fails both the ping and the 1000 ms connect
        // check.
        assertEquals(-1, WepsCsipUtil.ping(server.getBase(), 500));
        assertFalse(WepsCsipUtil.clientCheckConnect(server.getBase(), 1000));
    }

    @Test
    void slowFailingPingsUseUpTheCheckTime() throws Exception {
        // Takes connections and never answers, so each ping waits out its 500 ms and a little more.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String url = "http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/csip-weps";
            // Each ping runs past its limit here. The 5 s bound shows that the 1000 ms check time
            // still caps how long the repeated pings go on.
            assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> WepsCsipUtil.clientCheckConnect(url, 1000)));
        }
    }
}
