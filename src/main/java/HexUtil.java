/**
 * Byte-array helpers: bytesEqual compares contents element by element, and toHex writes each byte
 * as two lowercase hex digits.
 */
public final class HexUtil {
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
                                             'e', 'f'
                                             };


    public static boolean bytesEqual(byte[] x, byte[] y) {
        // Either side being null gives false, even when both are null.
        if (x == null || y == null) {
            return false;
        }
        if (x.length != y.length) {
            return false;
        }
        int i = 0;
        for (int m = x.length; i < m; i++) {
            if (x[i] != y[i]) {
                return false;
            }
        }
        return true;
    }


    public static String toHex(byte[] bytes) {
        int bytesLen = bytes.length;
        // The buffer is sized at two characters per byte.
        StringBuffer buf = new StringBuffer(bytesLen << 1);
        for (int index = 0; index < bytesLen; index++) {
            // Maps a signed byte into 0..255, so -1 becomes 255 and prints as "ff".
            int bt = (bytes[index] + 256) % 256;

            int highNibble = bt >> 4;
            int lowNibble = bt & 0xF;
            buf.append(HEX_DIGITS[highNibble]);
            buf.append(HEX_DIGITS[lowNibble]);
        }
        return buf.toString();
    }
}
