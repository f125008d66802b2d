/*
 * Formats bytes as uppercase hex inside angle brackets for logging; null or empty input gives
 * "<empty>".
 */
package app.util;

public class HexFormat {
    public static String toHexString(byte[] value) {
        if (value == null || value.length == 0) {
            return "<empty>";
        }
        StringBuilder str = new StringBuilder(value.length);
        str.append("<");
        int n = 0;
        for (byte aValue : value) {
            // Example: bytes 01 02 03 04 05 give "<01020304 05>". Spaces appear only after bytes
            // 4, 8, 12 and 16, so bytes from the 17th on run together.
            str.append(String.format("%02X", aValue));
            ++n;
            // Group the first bytes in blocks of four
            if (n % 4 == 0 && n < 20) {
                str.append(' ');
            }
        }
        str.append(">");
        return str.toString();
    }
}
