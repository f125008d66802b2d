/*
 * Shows no-connection message dialogs on an Activity's framework fragment manager. One dialog is
 * for a section that needs internet access and one is for starting a round. Both use the same
 * title string and the "noConnection" tag.
 */
package app.dialog;

import android.app.Activity;

import com.valrelio.skycaddie.R;

public final class ConnectionDialogs {

    public static void showNoInternetSectionDialog(Activity context) {
        final String message = context.getString(R.string.need_internet_access_section);
        MessageDialog dialog = MessageDialog.newInstance(message, context.getString(R.string.no_connection));
        dialog.show(context.getFragmentManager(), "noConnection");
    }

    public static void showNoInternetRoundDialog(Activity context) {
        final String message = context.getString(R.string.need_internet_start_round);
        MessageDialog dialog = MessageDialog.newInstance(message, context.getString(R.string.no_connection));
        dialog.show(context.getFragmentManager(), "noConnection");
    }

}
