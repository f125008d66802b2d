/*
 * Holds one round's row: ids, play date, the nine-hole and back-nine flags, the start hole and
 * whether score_type equals 4. It is read from a cursor or a Parcel, and createKey packs the row,
 * course, tee and server ids into a ScoreRef.
 */
package com.valrelio.mobile.core.entities;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.valrelio.mobile.core.SkyApp;
import com.valrelio.skycaddie.R;

import app.database.AppDatabase;

public class Round implements Parcelable {

	public static final Parcelable.Creator<Round> CREATOR = new Parcelable.Creator<Round>() {

		@Override
		public Round createFromParcel(Parcel source) {
			return new Round(source);
		}

		@Override
		public Round[] newArray(int size) {
			return new Round[size];
		}
	};

	private final boolean nineHole;
	private long courseId;
	private boolean scoreTypeFour;
	private int startHole;

	private final long rowId;

	private final long teeId;

	private long serverId;

	private final boolean backNine;

	private final long playDate;

	public Round(Cursor cursor) {
		this.nineHole = AppDatabase.getBoolean(cursor, "nine_hole");
		this.courseId = AppDatabase.getLong(cursor, "course_id");
		// Only whether score_type is 4 is kept; the type name comes from getGameTypeName on a
		// cursor.
		this.scoreTypeFour = AppDatabase.getInt(cursor, "score_type") == 4;
		this.startHole = AppDatabase.getInt(cursor, "start_hole");

		this.rowId = AppDatabase.getLong(cursor, "_id");
		this.teeId = AppDatabase.getLong(cursor, "tee_id");
		this.serverId = AppDatabase.getLong(cursor, "server_id");

		this.backNine = AppDatabase.getBoolean(cursor, "back");
		this.playDate = AppDatabase.getLong(cursor, "play_date");

		// This runs after start_hole is read, so a back-nine, nine-hole round starts at hole 10
		// whatever the column holds.
		if (this.backNine && this.nineHole) {
			this.startHole = 10;
		}
	}

	public Round(Parcel parcel) {
		this.nineHole = parcel.readByte() != 0;
		this.rowId = parcel.readLong();
		this.teeId = parcel.readLong();
		this.courseId = parcel.readLong();
		this.scoreTypeFour = parcel.readByte() != 0;
		this.startHole = parcel.readInt();
		this.serverId = parcel.readLong();
		this.backNine = parcel.readByte() != 0;
		this.playDate = parcel.readLong();
	}

	/**
	 * score_type is 1-based into the sa_game_type array, so score_type 3 gives index 2. An index
	 * at or past the array's length falls back to index 5.
	 */
	public static CharSequence getGameTypeName(Cursor cursor) {
		CharSequence[] gameTypes = SkyApp.getInstance().getResources()
				.getTextArray(R.array.sa_game_type);
		int scoreType = AppDatabase.getInt(cursor, "score_type");
		int index = scoreType - 1;
		if (index >= gameTypes.length) {
			index = 5;
		}
		return gameTypes[index];
	}

	public long getCourseId() {
		return courseId;
	}

	public int getHoleCount() {
		return nineHole ? 9 : 18;
	}

	public long getRowId() {
		return this.rowId;
	}

	public long getPlayDate() {
		return this.playDate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public ScoreRef createKey() {
		return new ScoreRef(this.rowId, this.courseId, this.teeId,
				this.serverId);
	}

	public long getServerId() {
		return serverId;
	}

	public int getStartHole() {
		return startHole;
	}

	public boolean isScoreTypeFour() {
		return scoreTypeFour;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte(nineHole ? (byte) 1 : (byte) 0);
		dest.writeLong(rowId);
		dest.writeLong(teeId);
		dest.writeLong(courseId);
		dest.writeByte(scoreTypeFour ? (byte) 1 : (byte) 0);
		dest.writeInt(startHole);
		dest.writeLong(serverId);
		dest.writeByte(backNine ? (byte) 1 : (byte) 0);
		dest.writeLong(playDate);
	}

}
