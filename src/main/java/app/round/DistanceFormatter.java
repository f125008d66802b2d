/*
 * Turns a distance in meters into display text, through three ready-made formatters: whole meters,
 * one decimal and two decimals. None of the three uses the context argument.
 */
package app.round;

import android.content.Context;

import java.text.DecimalFormat;

public interface DistanceFormatter {

    String format(double meters, Context context);

    static DistanceFormatter WHOLE = new DistanceFormatter() {
        @Override
        public String format(double meters, Context context) {
            // The int cast truncates toward zero, so 12.9 gives "12", not "13".
            return Integer.toString((int) meters);
        }
    };
    static DistanceFormatter ONE_DECIMAL = new DistanceFormatter() {
        // The "#0.0" pattern always keeps one integer digit, so 0.5 prints as "0.5" and not ".5".
        private DecimalFormat decimalFormat = new DecimalFormat("#0.0");

        @Override
        public String format(double meters, Context context) {
            return decimalFormat.format(meters);
        }
    };
    static DistanceFormatter TWO_DECIMALS = new DistanceFormatter() {
        private DecimalFormat decimalFormat = new DecimalFormat("#0.00");

        @Override
        public String format(double meters, Context context) {
            return decimalFormat.format(meters);
        }
    };
}
