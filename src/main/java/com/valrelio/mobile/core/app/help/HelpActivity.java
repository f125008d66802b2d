package com.valrelio.mobile.core.app.help;

import android.os.Bundle;
import android.view.View;

import activity.DrawerActivity2;
import com.valrelio.skycaddie.R;

/**
 * Help screen: lets the user report an issue, which is sent with the device information.
 */
public class HelpActivity extends DrawerActivity2 implements FeedbackDialogFragment.FeedbackCallback {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_help);

		findViewById(R.id.button_report_issue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new FeedbackDialogFragment().show(getFragmentManager(), "feedback");
			}
		});
	}

	@Override
	public void onFeedbackSubmitted(String feedback) {
		new ReportSenderTask(this, true).execute(feedback);
	}
}
