/*
 * Builds the bytes of a Windows shortcut (.lnk) file in memory from nested serializable parts and
 * writes them through a DataOutputStream. A caller may add an ID list, link info with a volume ID,
 * a relative path and a working directory, and each add for an element must come after the call
 * that creates its container object. writeObject then emits the fixed header followed by the
 * non-null parts in a fixed order. Every number is byte-reversed because DataOutputStream writes
 * big-endian. A private nested class reads a shortcut byte array back to tell a directory from a
 * file and rebuild the target path.
 */
package usda.weru.bootstrap.util.windows;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * WindowsMenuLink is a serializing object class for Menu link files (.lnk).
 */
public class WindowsMenuLink implements WepsSerialize {

    /**
     * The fixed header, always written first and created with default values when the link is
     * constructed.
     */
    LinkDataObject dataObj = new LinkDataObject();
    /**
     * The optional parts stay null until their add method runs, and writeObject skips any that are
     * null.
     */
    LinkTargetIDListObject idListObj = null;
    LinkInfo infoObj = null;
    StringData relativePath = null;
    StringData workingDir;
    /**
     * Starts as the same object as dataObj, so the time and size setters below change the header
     * that writeObject writes.
     */
    LinkDataObject linkData = dataObj;

    protected WindowsMenuLink() {
    }

    public void addLinkTargetIDListObject() {
        idListObj = new LinkTargetIDListObject();
    }

    /**
     * Requires addLinkTargetIDListObject first; otherwise idListObj is null and this throws
     * NullPointerException.
     */
    public void addLinkTargetIDListElement(IDListObject element) {
        idListObj.addIDListObject(element);
    }

    public void addLinkInfoObject() {
        infoObj = new LinkInfo();
    }

    /**
     * Requires addLinkInfoObject first for the same reason; the volume ID is serialized right
     * away, so later changes to volId are not seen.
     */
    public void addLinkInfoVolumeId(VolumeID volId) {
        infoObj.addVolumeID(volId);
    }

    public void addLinkInfoRelativePath(String path) {
        relativePath = new StringData(path);
    }

    public void addLinkInfoWorkingDir(String path) {
        workingDir = new StringData(path);
    }

    /**
     * The order is header, ID list, link info, relative path, working directory, with no marker or
     * gap left for a part that is skipped.
     */
    @Override
    public void writeObject(DataOutputStream out) throws IOException {

        dataObj.writeObject(out);

        if (idListObj != null) {
            idListObj.writeObject(out);
        }
        if (infoObj != null) {
            infoObj.writeObject(out);
        }
        if (relativePath != null) {
            relativePath.writeObject(out);
        }
        if (workingDir != null) {
            workingDir.writeObject(out);
        }
    }

    /**
     * Link Data Object.
     *
     */
    protected class LinkDataObject implements WepsSerialize {

        /**
         * Written as the first four bytes. The header fields written in total add up to exactly
         * this many bytes: 4 + 16 + 4 + 4 + 3×8 + 3×4 + 2×2 + 2×4 = 76 = 0x4C. isMagicPresent
         * checks for this same value at offset 0.
         */
        int hdrSize = 0x4C;
        /**
         * Written verbatim; it must stay 16 bytes long for the header total to hold.
         */
        byte[] id;
        /**
         * Both four-byte arrays are written unreversed, so byte 0 lands first, at offset 0x14 for
         * the flags and 0x18 for the attributes; parseLink reads exactly those two offsets.
         */
        byte[] linkFlags;
        byte[] fileAttributes;
        /**
         * Written as little-endian longs; the outer setters store zero.
         */
        long creationTime;
        long accessTime;
        long writeTime;
        int fileSize;
        int iconIndex; //0..n
        int showCommand;
        short hotKey;
        short reserved1;
        int reserved2;
        int reserved3;

        @Override
        public void writeObject(DataOutputStream out) throws IOException {
            // reverseBytes turns DataOutputStream's big-endian output into little-endian, so 0x4C
            // goes out as 4C 00 00 00.
            out.writeInt(Integer.reverseBytes(hdrSize));
            out.write(id);
            out.write(linkFlags);
            out.write(fileAttributes);
            out.writeLong(Long.reverseBytes(creationTime));
            out.writeLong(Long.reverseBytes(accessTime));
            out.writeLong(Long.reverseBytes(writeTime));
            out.writeInt(Integer.reverseBytes(fileSize));
            out.writeInt(Integer.reverseBytes(iconIndex));
            out.writeInt(Integer.reverseBytes(showCommand));
            out.writeShort(Short.reverseBytes(hotKey));
            out.writeShort(Short.reverseBytes(reserved1));
            out.writeInt(Integer.reverseBytes(reserved2));
            out.writeInt(Integer.reverseBytes(reserved3));
        }

