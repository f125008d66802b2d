/*
 * Shows the same Bluetooth fragment as the drawer version, but in a non-scrollable panel with no
 * drawer. onCreate shows a new BluetoothFragment on a first launch or restores the back stack
 * after recreation, and activity results go on to the current fragment.
 */
package com.valrelio.mobile.core.app.bluetooth;

import android.content.Intent;
import android.os.Bundle;

import activity.BaseActivity;
import com.valrelio.skycaddie.R;

public class BluetoothPopupActivity extends BaseActivity {

	private void showInitialFragment(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			showFragment(BluetoothFragment.class);
		} else {
			restoreBackStack(savedInstanceState);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		getCurrentFragment().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.window_one_non_scrollable_panel);
		showInitialFragment(savedInstanceState);
	}

}
