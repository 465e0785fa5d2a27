/*
 * Builds a main config in which each of six services has an exe reference key, an exe path, an
 * execOnServer flag and an endpoint, then appends windgen's server settings and file lists, and
 * checks what ServerControlData reads from the loaded default ConfigData. The windgen entries
 * repeat keys set in the loop, and the test expects the later ones to win.
 */
package usda.weru.weps.serverControl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.schlichtherle.truezip.file.TFile;
import testsupport.TestSupport;
import usda.weru.util.ConfigData;

/** Which services run where, their file lists and endpoints, from a config. */
class ServerControlDataTest {

    @TempDir
    Path tmp;

    @Test
    void servicesFilesAndEndpointsComeFromTheConfig() throws Exception {
        StringBuilder main = new StringBuilder("<configuration version=\"1.0\">\n");
        // Each pair is a service's config key base and its exe file name.
        String[][] services = {{"CD-SC-windgen-interpolate", "interp.exe"}, {"CD-SC-windgen-interpolate-prepareData", "prep.exe"},
            {"CD-SC-windgen-interpolate-genData", "gendata.exe"}, {"CD-SC-windgen", "windgen.exe"},
            {"CD-SC-cligen", "cligen.exe"}, {"CD-SC-weps", "weps.exe"}};
        for (String[] service : services) {
            // The exe reference names a second key that holds bin/<exe>, so a lookup by exe goes
            // through two keys.
            main.append(TestSupport.parameter(service[0] + "-exeFileRef", "CD-u2 " + service[1], ""))
                .append(TestSupport.parameter("CD-u2 " + service[1], "bin/" + service[1], ""))
                .append(TestSupport.parameter(service[0] + "-execOnServer", "0", ""))
                .append(TestSupport.parameter(service[0] + "-endpoint", "http://remote.example" + service[0], ""));
        }
        // windgen's execOnServer and endpoint are given again after the loop's, set to run on the
        // local server.
        main.append(TestSupport.parameter("CD-SC-windgen-execOnServer", "1", ""))
            .append(TestSupport.parameter("CD-SC-windgen-endpoint", "http://localhost:8083/csip-windgen", ""))
            .append(TestSupport.parameter("CD-SC-windgen-inFiles", "a.win, b.win;c.win", ""))
            .append(TestSupport.parameter("CD-SC-windgen-ifInterp-inFiles", "i1.win", ""))
            .append(TestSupport.parameter("CD-SC-windgen-outFiles", "out.txt", ""))
            .append(TestSupport.parameter("CD-SC-cloudProgressLen", "42", "")).append("</configuration>");
        TestSupport.files(tmp, "main.cfg", main.toString());
        ConfigData config = ConfigData.getDefault();
        config.load(new TFile(tmp.resolve("main.cfg").toFile()), new TFile(tmp.resolve("user.cfg").toFile()));

        ServerControlData control = new ServerControlData();
        // The base is found from the file name alone, from a quoted full path.
        assertEquals("CD-SC-windgen", control.findCdBaseFromExe("\"C:/models/windgen.exe\""));
        assertTrue(control.chkExecOnServerSet("windgen.exe"));
        assertFalse(control.chkExecOnServerSet("cligen.exe"));
        // Science services such as cligen stay local at "0", so one local is set; no data service
        // appears in the config, so the data check is false.
        assertTrue(ServerControlData.anyCsipSciExecLocalSet(config));
        assertFalse(ServerControlData.anyCsipDataExecLocalSet(config));
        assertEquals("http://localhost:8083/csip-windgen", control.getEndpoint("windgen.exe"));
        assertArrayEquals(new String[] {"a.win", "b.win", "c.win"}, control.getInputFiles("windgen.exe"));
        assertArrayEquals(new String[] {"out.txt"}, control.getOutputFiles("windgen.exe"));
        assertEquals(42, control.getProgressLen());

        // Interpolate mode switches the input list to the ifInterp-inFiles one; with no
        // interpolate output list, outputs stay the plain list.
        control.setInterpolateMode();
        assertArrayEquals(new String[] {"i1.win"}, control.getInputFiles("windgen.exe"));
        assertArrayEquals(new String[] {"out.txt"}, control.getOutputFiles("windgen.exe"), "no interpolate list: the plain one");
    }
}
