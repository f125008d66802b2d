/*
 * A StatTypeList whose entries take their per-score values from result rows matched by
 * stat_type_id. populate clears all values before loading, so types absent from the new cursor
 * keep no value.
 */
package com.valrelio.mobile.core.entities;

import android.database.Cursor;

import app.database.AppDatabase;

public class ShotStatistics extends StatTypeList {

	public ShotStatistics(Cursor scoreResults) {
		super(scoreResults, true);
	}

	private void loadStatistics(Cursor results) {
		// Starts from the first row whatever the cursor's position. Rows whose type id has no
		// match are skipped.
		if (results.moveToFirst()) {
			do {
				StatType type = this.findById(AppDatabase.getInt(results,
						"stat_type_id"));
				if (type != null) {
					type.setScoreResult(AppDatabase.getInt(results, "_id"),
							AppDatabase.getInt(results, "value"),
							AppDatabase.getString(results, "note"));
				}
			} while (results.moveToNext());
		}
	}

	public void populate(Cursor results) {
		this.clearValues();
		loadStatistics(results);
	}
}
