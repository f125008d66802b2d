/*
 * Static helper that passes the user-visible hint straight to the given Fragment, for
 * FragmentCompat's hint implementations.
 */
package app.compat.fragment;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;

/**
 * Api24 method access helper class.
 */
@TargetApi(Build.VERSION_CODES.N)
class FragmentHintCompatApi24 {

    public static void setUserVisibleHint(Fragment f, boolean isVisibleToUser) {
        f.setUserVisibleHint(isVisibleToUser);
    }

}
