package app.util3;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class DisplayFormats {

    private DisplayFormats() {
    }

    /**
     * Up to two decimals, no trailing zeros: 12.5 gives "12.5".
     */
    public static String formatDecimal(float value) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }
}
