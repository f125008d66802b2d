/*
 * Stores the chosen spinner position unchanged as the default holes setting in the fragment's
 * shared game settings, with no offset added, so position 0 is saved as 0.
 */
package com.valrelio.mobile.core.app.settings;

import android.view.View;
import android.widget.AdapterView;

/**
 * Saves the default holes selection (position in sa_holes_count).
 */
class HolesCountSelectedListener implements AdapterView.OnItemSelectedListener {
    private final SettingsFragment fragment;

    HolesCountSelectedListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        fragment.gameSettings.setNumberOfHoles(position);
    }

    /**
     * Clearing the selection saves nothing and the last stored value stays.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
