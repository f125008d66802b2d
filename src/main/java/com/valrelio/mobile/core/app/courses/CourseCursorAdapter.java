/*
 * Binds course cursor rows to row_course views. newView inflates each row through
 * SimpleCursorAdapter and attaches a CourseRowHolder. bindView then fills the cached views itself
 * with the facility and course names, the city and state, and an icon chosen from the course's
 * mapping and image flags.
 */
package com.valrelio.mobile.core.app.courses;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.database.AppDatabase;
import app.util3.AppLog;
import com.valrelio.mobile.core.entities.Course;
import com.valrelio.skycaddie.R;

public class CourseCursorAdapter extends SimpleCursorAdapter {
	CourseCursorAdapter(final Context context, final Cursor c) {

		// The empty from and to arrays leave all binding to bindView.
		super(
				context,
				R.layout.row_course,
				c,
				new String[] {},
				new int[] {},
				0);
	}

	@Override
	public void bindView(final View view, final Context ctx, final Cursor c) {

		// newView sets this tag, so every view bound here carries a holder.
		CourseRowHolder current = (CourseRowHolder) view.getTag();

		// A name in the form "Facility:Course" is split on the colon. For example, "Pine
		// Hills:North" shows facility "Pine Hills" and course "North", and a name with no colon
		// hides the course view. More than two parts logs the full name and shows only the first
		// two.
		String name = AppDatabase.getStrippedString(
				c,
				"name",
				2);

		final String names[] = name.split(":");

		current.facilityNameView.setText(names[0]);
		if (names.length > 1) {
			current.courseNameView.setVisibility(View.VISIBLE);
			current.courseNameView.setText(names[1]);
			if (names.length > 2) {
				final String fullCourseName = AppDatabase.getString(
						c, "name");
				AppLog.logError("fullCourseName split name length > 2: "
						+ fullCourseName);
			}
		} else
			current.courseNameView.setVisibility(View.GONE);

		String location = AppDatabase.formatCityState(c);
		current.locationView.setText(location);
		final boolean holeOk = AppDatabase.getBoolean(
				c,
				"hasHoleImage");
		// The quickvue check wins over hasHoleImage. When neither applies, the icon is INVISIBLE,
		// so it still keeps its space in the row.
		if (Course.isCourseMappedWithoutImage(c)) {
			current.holeImageView.setVisibility(View.VISIBLE);
			current.holeImageView.setImageResource(R.drawable.quickvue_icon);
		} else if (holeOk) {
			current.holeImageView.setVisibility(View.VISIBLE);
			current.holeImageView.setImageResource(R.drawable.holevue_icon);
		} else {
			current.holeImageView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public View newView(
			final Context context,
			final Cursor cursor,
			final ViewGroup parent) {
		final View view = super.newView(context, cursor, parent);
		view.setTag(new CourseRowHolder(view));
		return view;
	}

	/**
	 * Holds the four child views, found once per row view, so bindView does not look them up
	 * again.
	 */
	static class CourseRowHolder {
		TextView courseNameView;
		TextView facilityNameView;
		public TextView locationView;
		public ImageView holeImageView;

		CourseRowHolder(final View rowView) {
			courseNameView = (TextView) rowView.findViewById(R.id.course_name);
			locationView = (TextView) rowView.findViewById(R.id.location);
			facilityNameView = (TextView) rowView
					.findViewById(R.id.facility_name);
			holeImageView = (ImageView) rowView
					.findViewById(R.id.holevue_icon);
		}
	}
}
