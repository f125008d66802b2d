/*
 * Reports a feature switch that is fixed on, since isEnabled always returns true.
 */
package compat;

public class FeatureSupport {
    public static boolean isEnabled() {
        return true;
    }
}
