/*
 * Uses the drawer-panel layout. On a first launch it shows ClubsFragment; after recreation it
 * rebuilds the saved back stack.
 */
package com.valrelio.mobile.core.app.club;

import android.os.Bundle;

import activity.DrawerActivity2;
import app.club.ClubsFragment;
import com.valrelio.skycaddie.R;

/**
 * Serves as a container for clubs fragment.
 */
public class ClubsActivity extends DrawerActivity2 {

	private void showInitialFragment(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			showFragment(ClubsFragment.class);
		} else {
			restoreBackStack(savedInstanceState);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.window_one_center_panel_with_drawer);

		showInitialFragment(savedInstanceState);
	}
}