        protected LinkDataObject() {
            id = new byte[]{
                (byte) 0x01,
                (byte) 0x14,
                (byte) 0x02,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0xC0,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x46
            };
            // The flags are filled by a setter so that setLinkFlagsWebStart can later overwrite
            // the same four bytes.
            linkFlags = new byte[4];
            setLinkFlagsWindowsGenerated();
            fileAttributes = new byte[4];
            setFileAttributes();
            setCreationTime(0L);
            setAccessTime(0L);
            setWriteTime(0L);
            setFileSize(0);
            iconIndex = 1;
            showCommand = 1;
            hotKey = 0;
            reserved1 = 0;
            reserved2 = 0;
            reserved3 = 0;
        }

        public void setLinkFlagsWindowsGenerated() {
            linkFlags[0] = (byte) 0x9B;
            linkFlags[1] = (byte) 0x00;
            linkFlags[2] = (byte) 0x08;
            linkFlags[3] = (byte) 0x00;
        }

        /**
         * Overwrites all four bytes set by the constructor; it must run before writeObject to take
         * effect.
         */
        public void setLinkFlagsWebStart() {
            linkFlags[0] = (byte) 0xEF;
            linkFlags[1] = (byte) 0x40;
            linkFlags[2] = (byte) 0x00;
            linkFlags[3] = (byte) 0x00;
        }

        public void setFileAttributes() {

            fileAttributes[0] = (byte) 0x20;
            fileAttributes[1] = (byte) 0x00;
            fileAttributes[2] = (byte) 0x00;
            fileAttributes[3] = (byte) 0x00;

            /* bit mask for file attributes
            FileAttrArchive = 0x00000020,
            FileAttrCompressed = 0x00000800,
            FileAttrDirectory = 0x00000010,
            FileAttrEncrypted = 0x00004000,
            FileAttrHidden = 0x00000002,
            FileAttrNormal = 0x00000080,
            FileAttrOffline = 0x00001000,
            FileAttrReadonly = 0x00000001,
            FileAttrReparse_point = 0x00000400,
            FileAttrSparse_file = 0x00000200,
            FileAttrSystem = 0x00000004,
            FileAttrTemporary = 0x00000100,*/
        }

        /**
         * Takes a boxed Long, so a null argument fails when it is unboxed.
         */
        public void setCreationTime(Long time) {
            creationTime = time;
        }

        public void setAccessTime(Long time) {
            accessTime = time;
        }

        public void setWriteTime(Long time) {
            writeTime = time;
        }

        public void setFileSize(int size) {
            fileSize = size;
        }
    }

    /**
     * LinkTargetIdList Object.
     *
     */
    protected class LinkTargetIDListObject implements WepsSerialize {

        /**
         * The byte count written ahead of the lists is 2 plus getSize of every list, recomputed on
         * each add. It stays 0 if nothing is added, and then only the two size bytes are written.
         */
        short iDListSize;

        @Override
        public void writeObject(DataOutputStream out) throws IOException {
            out.writeShort(Short.reverseBytes(iDListSize));
            if (idList != null) {
                for (IDListObject obj : idList) {
                    obj.writeObject(out);
                }
            }
        }

        IDListObject[] idList = null;

        /**
         * Copies the array into a list, appends, and copies back. toArray gets an array one
         * element too short, so each add allocates a fresh array. Sizes are taken at the time of
         * the add, so items added to an IDListObject afterwards are not counted until another add.
         * Example: one list whose single item holds 10 data bytes gives an item size of 12, a list
         * size of 12, and iDListSize 2 + 12 = 14.
         */
        protected LinkTargetIDListObject addIDListObject(IDListObject obj) {
            ArrayList<IDListObject> list = new ArrayList<>();
            if (idList != null) {
                for (IDListObject existingObj : idList) {
                    list.add(existingObj);
                }
            } else {
                idList = new IDListObject[0];
            }
            list.add(obj);
            idList = list.toArray(idList);
            //recalc size;
            iDListSize = 2;
            for (IDListObject existingObj : idList) {
                iDListSize += existingObj.getSize();
            }
            return this;
        }
    }

