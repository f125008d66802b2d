/*
 * Writes the unit switch into the shared UserSettings instance and at once saves the whole
 * settings object to the app's private session file.
 */
package com.valrelio.mobile.core.app.settings;

import android.widget.CompoundButton;

import com.valrelio.mobile.core.preferences.UserSettings;

import java.io.FileOutputStream;

import app.util3.AppLog;

/**
 * Saves the unit switch (checked = meters) into the user's settings, which AppPreferences.isMetric
 * reads.
 */
class UnitOfMeasureChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final SettingsFragment fragment;

    UnitOfMeasureChangeListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        UserSettings settings = UserSettings.getInstance();
        // With no settings instance loaded there is nothing to update or save, so the change is
        // dropped.
        if (settings == null) {
            return;
        }
        settings.mIsUseMeters = isChecked;
        try {
            // Mode 0 is Context.MODE_PRIVATE: the file is overwritten, not appended to, and is
            // private to the app.
            FileOutputStream outputStream = fragment.getActivity().openFileOutput(UserSettings.SESSION_FILE_NAME, 0);
            // store closes the stream.
            settings.store(outputStream);
        } catch (Exception e) {
            // A failed write is only logged; the in-memory flag has already changed, so this
            // session uses the new unit even if the file still holds the old one.
            AppLog.logException(e);
        }
    }
}
