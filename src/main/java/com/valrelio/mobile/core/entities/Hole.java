/*
 * Holds one hole's id, par, handicap, distance, index and unit choice, read from a cursor row or a
 * Parcel, and formats them as display strings through string resources. The cursor constructor
 * picks the men's or women's par and handicap columns. The application context is fetched from
 * SkyApp on construction and is not written to the parcel.
 */
package com.valrelio.mobile.core.entities;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.valrelio.mobile.core.SkyApp;
import com.valrelio.skycaddie.R;

import app.database.AppDatabase;
import app.util3.GeoUtils;

public class Hole implements Parcelable {

	private Context context;
	private final int holeId;
	private final int handicap;
	private final int par;
	private final int distance;
	private final int index;
	private boolean useMetric;

	public static final Parcelable.Creator<Hole> CREATOR = new Parcelable.Creator<Hole>() {
		@Override
		public Hole createFromParcel(Parcel in) {
			return new Hole(in);
		}

		@Override
		public Hole[] newArray(int size) {
			return new Hole[size];
		}
	};

	public Hole(Cursor cursor, boolean isMen, boolean useMetric) {
		this.useMetric = useMetric;
		this.context = SkyApp.getInstance().getApplicationContext();

		holeId = AppDatabase.getInt(cursor, "_id");
		par = AppDatabase.getInt(cursor, isMen ? "men_par" : "women_par");
		handicap = AppDatabase.getInt(cursor,
				isMen ? "men_handicap" : "women_handicap");
		distance = AppDatabase.getInt(cursor, "distance");
		index = AppDatabase.getInt(cursor, "hole_index");
	}

	/**
	 * Reads fields in the same order writeToParcel writes them: holeId, handicap, par, distance,
	 * index, then the metric flag as a byte.
	 */
	public Hole(Parcel in) {
		this.context = SkyApp.getInstance().getApplicationContext();

		holeId = in.readInt();
		handicap = in.readInt();
		par = in.readInt();
		distance = in.readInt();
		index = in.readInt();
		useMetric = in.readByte() == 1;
	}

	/**
	 * Distance is stored in yards. In metric mode it goes through GeoUtils.yardsToMeters, and the
	 * int cast drops the fraction before formatting.
	 */
	public String getDistanceText() {
		if (useMetric) {
			int distanceInMetric = (int) GeoUtils
					.yardsToMeters(this.getDistance());
			return context.getString(R.string.hole_distance_template_meters,
					distanceInMetric);
		} else {
			return context.getString(R.string.hole_distance_template_yards,
					getDistance());
		}
	}

	public int getDistance() {
		return distance;
	}

	public int getHandicap() {
		return handicap;
	}

	public String getHandicapText() {
		return context.getString(R.string.hole_handicap_template,
				getHandicap());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Hole))
			return false;

		Hole hole = (Hole) o;

		if (distance != hole.distance)
			return false;
		if (handicap != hole.handicap)
			return false;
		if (index != hole.index)
			return false;
		if (holeId != hole.holeId)
			return false;
		if (par != hole.par)
			return false;
		if (useMetric != hole.useMetric)
			return false;
		if (context != null ? !context.equals(hole.context)
				: hole.context != null)
			return false;

		return true;
	}

	public String getIndexText() {
		return context.getString(R.string.hole_index_template_full, getIndex());
	}

	public int getPar() {
		return par;
	}

	public String getParText() {
		return context.getString(R.string.hole_par_template, getPar());
	}

	@Override
	public int hashCode() {
		int result = holeId;
		result = 31 * result + handicap;
		result = 31 * result + par;
		result = 31 * result + distance;
		result = 31 * result + index;
		result = 31 * result + (useMetric ? 1 : 0);
		return result;
	}

	/**
	 * hole_index is 1-based, so index 1 gives 0.
	 */
	public int getZeroBasedIndex() {
		return index - 1;
	}

	@Override
	public String toString() {
		return getIndexText();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(holeId);
		parcel.writeInt(handicap);
		parcel.writeInt(par);
		parcel.writeInt(distance);
		parcel.writeInt(index);
		parcel.writeByte(useMetric ? (byte) 1 : (byte) 0);
	}

}
