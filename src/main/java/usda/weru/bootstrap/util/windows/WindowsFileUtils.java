package usda.weru.bootstrap.util.windows;

/**
 * Reads the little-endian values and strings of Windows binary files.
 */
public class WindowsFileUtils {

    /** The unsigned 16-bit little-endian value at offset. */
    public static int bytesToWord(byte[] bytes, int offset) {
        // The & 0xFF masks stop sign extension. For example, bytes 0x34, 0x12 give 0x1234.
        return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
    }

    /** The 32-bit little-endian value at offset. */
    public static int bytesToDword(byte[] bytes, int offset) {
        // Low word first. A high word with bit 15 set gives a negative int.
        return bytesToWord(bytes, offset) | (bytesToWord(bytes, offset + 2) << 16);
    }

    /** The text from offset up to the next 0 byte, or to the end. */
    public static String getNullDelimitedString(byte[] bytes, int offset) {
        int end = offset;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        // Decoded with the platform default charset.
        return new String(bytes, offset, end - offset);
    }
}
