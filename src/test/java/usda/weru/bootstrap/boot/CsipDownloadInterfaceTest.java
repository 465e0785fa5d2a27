/*
 * Checks CsipDownloadInterface against a CsipDataServer built fresh for each test over a temporary
 * data folder. serve writes the folder: data-version.txt, and the package folders ARSDailyID,
 * ARSPrerelID and NRCSReleaseID, each with a Data folder, plus two zips under ARSDailyID. Each
 * test points a download at its own destination under tmp and reads the files it leaves there, and
 * stop shuts the server after each test.
 */
package usda.weru.bootstrap.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.CsipDataServer;
import testsupport.TestSupport;

/** Endpoint discovery, package choice, unzip and restored names. */
class CsipDownloadInterfaceTest {

    @TempDir
    Path tmp;
    CsipDataServer server;

    /**
     * Each entry holds its own name as its bytes, so a test can tell from a file's text which
     * entry it came from.
     */
    private static Path zip(Path file, String... entries) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes());
                zip.closeEntry();
            }
        }
        return file;
    }

    @BeforeEach
    void serve() throws Exception {
        // The arguments are pairs of relative path and text; the percent-encoded file name is
        // there to be restored on download.
        Path data = TestSupport.files(tmp.resolve("data"), "data-version.txt", "3.1.4", "ARSDailyID/revision.txt", "r1",
                "ARSDailyID/Data/a%20b%28c%29.txt", "restored", "ARSPrerelID/Data/prerel.txt", "p",
                "NRCSReleaseID/Data/nrcs-release.txt", "n");
        // A nested folder and a percent-encoded name inside the zip show that unpacking restores
        // names within archives too.
        zip(data.resolve("ARSDailyID/tables/tables.zip"), "t1.txt", "sub/t%20two.txt");
        // The daily test checks that this zip is left packed.
        zip(data.resolve("ARSDailyID/crlmod/CRLMOD4_ops.zip"), "op.txt");
        server = TestSupport.server(data);
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private CsipDownloadInterface download(String dest, boolean nrcs, String buildName) throws Exception {
        // Only the service base is given; the versioned endpoint is found from it, as serverUrl
        // shows afterwards.
        CsipDownloadInterface csip = new CsipDownloadInterface(server.getBase() + "/csip-weps-dataHandler",
                tmp.resolve(dest).toString(), "Data", "DataBases");
        if (nrcs) {
            csip.setNRCSMode();
        }
        // A null build name takes the daily package.
        csip.doDownload(null, null, buildName);
        return csip;
    }

    @Test
    void downloadsTheDailyPackageUnzippedWithNamesRestored() throws Exception {
        CsipDownloadInterface csip = download("daily", false, null);
        // Discovery ends at the dataHandler 1.1 path under the given base.
        assertEquals(server.getBase() + "/csip-weps-dataHandler/d/dataHandler/1.1", csip.serverUrl);
        Path dest = tmp.resolve("daily");
        // "a%20b%28c%29.txt" arrives as "a b(c).txt".
        assertEquals("restored", Files.readString(dest.resolve("Data/a b(c).txt")));
        assertEquals("t1.txt", Files.readString(dest.resolve("tables/t1.txt")));
        assertEquals("sub/t%20two.txt", Files.readString(dest.resolve("tables/sub/t two.txt")));
        // The tables zip is unpacked into its own folder and then removed.
        assertFalse(Files.exists(dest.resolve("tables/tables.zip")));
        assertFalse(Files.exists(dest.resolve("crlmod/op.txt")), "CRLMOD4 zips are not unpacked");
        assertTrue(csip.checkLocalDownloadVersion());
    }

    @Test
    void packageChoiceFollowsBuildNameAndMode() throws Exception {
        // ARS_pre_release takes ARSPrerelID; NRCS_release in NRCS mode takes NRCSReleaseID.
        download("prerel", false, "ARS_pre_release");
        assertTrue(Files.exists(tmp.resolve("prerel/Data/prerel.txt")));
        download("nrcs", true, "NRCS_release");
        assertTrue(Files.exists(tmp.resolve("nrcs/Data/nrcs-release.txt")));
        download("other", false, "custom");
        assertTrue(Files.exists(tmp.resolve("other/Data/a b(c).txt")), "an unknown build name takes the daily data");
        // The data folder has no NRCSDailyID, so this download must fail.
        assertThrows(Exception.class, () -> download("none", true, "NRCS_daily"), "no NRCS daily package");
    }

    @Test
    void unzipRefusesEntriesOutsideTheTarget() throws Exception {
        CsipDownloadInterface csip = new CsipDownloadInterface(server.getBase() + "/csip-weps-dataHandler",
                tmp.toString(), "Data", "DataBases");
        // Resolved against the zip's folder evil, "../outside.txt" would land directly in tmp.
        Path evil = zip(tmp.resolve("evil/evil.zip"), "../outside.txt");
        assertThrows(IOException.class, () -> csip.unzip(evil.toFile()));
        // Nothing may be written outside the target, even though unzip has already thrown.
        assertFalse(Files.exists(tmp.resolve("outside.txt")));
    }
}
