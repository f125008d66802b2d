/*
 * Shows CourseDetailFragment in a wide non-scrollable panel. start() launches the activity with
 * the course ID and course version ID as extras. onCreate shows a new fragment on a first launch
 * or restores the back stack after recreation.
 */
package com.valrelio.mobile.core.app.courses;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import activity.BaseActivity;
import app.course.CourseDetailFragment;
import com.valrelio.skycaddie.R;

public class CourseDetailsActivity extends BaseActivity {

	static void start(final Activity src, final long courseId,
			final long courseVersionId) {

		// The extras are keyed "course_id" and "course_ver_id", so readers must use these exact
		// keys.
		Intent intent = new Intent().putExtra("course_id",
				courseId).putExtra("course_ver_id", courseVersionId);
		intent.setClass(src, CourseDetailsActivity.class);
		src.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.window_one_non_scrollable_panel_wide);

		if (savedInstanceState == null) {
			showFragment(CourseDetailFragment.class);
		} else {
			restoreBackStack(savedInstanceState);
		}

	}

}
