package com.valrelio.mobile.core.app.settings;

import android.view.View;
import android.widget.AdapterView;

/**
 * Saves the default game type. Game types are stored 1-based, spinner positions are 0-based.
 */
class GameTypeSelectedListener implements AdapterView.OnItemSelectedListener {
    private final SettingsFragment fragment;

    GameTypeSelectedListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        fragment.gameSettings.setRoundType(position + 1);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
