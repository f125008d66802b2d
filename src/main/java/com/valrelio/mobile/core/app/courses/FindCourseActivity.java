/*
 * Shows nearby courses. An intent with action "action_courses_request" shows the fragment at once.
 * Any other start fetches an auth token first: its callback shows the fragment and requests a
 * "course" sync, while a GPS prompt appears if location is disabled.
 */
package com.valrelio.mobile.core.app.courses;

import android.os.Bundle;

import activity.BaseActivity;
import app.dialog.GpsPromptDialog;
import app.session.AuthTokenFetcher;
import sync.SyncAdapter;
import com.valrelio.skycaddie.R;

public class FindCourseActivity extends BaseActivity {

	private void showInitialFragment(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			showFragment(NearbyCoursesFragment.class);
		} else {
			restoreBackStack(savedInstanceState);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.nearby_courses);
		setContentView(R.layout.activity_find_course);

		final String action = getIntent().getAction();

		if ("action_courses_request".equals(action)) {
			showInitialFragment(savedInstanceState);
		}

		else {
			new AuthTokenFetcher(FindCourseActivity.this)
					.fetchAuthToken(new AuthTokenFetcher.AuthTokenCallback() {

						@Override
						public void onAuthToken(String token) {
							// Uses the savedInstanceState captured in onCreate, so after
							// recreation this restores the back stack rather than adding a new
							// fragment.
							showInitialFragment(savedInstanceState);
							SyncAdapter.requestSync(FindCourseActivity.this,
									"course");
						}
					});
			new GpsPromptDialog().showIfLocationDisabled(this);
		}

	}
}
