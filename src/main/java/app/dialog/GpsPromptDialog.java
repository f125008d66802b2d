package app.dialog;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.valrelio.skycaddie.R;

import app.preferences.AppPreferences;
import app.session.UserLocationHelper;

public class GpsPromptDialog extends ConfirmDialog {
    @Override
    public String getNegativeButtonText() {
        return getActivity().getString(R.string.cancel);
    }
    
    @Override
    public String getTitle() {
        return getActivity().getString(R.string.location_service_disabled);
    }
    
    @Override
    public String getPositiveButtonText() {
        return getActivity().getString(R.string.settings);
    }
    
    @Override
    public void onConfirm() {
        // Dismissed before leaving for the location settings screen.
        dismiss();
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
    
    @Override
    public String getMessage() {
        return getActivity().getString(R.string.need_gps_enabled_message);
    }
    
    /**
     * Shows the GPS disabled dialog if GPS is not enabled.
     *
     * @return True if the dialog was shown, false otherwise.
     */
    public boolean showIfLocationDisabled(final Activity activity) {
        // Returns false without showing anything when GPS is already enabled.
        if (!UserLocationHelper.isGpsEnabled(activity)) {
            // Mark that the GPS prompt no longer needs to be shown.
            AppPreferences.getPreferences(activity).edit().putBoolean("need_show_gps_prompt", false).apply();
            // Shown with the "GpsEnabledPrompt" tag on the activity's FragmentManager.
            this.show(activity.getFragmentManager(), "GpsEnabledPrompt");
            return true;
        }
        return false;
    }
}