    protected class IDListObject implements WepsSerialize {

        @Override
        public void writeObject(DataOutputStream out) throws IOException {
            if (itemList != null) {
                for (IDItemObject obj : itemList) {
                    obj.writeObject(out);
                }
            }
            // A two-byte zero terminator follows the items, even when the list is empty.
            out.writeShort(Short.reverseBytes(terminalID));
        }
        IDItemObject[] itemList = null;
        short terminalID = 0;

        /**
         * Grows the array the same way as addIDListObject and returns this so calls can chain.
         */
        protected IDListObject addItemObject(IDItemObject obj) {
            ArrayList<IDItemObject> list = new ArrayList<>();
            if (itemList != null) {
                for (IDItemObject existingObj : itemList) {
                    list.add(existingObj);
                }
            } else {
                itemList = new IDItemObject[0];
            }
            list.add(obj);
            itemList = list.toArray(itemList);
            return this;
        }

        /**
         * Sums the stored item sizes; returns 0 when no item was added.
         */
        protected int getSize() {
            int size = 0;
            if (itemList != null) {
                for (IDItemObject existingObj : itemList) {
                    size += existingObj.iDListSize;
                }
                return size;
            }
            return size;
        }
    }

    protected class IDItemObject implements WepsSerialize {

        short iDListSize;
        byte[] data;

        @Override
        public void writeObject(DataOutputStream out) throws IOException {
            out.writeShort(Short.reverseBytes(iDListSize));
            out.write(data);
        }

        protected IDItemObject(byte[] newData) {
            // The stored size counts the two size bytes plus the data, so 10 bytes give 12. From
            // 32765 data bytes up, the sum reaches Short.MAX_VALUE and is capped there, so the
            // cast cannot wrap to a negative short.
            if (newData.length + 2 < Short.MAX_VALUE) {
                iDListSize = (short) (newData.length + 2);
            } else {
                iDListSize = Short.MAX_VALUE;
            }
            data = newData;
        }
    }

    /**
     * LinkInfo Object.
     *
     */
    protected class LinkInfo implements WepsSerialize {

        //The total size, in bytes, of the LinkInfo structure.
        // All offsets specified in the LinkInfo structure are
        // smaller than this value.
        int lnkInfoSize;
        //The total size, in bytes, of the LinkInfo header,
        // including this field.
        int linkInfoHeaderSize = 0x1C;

        //VolumeIDAndLocalBasePath
        //CommonNetworkRelativeLinkAndPathSuffix
        int linkInfoFlags; 
        //The location, in bytes, of the LinkInfo VolumeID field.
        // If the VolumeIDAndLocalBasePath flag is set, this value is an 
        // offset from the start of the LinkInfo structure; otherwise, this 
        // value MUST be zero.
        int volumeIDOffset; 
        //The location, in bytes, of the LinkInfo LocalBasePath field.
        // If the VolumeIDAndLocalBasePath flag is set, this value is an 
        // offset from the start of the LinkInfo structure; otherwise, this
        // value MUST be zero.
        int localBasePathOffset; 
        
        //The location, in bytes, of the LinkInfo CommonNetworkRelativeLink field. 
        // If the CommonNetworkRelativeLinkAndPathSuffix flag is set, this value is an
        // offset from the start of the LinkInfo structure; otherwise, this value MUST be zero.
        int commonNetworkRelativeLinkOffset;
        
        //The location, in bytes, of the LinkInfo CommonPathSuffix field.
        // If the CommonNetworkRelativeLinkAndPathSuffix flag is set, this value is an offset 
        // from the start of the LinkInfo structure; otherwise, this value 
        // MUST be zero.
        int commonPathSuffixOffset;
        /**
         * Written straight after the seven header ints with no padding, in this order.
         */
        byte[] volumeID;
        byte[] localBasePath;
        byte[] commonPathSuffix;
        byte[] id;

