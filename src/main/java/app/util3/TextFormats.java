package app.util3;

import java.util.Locale;

public final class TextFormats {

    private TextFormats() {
    }

    public static String formatDouble(double value, int decimals) {
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    /**
     * Thousands as "K" (1500 with 1 decimal gives "1.5K"); smaller values as formatDouble.
     */
    public static String formatCompactCount(double value, int decimals) {
        if (Math.abs(value) >= 1000) {
            return formatDouble(value / 1000, decimals) + "K";
        }
        return formatDouble(value, decimals);
    }

    /**
     * An SQL IN list: {1, 2, 3} gives "(1,2,3)".
     */
    public static String formatLongArray(long[] values) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(values[i]);
        }
        return sb.append(')').toString();
    }

    /**
     * "000105" gives "105"; an all-zero text keeps one "0"; null stays null.
     */
    public static String stripLeadingZeros(String text) {
        if (text == null) {
            return null;
        }
        int i = 0;
        while (i < text.length() - 1 && text.charAt(i) == '0') {
            i++;
        }
        return text.substring(i);
    }
}
