/*
 * Copies the switch's checked state into the fragment's shared game settings each time it changes,
 * with no other check.
 */
package com.valrelio.mobile.core.app.settings;

import android.widget.CompoundButton;

/**
 * Saves the default "notify friends" choice.
 */
class NotifyFriendsChangeListener implements CompoundButton.OnCheckedChangeListener {
    private final SettingsFragment fragment;

    NotifyFriendsChangeListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        fragment.gameSettings.setNotifyFriends(isChecked);
    }
}
