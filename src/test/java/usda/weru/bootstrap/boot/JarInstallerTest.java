/*
 * Checks JarInstaller's two constructors against a small HttpServer serving a temporary site
 * folder, then the boot window text the installs leave. The first installer gets only a codebase
 * and lib folder and fetches jars it names itself; the second also gets a list file and fetches
 * only the jars listed there.
 */
package usda.weru.bootstrap.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import testsupport.TestSupport;

/** Download of the listed jars, and the boot window that reports it. */
class JarInstallerTest {

    @TempDir
    Path tmp;

    @Test
    void bothConstructorsDownloadTheListedJars() throws Exception {
        // weps-commons.jar and extra.jar sit under lib, and weps.gui-webstart.jar sits at the site
        // root.
        Path site = TestSupport.files(tmp.resolve("site"), "lib/weps-commons.jar", "commons", "lib/extra.jar", "extra",
                "weps.gui-webstart.jar", "gui");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The request path, minus its leading slash, names the file under site.
            Path file = site.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // A missing or empty file is answered with 404 and length -1, which means no body.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String codebase = "http://localhost:" + server.getAddress().getPort() + "/";
            // Without a list, weps-commons.jar goes into lib and weps.gui-webstart.jar into Data,
            // the folder above it.
            new JarInstaller(codebase, tmp.resolve("builtin/Data/lib").toString()).install();
            assertEquals("commons", Files.readString(tmp.resolve("builtin/Data/lib/weps-commons.jar")));
            assertEquals("gui", Files.readString(tmp.resolve("builtin/Data/weps.gui-webstart.jar")), "one level up");

            // The list holds three jar lines and a blank one. The final window line checked below
            // reads (3/3), so the blank line is not counted, while the missing jar is.
            Path list = TestSupport.files(tmp, "jars.txt", "lib/extra.jar\nlib/missing.jar\n\nweps.gui-webstart.jar\n").resolve("jars.txt");
            new JarInstaller(codebase, list.toString(), tmp.resolve("listed/Data/lib").toString()).install();
            assertEquals("extra", Files.readString(tmp.resolve("listed/Data/lib/extra.jar")));
            assertTrue(Files.exists(tmp.resolve("listed/Data/weps.gui-webstart.jar")));
            assertFalse(Files.exists(tmp.resolve("listed/Data/lib/missing.jar")), "a missing jar is skipped");
            assertFalse(Files.exists(tmp.resolve("listed/Data/lib/weps-commons.jar")), "only the listed jars");
            // Boot keeps a single window, made on first use and shared by both installs, so only
            // its last line shows the second install's count.
            assertTrue(Boot.getBootDialog().getTextArea().getText().endsWith("Installing Libraries: (3/3)\n"));
        } finally {
            server.stop(0);
        }
    }
}
