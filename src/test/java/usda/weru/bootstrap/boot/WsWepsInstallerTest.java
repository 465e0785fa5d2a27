/*
 * Checks WsWepsInstaller in three cases. The first is an NRCS install against a CsipDataServer,
 * followed by a second run at the same version. The second is the failure when no server answers,
 * and the third is how setDataServerEndpoint picks a base. DialogAnswerer presses OK on the error
 * dialog so that the failing install does not block.
 */
package usda.weru.bootstrap.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;

import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.server.CsipDataServer;
import testsupport.TestSupport;
import testsupport.TestSupport.DialogAnswerer;

/** WsWepsInstaller install and its error path, and the data server endpoint choice. */
class WsWepsInstallerTest {

    @TempDir
    Path tmp;

    /**
     * The port is bound and then released on return, which yields a local URL that nothing listens
     * on.
     */
    private static String deadEndpoint() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    @Test
    void installsNrcsDataOnceForAVersion() throws Exception {
        // data-version.txt gives the version the install records; NRCSDailyID holds a shell script
        // and a config file.
        Path data = TestSupport.files(tmp.resolve("data"), "data-version.txt", "2.0.0", "ARSDailyID/revision.txt", "r1",
                "NRCSDailyID/Data/bin/tool.sh", "echo tool", "NRCSDailyID/Data/cfg/nrcs.cfg", "nrcs");
        CsipDataServer server = TestSupport.server(data);
        try {
            WsWepsInstaller installer = new WsWepsInstaller(server.getBase());
            installer.setNRCSMode();
            // NRCS mode with NRCS_daily takes the NRCSDailyID package into root/Data.
            installer.doInstall(tmp.resolve("root/Data").toString(), "NRCS_daily");
            Path root = tmp.resolve("root");
            // The script arrives executable by others; this check needs a POSIX file system.
            assertTrue(Files.getPosixFilePermissions(root.resolve("Data/bin/tool.sh")).contains(PosixFilePermission.OTHERS_EXECUTE));
            // The version record lands in dataHandler beside Data, one level above the folder
            // passed in.
            assertEquals("CSIP DataHandler: v 2.0.0", Files.readString(root.resolve("dataHandler/dataHandler.csip-weps-data-version.txt")).trim());

            // Removing one file shows whether the second run downloads again.
            Files.delete(root.resolve("Data/cfg/nrcs.cfg"));
            // This run takes its own progress bar and text area, and waitForData waits for it
            // before the check.
            installer.doInstallInProcess(new JProgressBar(), new JTextArea(), root.toString(), "Data", "DataBases", "NRCS_daily");
            installer.waitForData();
            assertFalse(Files.exists(root.resolve("Data/cfg/nrcs.cfg")), "same version: nothing downloaded");
        } finally {
            server.stop();
        }
    }

    @Test
    void serverThatDoesNotAnswerEndsInException() throws Exception {
        WsWepsInstaller installer = new WsWepsInstaller(deadEndpoint());
        try (DialogAnswerer answerer = new DialogAnswerer("OK")) {
            Exception failure = assertThrows(Exception.class, () -> installer.doInstall(tmp.resolve("Data").toString(), "ARS_daily"));
            assertTrue(failure.getMessage().contains("Did not connect"));
            // The first dialog message names the failure.
            assertTrue(answerer.messages.get(0).contains("Did not connect to data server"));
        }
    }

    @Test
    void endpointIsTheGivenOneThatAnswersElseTheCodebaseHost() throws Exception {
        CsipDataServer server = TestSupport.server(TestSupport.STUBS.resolve("data"));
        try {
            String dead = deadEndpoint();
            // The first endpoint is kept when it answers.
            assertEquals(server.getBase(), WsWepsInstaller.setDataServerEndpoint(server.getBase(), dead));
            // When the first does not answer, the second (a codebase URL) gives the base, with its
            // path dropped, if that base answers.
            assertEquals(server.getBase(), WsWepsInstaller.setDataServerEndpoint(dead, server.getBase() + "/WebStartBoot/1.0/"));
            // When neither answers, the result is an empty string.
            assertEquals("", WsWepsInstaller.setDataServerEndpoint(dead, dead + "/WebStartBoot/1.0/"));
        } finally {
            server.stop();
        }
    }
}