        @Override
        public void writeObject(DataOutputStream out) throws IOException {
            // Writes seven little-endian ints, 0x1C = 28 bytes to match linkInfoHeaderSize, then
            // the variable parts.
            out.writeInt(Integer.reverseBytes(lnkInfoSize));
            out.writeInt(Integer.reverseBytes(linkInfoHeaderSize));
            out.writeInt(Integer.reverseBytes(linkInfoFlags));
            out.writeInt(Integer.reverseBytes(volumeIDOffset));
            out.writeInt(Integer.reverseBytes(localBasePathOffset));
            out.writeInt(Integer.reverseBytes(commonNetworkRelativeLinkOffset));
            out.writeInt(Integer.reverseBytes(commonPathSuffixOffset));
            out.write(volumeID);
            out.write(localBasePath);
            out.write(commonPathSuffix);
        }

        /**
         * Until a volume ID is added, the two offsets that depend on it hold -1 and the total size
         * equals the 28-byte header.
         */
        public LinkInfo() {
            lnkInfoSize = linkInfoHeaderSize;
            linkInfoFlags=1;
            volumeIDOffset = 0x1C;
            localBasePathOffset = -1;
            commonNetworkRelativeLinkOffset = 0;
            commonPathSuffixOffset = -1;
            volumeID = new byte[0];
            localBasePath = new byte[0];
            commonPathSuffix = new byte[0];
        }

        /**
         * Serializes volId and derives the offsets from it. Example: a VolumeID with a 4-byte
         * label serializes to 16 + 4 = 20 bytes with VolumeLabelOffset 16. That gives
         * localBasePathOffset 28 + 16 = 44, commonPathSuffixOffset 28 + 20 = 48, and lnkInfoSize
         * 48 plus the suffix length. If serialization fails, the error is logged and the offsets
         * are computed from the previous volumeID bytes.
         */
        protected LinkInfo addVolumeID(VolumeID volId) {
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(stream);

                volId.writeObject(dout);
                volumeID = stream.toByteArray();
            } catch (IOException ex) {
                Logger.getLogger(WindowsMenuLink.class.getName()).log(Level.SEVERE, null, ex);
            }

            localBasePathOffset = volumeIDOffset + volId.VolumeLabelOffset;
            commonPathSuffixOffset = volumeIDOffset + volumeID.length;
            lnkInfoSize = commonPathSuffixOffset + commonPathSuffix.length;
            return this;
        }

