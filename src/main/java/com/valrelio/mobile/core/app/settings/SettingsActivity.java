/*
 * Opens the settings screen inside the drawer layout: a fresh start shows the settings fragment,
 * and a recreated activity restores its saved fragment back stack instead.
 */
package com.valrelio.mobile.core.app.settings;

import android.os.Bundle;

import activity.DrawerActivity2;
import com.valrelio.skycaddie.R;

/**
 * Serves as a container for the settings fragment.
 */
public class SettingsActivity extends DrawerActivity2 {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.window_one_center_panel_with_drawer);

		if (savedInstanceState == null) {
			showFragment(SettingsFragment.class);
		} else {
			restoreBackStack(savedInstanceState);
		}
	}
}
