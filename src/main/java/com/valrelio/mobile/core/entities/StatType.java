package com.valrelio.mobile.core.entities;

import android.database.Cursor;

import app.database.AppDatabase;

/**
 * Represents one type of stat and its result.
 * 
 *
 */
public final class StatType 
{
	public static int SCORE_TYPE_ZERO = 0;
	public static int SCORE_TYPE_ONE = 1;
	public static int SCORE_TYPE_TWO = 2;
	public static int SCORE_TYPE_THREE = 3;
	public static int SCORE_TYPE_FOUR = 4;
	

	public final String name;
	public final int id;
	public final int valueType;
	public final int decimals;
	public final int minValue;
	public final int maxValue;
    public final boolean editable;

	/**
	 * Neither field is read from the cursor. They stay 0 and false until a caller assigns them.
	 */
	public int scoreDetailId;
	public boolean ifStoreTotal;
	private int value;
	private String note;
	private	boolean wasChanged = false;



	/**
	 * Create a StatType from a Cursor row.
	 * If both bounds are 0, the range defaults to 0..100.
	 * @param cursor The database cursor
	 */
	public StatType(Cursor cursor, boolean readHbh)
	{
		id = AppDatabase.getInt(cursor, "_id");
		name = AppDatabase.getString(cursor, "name");
		valueType = AppDatabase.getInt(cursor, "value_type");
		decimals = AppDatabase.getInt(cursor, "decimals");
		// Editable only when the chosen column holds exactly 2. Any other value in that column
		// leaves the stat read-only.
		editable = AppDatabase.getInt(cursor, readHbh?"hbh":"total") == 2;

		int min = AppDatabase.getInt(cursor, "val_min");
		int max = AppDatabase.getInt(cursor, "val_max");
		// The default applies only when both bounds are 0. For
		// example, val_min -5 and val_max 5 keep their range.
		if (min == 0 && max == 0) {
			min = 0;
			max = 100;
		}
		minValue = min;
		maxValue = max;
	}

	/**
	 * Get the note.
	 * @return note as string or null if no note was set
	 */
	public String getNote() { return note; }
	
	public int getValue() { return value; 	}

    /**
     * Set the score detail ID, value, and note.
     *
     * @param scoreDetailId - ID of the associated score detail
     * @param value         - value of the score
     * @param note          - note, if available
     */
    public void setScoreResult(final int scoreDetailId, final int value, final String note) {
        // Does not touch wasChanged, so loading a stored result leaves any earlier change flag as
        // it was.
        this.scoreDetailId = scoreDetailId;
        this.value = value;
        this.note = note;
    }

	/**
	 * Check if this is the primary stat.
	 * @return true if it is the primary stat, false if not
	 */
	public boolean isPrimaryType() {
		return this.id == 1;
	}
	
	/**
	 * Set the new stat value. If this value equals the old one, it will be marked as unchanged
	 * @param value The new value
	 */
	public void setValue(int value)
	{
		// wasChanged compares only against the value just before this call. With value 3,
		// setValue(5) sets it true, but a second setValue(5) sets it false again.
		this.wasChanged = this.value != value;
		this.value = value;
	}

	/**
	 * Setter for new WasChanged status.
	 * @param wasChanged
	 */
	public void setWasChanged(final boolean wasChanged) {
		this.wasChanged = wasChanged;
	}

	/**
	 * Getter for was changed status.
	 * @return true if the value was changed
	 */
	public boolean isWasChanged() {
		return wasChanged;
	}

	@Override
	public String toString() {
		return "StatType{" +
				"name='" + name + '\'' + ", id=" + id + ", scoreType=" + valueType + ", decimals=" + decimals + ", min=" + minValue + ", max=" + maxValue +
				", isEditable=" + editable + ", score_detail_id=" + scoreDetailId + ", ifStoreTotal="+ ifStoreTotal +", mValue=" + value + ", mNote='" + note + '\'' + ", mWasChanged=" + wasChanged +
				'}';
	}
}
