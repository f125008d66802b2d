package com.valrelio.mobile.core.entities;

import android.database.Cursor;

import app.database.AppDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of stat types. It also allows the generation of new collections by copying out
 * the internal stat types.
 * 
 *
 */
public class StatTypeList {
	
	private final List<StatType> statTypes = new ArrayList<StatType>();

	/**
	 * Generate a list of stat types given a database cursor.
	 * Only rows flagged in the chosen column and not auto-calculated are added.
	 * @param cursor to read from
	 */
	protected StatTypeList(final Cursor cursor, boolean hbh_id) {
		// The same flag is passed to each StatType, so its editable test reads the same column
		// that decided inclusion here.
		final String column = hbh_id?"hbh":"total";
		// An empty cursor leaves the list empty. The cursor is moved but not closed here.
		if(cursor.moveToFirst()) {
			do {
                final boolean shown = AppDatabase.getBoolean(cursor, column);
                final boolean autoCalculated = AppDatabase.getBoolean(cursor, "auto_calc");
                if (shown && !autoCalculated) {
                    statTypes.add(new StatType(cursor, hbh_id));
                }
			} while (cursor.moveToNext());
		}
	}

	public StatType findById(final int id) {
		for(final StatType stat : statTypes) {
			// Linear scan that returns the first match, or null when no stat has this ID.
			if(stat.id == id) return stat;
		}
		return null;
	}

	/**
	 * Get the internal list of stat types.
	 * @return list of stat types
	 */
	public List<StatType> getStatTypes() { return statTypes; }

	/**
	 * Get a copy of the internal list of stat types.
	 * Note that the stat types themselves are not copies, only the internal list.
	 * @return new list populated with stat types from the source list
	 */
	public List<StatType> copyStatTypes() {
		return new ArrayList<StatType>(statTypes);
	}

	/**
	 * Reset the values in the lists of stat types.
	 */
	public void  clearValues() {
		for(final StatType statType : statTypes) {
			// Every stat loses its score detail ID and note. Value resets to -1 for the listed IDs
			// and 0 for all others.
			switch (statType.id) {
				case 2: case 35: case 38: case 43: case 46:
					statType.setScoreResult(0, -1, null);
					break;
				default:
					statType.setScoreResult(0, 0, null);
					break;
			}
		}
	}
}
