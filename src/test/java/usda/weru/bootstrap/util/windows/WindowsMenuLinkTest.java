package usda.weru.bootstrap.util.windows;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

/** U5: a shell link with an ID list, link info and relative path, written to a stream. */
class WindowsMenuLinkTest {

    @Test
    void linkWritesHeaderIdListLinkInfoAndPath() throws Exception {
        WindowsMenuLink link = new WindowsMenuLink();
        link.addLinkTargetIDListObject();
        WindowsMenuLink.IDListObject idList = link.new IDListObject();
        idList.addItemObject(link.new IDItemObject(new byte[] {1, 2, 3}));
        link.addLinkTargetIDListElement(idList);
        link.addLinkInfoObject();
        link.addLinkInfoVolumeId(link.new VolumeID().addVolumeLabel("C"));
        link.addLinkInfoRelativePath("ab");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        link.dump(new DataOutputStream(bytes));
        String header = "0000004c" + "0002140100000000c000000000000046" + "9b000800" + "20000000"
                + "0".repeat(48) + "00000000" + "00000001" + "00000001" + "0000" + "0000" + "00000000" + "00000000";
        String idListHex = "0007" + "0005010203" + "0000";
        String linkInfo = "0000002d" + "0000001c" + "00000001" + "0000001c" + "0000002c" + "00000000" + "0000002d"
                + "00000011" + "00000003" + "00000000" + "00000010" + "43";
        String relativePath = "0008" + "61006200";
        assertEquals(header + idListHex + linkInfo + relativePath, HexFormat.of().formatHex(bytes.toByteArray()));
    }
}
