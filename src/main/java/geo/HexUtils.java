/*
 * Renders bytes as uppercase hex, two digits per byte, plus a shortened preview form for long
 * arrays.
 */
package geo;

public class HexUtils {

    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        int v;
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a byte such as -1 into 255, so it prints as "FF" instead of
            // giving a negative table index.
            v = bytes[i] & 0xFF;
            hex[2 * i] = HEX_DIGITS[v >>> 4];
            hex[2 * i + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hex);
    }

    /**
     * @return dump byte array by at most 20 first and last values
     */
    public static String hexPreview(byte[] data) {
        String prefix = "[";
        // A 50-byte array yields 40 hex digits, "...", then the 40 digits of its last 20 bytes; 20
        // bytes or fewer are printed whole.
        if (data.length > 20) {
            byte[] firstChunk = new byte[20];
            System.arraycopy(data, 0, firstChunk, 0, firstChunk.length);
            prefix += toHex(firstChunk) + "...";

            byte[] lastChunk = new byte[20];
            System.arraycopy(data, data.length - lastChunk.length, lastChunk, 0, lastChunk.length);
            prefix += toHex(lastChunk);
        } else {
            prefix += toHex(data);
        }
        return prefix + "]";
    }
}
