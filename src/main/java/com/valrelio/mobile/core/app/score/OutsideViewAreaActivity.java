/*
 * Fills the text_outside view with one message. When launched with the permission-denied flag it
 * shows a support request. Otherwise it formats oops_text1 with the name read from the course row
 * for the course id extra. Each start overload sets the extras for its case.
 */
package com.valrelio.mobile.core.app.score;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.valrelio.skycaddie.R;

import activity.ContentActivity;

import app.database.AppDatabase;
import app.util3.ProviderUriBuilder;

/**
 * Shows a message naming the course, or a request to contact support when permission was denied.
 */
public class OutsideViewAreaActivity extends ContentActivity {
	private void showCourseName(long mCourseId) {
		ContentResolver cr = getContentResolver();
		// Queries all columns of one course row; when none is found the text keeps its layout
		// value.
		Cursor cursor = cr.query(ProviderUriBuilder.buildItemUri("course", mCourseId), null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				TextView text = (TextView) findViewById(R.id.text_outside);
				String pattern = getString(R.string.oops_text1);
				String msg = String.format(pattern, AppDatabase.getString(cursor, "name"));
				text.setText(msg);
			}
		} finally {
			cursor.close();
		}
	}

	private void showSupportMessage() {
		TextView v = (TextView) findViewById(R.id.text_outside);
		v.setText(getString(R.string.please_contact_support));
	}

	public static void start(Context context, long courseId, long mScoreId) {
		Intent intent = new Intent(context, OutsideViewAreaActivity.class);
		intent.putExtra("EXTRA_COURSE_ID", courseId);
		intent.putExtra("EXTRA_SCORE_ID", mScoreId);
		context.startActivity(intent);
	}

	public static void start(Context context){
		Intent intent = new Intent(context, OutsideViewAreaActivity.class);
		intent.putExtra("EXTRA_PERMISSION_DENIED", true);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.activity_outsideview);
		if (getIntent().getBooleanExtra("EXTRA_PERMISSION_DENIED", false)) {
			showSupportMessage();
		} else {
			// A missing course id defaults to 0.
			long courseId = getIntent().getLongExtra("EXTRA_COURSE_ID", 0);
			showCourseName(courseId);
		}
	}
}
