package com.valrelio.mobile.core.app.round;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.valrelio.skycaddie.R;

import activity.ContentActivity;

/**
 * T&C acceptance screen, doesn't need data in the bundle.
 * Return the following result codes:
 * <p>
 * RESULT_OK if the user accepts.
 * <p>
 * RESULT_CANCELED if the user declines.
 */
public class TermsConditionsActivity extends ContentActivity {
	/**
	 * Each button sets its result before finish() so the caller receives it. Leaving with Back
	 * keeps the platform default, RESULT_CANCELED.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_conditions);

		findViewById(R.id.agree_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});

		findViewById(R.id.disagree_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}
}
