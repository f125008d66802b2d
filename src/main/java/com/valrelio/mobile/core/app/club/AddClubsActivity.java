/*
 * Uses the drawer-panel layout. On a first launch it shows AddClubsFragment; when the system
 * recreates the activity it restores the saved fragment back stack instead.
 */
package com.valrelio.mobile.core.app.club;

import android.os.Bundle;

import activity.BaseActivity;
import app.club.AddClubsFragment;
import com.valrelio.skycaddie.R;

/**
 * Serves as a container for club selection fragment.
 */
public class AddClubsActivity extends BaseActivity {

	private void showInitialFragment(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			showFragment(AddClubsFragment.class);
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
