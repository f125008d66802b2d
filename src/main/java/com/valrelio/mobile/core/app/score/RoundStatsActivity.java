package com.valrelio.mobile.core.app.score;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import activity.ContentActivity;

import app.database.AppDatabase;
import app.util3.ProviderUriBuilder;
import app.util3.DisplayFormats;

import com.valrelio.mobile.core.entities.ScoreRef;
import com.valrelio.skycaddie.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The stats of one round (score_stat), followed by the user's averages (score_stat_averages).
 */
public class RoundStatsActivity extends ContentActivity {

	/** Average columns and their labels, in display order. */
	private static final String[] AVERAGE_COLUMNS = {"score_par_3", "score_par_4", "score_par_5", "putts", "gir_par_3", "gir_par_4", "gir_par_5"};
	private static final int[] AVERAGE_LABELS = {R.string.stat_score_par_3, R.string.stat_score_par_4, R.string.stat_score_par_5,
			R.string.stat_putts, R.string.stat_gir_par_3, R.string.stat_gir_par_4, R.string.stat_gir_par_5};

	public static void start(Activity activity, ScoreRef score) {
		activity.startActivity(new Intent(activity, RoundStatsActivity.class).putExtra("score", score));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_round_stats);
		setTitle(getString(R.string.round_stats));
		ScoreRef score = getIntent().getParcelableExtra("score");

		List<String[]> rows = new ArrayList<String[]>();
		rows.add(new String[]{getString(R.string.stat_this_round), null});
		Cursor cursor = getContentResolver().query(
				ProviderUriBuilder.buildItemUri("score_stat_by_score_id", score.getLocalScoreId()), null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				rows.add(new String[]{AppDatabase.getString(cursor, "name"),
						DisplayFormats.formatDecimal((float) AppDatabase.getDouble(cursor, "total"))});
			}
		} finally {
			cursor.close();
		}

		rows.add(new String[]{getString(R.string.stat_your_average), null});
		cursor = getContentResolver().query(ProviderUriBuilder.buildTableUri("score_stat_averages"), null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				for (int i = 0; i < AVERAGE_COLUMNS.length; i++) {
					rows.add(new String[]{getString(AVERAGE_LABELS[i]),
							DisplayFormats.formatDecimal((float) AppDatabase.getDouble(cursor, AVERAGE_COLUMNS[i]))});
				}
			}
		} finally {
			cursor.close();
		}

		((ListView) findViewById(android.R.id.list)).setAdapter(new StatRowAdapter(this, rows));
	}

	/**
	 * A row is a label and a value; a row without a value heads a section.
	 */
	private static class StatRowAdapter extends ArrayAdapter<String[]> {
		private final LayoutInflater inflater;

		StatRowAdapter(Context context, List<String[]> rows) {
			super(context, R.layout.row_round_stat, rows);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView : inflater.inflate(R.layout.row_round_stat, parent, false);
			String[] item = getItem(position);
			TextView name = (TextView) row.findViewById(R.id.stat_name);
			name.setText(item[0]);
			name.setTypeface(null, item[1] == null ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
			((TextView) row.findViewById(R.id.stat_value)).setText(item[1]);
			return row;
		}
	}
}