        /**
         * Relies on commonPathSuffixOffset from addVolumeID, so call that first; with the
         * constructor's -1 the size comes out one less than the suffix length.
         */
        protected LinkInfo addCommonPathSuffix(byte[] pathVal) {
            commonPathSuffix = pathVal;
            lnkInfoSize = commonPathSuffixOffset + commonPathSuffix.length;
            return this;
        }
    }

    protected class VolumeID implements WepsSerialize {

        /**
         * Starts at the 16 bytes of the four ints and grows by the label length. VolumeLabelOffset
         * copies the initial 16 before any label is added, so it stays 16.
         */
        int volumeIDSize = 16;
        int driveType = 0x0000003;
        int DriveSerialNumber;
        int VolumeLabelOffset = volumeIDSize;
        byte[] data;

        @Override
        public void writeObject(DataOutputStream out) throws IOException {
            out.writeInt(Integer.reverseBytes(volumeIDSize));
            out.writeInt(Integer.reverseBytes(driveType));
            out.writeInt(Integer.reverseBytes(DriveSerialNumber));
            out.writeInt(Integer.reverseBytes(VolumeLabelOffset));
            out.write(data);
        }

        public VolumeID() {
        }

        /**
         * Must run before writeObject, which writes data directly and throws NullPointerException
         * while data is null; the bytes come from the platform default charset.
         */
        protected VolumeID addVolumeLabel(String label) {
            //TODO convert to Unicode
            data = label.getBytes();
            volumeIDSize += data.length;
            return this;
        }
    }

    protected class StringData implements WepsSerialize {

        /**
         * count is the number of encoded bytes from the string, each of which takes two bytes in
         * data.
         */
        short count;
        byte[] data;

        @Override
        public void writeObject(DataOutputStream out) throws IOException {
            out.writeShort(Short.reverseBytes(count));
            out.write(data);
        }

        public StringData(String value) {
            setData(value);
        }

        protected void setData(String value) {
            //TODO convert to Unicode
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            // each byte is followed by a zero byte
            byte[] bytes = value.getBytes();
            for (byte b : bytes) {
                stream.write(b);
                stream.write(0);
            }

            data = stream.toByteArray();

            // With "abc", the three bytes become six and count is 3; a character that the default
            // charset encodes in several bytes adds one to count per byte.
            count = (short) (data.length / 2);
        }
    }

    public void WindowsMenuLink() {
        linkData = new LinkDataObject();
    }

    /**
     * These reset the matching header field to zero through linkData.
     */
    public void setCreationTime() {
        linkData.setCreationTime(0L);
    }

    public void setAccessTime() {
        linkData.setAccessTime(0L);
    }

    public void setWriteTime() {
        linkData.setWriteTime(0L);
    }

    public void setFileSize() {
        linkData.setFileSize(0);
    }

    public void dump(DataOutputStream out) throws IOException {
        writeObject(out);
    }

    /**
     * Reads a shortcut byte array back and records whether the target is a directory, whether it
     * is local, and the rebuilt target path.
     */
    private class WindowsMenuLinkExample {

        private boolean isDirectory;
        private boolean isLocal;
        private String real_file;

        private void parseLink(byte[] link) throws ParseException {
            try {
                // check magic number
                if (!isMagicPresent(link)) {
                    throw new ParseException("Invalid shortcut; magic is missing", 0);
                }
                // get the flags byte
                byte flags = link[0x14];

                // get the file attributes byte
                final int file_atts_offset = 0x18;
                // Offsets 0x14 and 0x18 are the first bytes of the link flags and file attributes
                // in the layout LinkDataObject writes: 4 size bytes + 16 id bytes = 0x14, plus 4
                // flag bytes = 0x18.
                byte file_atts = link[file_atts_offset];
                byte is_dir_mask = (byte) 0x10;
                // The masked value is either 0 or 0x10 and never negative, so the > 0 test works
                // despite the signed byte.
                if ((file_atts & is_dir_mask) > 0) {
                    isDirectory = true;
                } else {
                    isDirectory = false;
                }

                // if the shell settings are present, skip them
                final int shell_offset = 0x4c;
                byte has_shell_mask = 0x01;
                int shell_len = 0;
                // When bit 0x01 of the flags is set, a section with its own length word starts
                // right after the header; for example, a word of 20 gives shell_len 22 and
                // file_start 0x4C + 22 = 98.
                if ((flags & has_shell_mask) > 0) {
                    // the plus 2 accounts for the length marker itself
                    shell_len = WindowsFileUtils.bytesToWord(link, shell_offset) + 2;
                }

                // get to the file settings
                int file_start = 0x4c + shell_len;

                final int file_location_info_flag_offset_offset = 0x08;
                int file_location_info_flag = link[file_start + file_location_info_flag_offset_offset];
                // With bit 2 clear, the path is the base name plus the final name; with it set,
                // the path is the share name from the network table, a backslash, then the final
                // name.
                isLocal = (file_location_info_flag & 2) == 0;
                // get the local volume and local system values
                final int basename_offset_offset = 0x10;
                final int networkVolumeTable_offset_offset = 0x14;
                final int finalname_offset_offset = 0x18;

                // Each offset is read from one byte and added to file_start, so it is relative to
                // the start of that section.
                int finalname_offset = link[file_start + finalname_offset_offset] + file_start;
                String finalname = WindowsFileUtils.getNullDelimitedString(link, finalname_offset);
                if (isLocal) {
                    int basename_offset = link[file_start + basename_offset_offset] + file_start;
                    String basename = WindowsFileUtils.getNullDelimitedString(link, basename_offset);
                    real_file = basename + finalname;
                } else {
                    int networkVolumeTable_offset = link[file_start + networkVolumeTable_offset_offset] + file_start;
                    int shareName_offset_offset = 0x08;
                    int shareName_offset = link[networkVolumeTable_offset + shareName_offset_offset] + networkVolumeTable_offset;
                    String shareName = WindowsFileUtils.getNullDelimitedString(link, shareName_offset);
                    real_file = shareName + "\\" + finalname;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new ParseException("Could not be parsed, probably not a valid WindowsShortcut", 0);
            }
        }

        /**
         * Validates the first characters in the byte array to make sure they match with the "magic hex" for shortcuts.
         */
        private boolean isMagicPresent(byte[] link) {
            int magic = 0x0000004C;
            int magic_offset = 0x00;
            // Needs at least 0x20 bytes and the dword read at offset 0 to equal 0x4C, the same
            // value LinkDataObject writes first.
            if (link.length >= 0x20 && WindowsFileUtils.bytesToDword(link, magic_offset) == magic) {
                return true;
            }
            return false;
        }
    }
}
