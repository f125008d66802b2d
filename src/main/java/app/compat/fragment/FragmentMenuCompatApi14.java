/*
 * Static helper that passes menu visibility straight to the given Fragment, for FragmentCompat's
 * menu implementation.
 */
package app.compat.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;

/**
 * Api14 method access helper class.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class FragmentMenuCompatApi14 {

    public static void setMenuVisibility(Fragment f, boolean visible) {
        f.setMenuVisibility(visible);
    }
}
