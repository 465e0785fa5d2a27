/*
 * Tests CsipDataInstance and CsipSciInstance: both services are started through javaws from jnlps
 * written into a temp site, configured and stopped, and combined configuration must fail when the
 * science service does not answer. The second test answers from a JDK HttpServer on a free port,
 * so it runs no javaws.
 */
package weps.ws.JettyWebstart.CsipInstance;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import testsupport.TestSupport;
import usda.weru.bootstrap.boot.WepsCsipUtil;

/** Start and stop through the real javaws, and service configuration. */
class CsipInstanceTest {

    @TempDir
    Path tmp;

    @AfterEach
    void end() {
        TestSupport.endChildren();
    }

    @Test
    void servicesRunThroughJavawsUntilStopped() throws Exception {
        Path site = tmp.resolve("site");
        Path data = TestSupport.STUBS.resolve("data");
        // The data service is set to port 8085 and the combined science service to 8083, both over
        // the stubs data folder.
        TestSupport.standInJnlp(site.resolve("dataHandler/launch-dataHandler.jnlp"), 8085, data);
        TestSupport.standInJnlp(site.resolve("csip-combined/launch-csip-combined.jnlp"), 8083, data);
        String base = tmp.resolve("user").toString();
        CsipDataInstance dataInstance = new CsipDataInstance(site.toString(), base);
        CsipSciInstance sciInstance = new CsipSciInstance(site.toString(), base);
        // The constructor is expected to make the download folder under the given base.
        assertTrue(Files.isDirectory(Path.of(dataInstance.getDownloadDirName())), "the data folder it was given is made");

        dataInstance.startService();
        sciInstance.startService();
        assertTrue(dataInstance.configureService());
        assertTrue(sciInstance.configureCombinedServices());
        // The log under base/.jetty-runner shows that the data jnlp started a server on 8085.
        assertTrue(Files.readString(Path.of(base, ".jetty-runner/launch-dataHandler.jnlp-log.txt"))
                .contains("stand-in on http://localhost:8085"));

        dataInstance.stopService();
        sciInstance.stopService();
        // Both services must stop answering within the wait after stopService.
        assertTrue(TestSupport.waitFor(20, () -> WepsCsipUtil.ping("http://localhost:8085/csip-weps-dataHandler", 500) < 0
                && WepsCsipUtil.ping("http://localhost:8083/csip-weps", 500) < 0));
    }

    @Test
    void combinedConfigurationFailsWhenOneServiceIsMissing() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths at or under /csip-weps answer 404 and all others 200 with "{}", so only the
            // combined science service looks absent.
            boolean missing = path.startsWith("/csip-weps/") || path.equals("/csip-weps");
            byte[] reply = "{}".getBytes();
            // For HEAD a length of -1 sends no body, and the body write is skipped.
            exchange.sendResponseHeaders(missing ? 404 : 200, exchange.getRequestMethod().equals("HEAD") ? -1 : reply.length);
            if (!exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseBody().write(reply);
            }
            exchange.close();
        });
        server.start();
        try {
            // This constructor takes the server URL as its second argument, so no process is
            // started.
            CsipSciInstance sci = new CsipSciInstance(tmp.toString(), "http://localhost:" + server.getAddress().getPort(), tmp.toString());
            assertFalse(sci.configureCombinedServices());
        } finally {
            server.stop(0);
        }
    }
}
