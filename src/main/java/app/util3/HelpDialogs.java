package app.util3;

import android.app.Activity;
import android.app.AlertDialog;

import com.valrelio.skycaddie.R;

public final class HelpDialogs {

    private HelpDialogs() {
    }

    /**
     * Explains QuickVue, the course view without hole images.
     */
    public static void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.lb_quickvue)
                .setMessage(R.string.help_quickvue)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
