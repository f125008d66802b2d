package com.valrelio.mobile.core.app.stats;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import activity.DrawerActivity2;
import app.dashboard.HomeDashboardFragment;
import com.valrelio.skycaddie.R;

/**
 * The home screen: hosts the dashboard fragment under the side drawer. Every "home" path of the
 * app starts it with a cleared task.
 */
public class HomeDashboardActivity extends DrawerActivity2 {

	/**
	 * Sent with a score id once the open round is closed (-1 then): the user wanted to play, so a
	 * new round starts.
	 */
	public static final String EXTRA_PLAY_GOLF = "EXTRA_PLAY_GOLF";
	public static final String EXTRA_START_SEARCH = "EXTRA_START_SEARCH";
	private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";

	public static void launch(Activity activity) {
		launchWithMessage(activity, null);
	}

	/**
	 * A null message opens the dashboard without one.
	 */
	public static void launchWithMessage(Activity activity, String message) {
		Intent intent = new Intent(activity, HomeDashboardActivity.class);
		intent.putExtra(EXTRA_MESSAGE, message);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.window_one_center_panel_with_drawer);

		if (savedInstanceState == null) {
			showFragment(HomeDashboardFragment.class);
			handleExtras(getIntent());
		} else {
			restoreBackStack(savedInstanceState);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleExtras(intent);
	}

	private void handleExtras(Intent intent) {
		String message = intent.getStringExtra(EXTRA_MESSAGE);
		if (!TextUtils.isEmpty(message)) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
		if (intent.hasExtra(EXTRA_PLAY_GOLF)) {
			checkMembershipAndConnect();
		} else if (intent.getBooleanExtra(EXTRA_START_SEARCH, false)) {
			navigateToMenuItem(R.id.mi_find_a_course);
		}
	}
}
