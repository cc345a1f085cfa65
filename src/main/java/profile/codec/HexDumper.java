package profile.codec;

/**
 * Write a given byte array in hex format to a string.
 */
public class HexDumper {

    /**
     * Converts the given array of bytes to a hex-formatted string.  The bytes
     * will be printed in backwards order!
     */
    public static String dumpBytes(byte bytes[]) {
        StringBuilder sb = new StringBuilder();
        for (int i = bytes.length - 1; i >= 0; i--) {
            // Masking maps a negative byte into 0..255, so -1 prints as "ff" rather than
            // "ffffffff".
            int b = bytes[i] & 0x00FF;
            // Values below 0x10 get a leading zero so every byte prints as two digits.
            if (b < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(b));
            if (i > 0) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }
}
