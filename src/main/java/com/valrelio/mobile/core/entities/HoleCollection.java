/*
 * Loads the holes of one score from the content provider in ascending hole_index order, keys them
 * by hole_index in a SparseArray, and trims the set to nine for nine-hole rounds. The getters read
 * the set by key or by position.
 */
package com.valrelio.mobile.core.entities;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseArray;

import com.valrelio.mobile.core.SkyApp;

import java.util.ArrayList;
import java.util.List;

import app.database.AppDatabase;
import app.util3.ProviderUriBuilder;

//IMMUTABLE
public class HoleCollection {

	private final SparseArray<Hole> holes;

	public HoleCollection(long localScoreId, int countOfHoles, int startAtHole,
			boolean isMen, boolean useMetric) {

		if (localScoreId < 1) {
			throw new IllegalArgumentException("localScoreId < 1");
		}

		this.holes = new SparseArray<Hole>(countOfHoles);

		// setup holes based on ScoreId.
		Context context = SkyApp.getInstance();
		Cursor cursor = context.getContentResolver().query(
				ProviderUriBuilder.buildSubItemUri("score", localScoreId,
						"hole"), null, null, null, "hole_index ASC");
		try {
			while (cursor.moveToNext()) {
				Hole hole = new Hole(cursor, isMen, useMetric);
				// append suits keys that arrive in ascending order, which the query's sort order
				// gives.
				holes.append(AppDatabase.getInt(cursor, "hole_index"), hole);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// after adding all of the holes, be sure to remove those not in use.
		if (countOfHoles == 9) {
			// Nine-hole trimming, with keys 1–18: starting at hole 1 removes position 9 nine
			// times, dropping keys 10–18. Any other start removes position 0 nine times, leaving
			// keys 10–18.
			int itemToRemove = startAtHole == 1 ? 9 : 0;
			while (holes.size() > 9) {
				holes.removeAt(itemToRemove);
			}
		}
	}

	/**
	 * Looks up by hole_index key, not by position, and returns null for a key that is not present.
	 */
	public Hole getHole(int index) {
		return holes.get(index);
	}

	public Hole getFirstHole() {
		return holes.valueAt(0);
	}

	public Hole getLastHole() {
		// with 10 or 19 entries the trailing entry is skipped.
		int lastIndex = this.getHoleCount();
		if (lastIndex == 19 || lastIndex == 10) {
			lastIndex--;
		}
		// With 10 entries lastIndex becomes 9 and valueAt(8), the ninth entry, is returned; with
		// 18 entries valueAt(17) is returned.
		return holes.valueAt(lastIndex - 1);
	}

	public List<Hole> getHoles() {
		List<Hole> list = new ArrayList<Hole>(getHoleCount());

		for (int i = 0; i < getHoleCount(); i++) {
			list.add(holes.valueAt(i));
		}

		return list;
	}

	public int getHoleCount() {
		return holes.size();
	}

}
