/*
 * In portrait it only forwards the intent's round, hole and no-hole-view flag to score entry and
 * finishes, so no scorecard layout is ever inflated. In landscape it reads the round's rating and
 * slope from its score row and the tee name from the course's tee row, falling back to a null name
 * and zero values when a row is missing. StatsLoader then supplies both the hole collection and
 * the data for each section. Header, front-nine, back-nine and totals sections are added to the
 * table in that order.
 */
package com.valrelio.mobile.core.app.score;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ViewGroup;

import activity.ContentActivity;

import app.database.AppDatabase;
import app.round.StatsLoader;
import app.util3.ProviderUriBuilder;

import com.valrelio.mobile.core.entities.GolferLookup;
import com.valrelio.mobile.core.entities.Hole;
import com.valrelio.mobile.core.entities.HoleCollection;
import com.valrelio.mobile.core.entities.Round;
import com.valrelio.mobile.core.preferences.UserSettings;
import com.valrelio.skycaddie.R;

import scorecard.HoleRowsSection;
import scorecard.StatsHeaderSection;
import scorecard.TotalsSection;

/**
 * The round's scorecard table, shown in landscape: the label column, a page for each nine the
 * round's holes cover, and the totals column. Turned back to portrait, score entry resumes at the
 * hole it was left on.
 */
public class ScorecardActivity extends ContentActivity {

	/**
	 * Every extra set here is read back in onCreate under the same key; the "current hole index
	 * extra" key carries a Hole parcelable, not an index.
	 */
	public static void startForScore(Activity activity, long scoreId, Round score, Hole hole, boolean noHoleView) {
		activity.startActivity(new Intent(activity, ScorecardActivity.class)
				.putExtra("score_id_extra", scoreId)
				.putExtra("score", score)
				.putExtra("current hole index extra", hole)
				.putExtra("no_hole_vue", noHoleView));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Needed before reading the Round parcelable from the extras, so its class can be found
		// when it is unparcelled.
		intent.setExtrasClassLoader(Round.class.getClassLoader());
		// -1 when the caller sent no score id.
		long scoreId = intent.getLongExtra("score_id_extra", -1);
		Round score = intent.getParcelableExtra("score");

		// Checked before setContentView, so a portrait start finishes without building the table.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Hole hole = intent.getParcelableExtra("current hole index extra");
			EnterScoreActivity.launch(this, score, hole, false, intent.getBooleanExtra("no_hole_vue", false));
			finish();
			return;
		}

		setContentView(R.layout.activity_scorecard);
		setTitle(getString(R.string.scorecard));

		// These defaults stay in place when either query returns no row.
		String teeName = null;
		double rating = 0;
		int slope = 0;
		// Only the first row of the score item is read.
		Cursor cursor = getContentResolver().query(ProviderUriBuilder.buildItemUri("score", scoreId), null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				rating = AppDatabase.getDouble(cursor, "rating");
				slope = AppDatabase.getInt(cursor, "slope");
			}
		} finally {
			cursor.close();
		}
		// The tee is looked up under the round's course by the tee id from the round's key, and
		// only its name column is fetched.
		cursor = getContentResolver().query(ProviderUriBuilder.buildNestedItemUri("course", score.getCourseId(), "tee", score.createKey().getTeeId()),
				new String[]{"name"}, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				teeName = AppDatabase.getString(cursor, "name");
			}
		} finally {
			cursor.close();
		}

		// A nine-hole round from hole 10 holds the back nine only.
		boolean backNineOnly = score.getHoleCount() == 9 && score.getStartHole() == 10;
		// The golfer id is passed as a string, and backNineOnly tells the loader the round covers
		// holes 10 to 18 only.
		StatsLoader stats = new StatsLoader(this, scoreId, Long.toString(GolferLookup.getCurrentGolferId()),
				UserSettings.getInstance().isMale, backNineOnly);
		HoleCollection holes = stats.getRoundEntity();

		ViewGroup table = (ViewGroup) findViewById(R.id.scorecard_table);
		table.addView(new StatsHeaderSection(this, table, teeName, rating, slope).build());
		// Each nine gets a page only if its first hole exists: a nine-hole round starting at 10
		// has no hole 1, so only the back-nine page is added.
		if (holes.getHole(1) != null) {
			table.addView(HoleRowsSection.createFrontNine(this, stats).build());
		}
		if (holes.getHole(10) != null) {
			table.addView(HoleRowsSection.createBackNine(this, stats).build());
		}
		table.addView(new TotalsSection(this, table, stats).build());
	}
}
