/*
 * Holds one hole's row id, par, handicap, distance and 1-based index, read from a database cursor
 * or a Parcel, and turns them into localized labels through the application context. The men flag
 * picks which par and handicap columns are read, and the metric flag changes only how the distance
 * label is shown. The hole selection helper uses equality to recognize the first and last holes.
 */
package com.valrelio.mobile.core.entities;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.valrelio.mobile.core.SkyApp;
import app.database.AppDatabase;
import app.util3.GeoUtils;
import com.valrelio.skycaddie.R;

public class HoleDescription implements Parcelable {

    private final int rowId;
    private final int par;
    private final int handicap;
    private final int distance;
    private final int holeIndex;
    private boolean metric;
    /**
     * Application context from SkyApp; it is never parceled, and each constructor fetches it again
     * so that labels still work after unparceling.
     */
    private Context context;

    public HoleDescription(Cursor cursor, boolean men, boolean metric) {
        this.metric = metric;
        context = SkyApp.getInstance().getApplicationContext();
        this.rowId = AppDatabase.getInt(cursor, "_id");
        this.par = men ? AppDatabase.getInt(cursor, "men_par") : AppDatabase.getInt(cursor, "women_par");
        this.handicap = men ? AppDatabase.getInt(cursor, "men_handicap") : AppDatabase.getInt(cursor, "women_handicap");
        this.distance = AppDatabase.getInt(cursor, "distance");
        this.holeIndex = AppDatabase.getInt(cursor, "hole_index");
    }

    public HoleDescription(Parcel in) {
        context = SkyApp.getInstance().getApplicationContext();
        // Reads in the order writeToParcel writes: rowId, handicap, par, distance, holeIndex, then
        // metric as a byte. Both sides must change together or the values shift.
        rowId = in.readInt();
        handicap = in.readInt();
        par = in.readInt();
        distance = in.readInt();
        holeIndex = in.readInt();
        metric = in.readByte() == 1;
    }

    public int getPar() {
        return par;
    }

    public int getDistance() {
        return distance;
    }

    public int getHandicap() {
        return handicap;
    }

    public int getHoleIndex() {
        return holeIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(rowId);
        dest.writeInt(handicap);
        dest.writeInt(par);
        dest.writeInt(distance);
        dest.writeInt(holeIndex);
        dest.writeByte((byte) (metric ? 1 : 0));
    }

    public String getDisplayName() {
        return context.getString(R.string.hole_index_template_full, getHoleIndex());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof HoleDescription)) return false;

        HoleDescription that = (HoleDescription) o;

        if (distance != that.distance) return false;
        if (handicap != that.handicap) return false;
        if (holeIndex != that.holeIndex) return false;
        if (rowId != that.rowId) return false;
        if (par != that.par) return false;
        if (metric != that.metric) return false;
        // Context is compared too; holes built in the same process hold the same application
        // context, so in practice the data fields decide equality.
        return !(context != null ? !context.equals(that.context) : that.context != null);

    }

    @Override
    public int hashCode() {
        // Hash built with a multiplier of 31 over the data fields; context is left out, which
        // stays consistent because equal objects match on every hashed field.
        int result = rowId;
        result = 31 * result + handicap;
        result = 31 * result + par;
        result = 31 * result + distance;
        result = 31 * result + holeIndex;
        result = 31 * result + (metric ? 1 : 0);
        return result;
    }

    public String getParLabel() {
        return context.getString(R.string.hole_par_template, getPar());
    }

    public String getHandicapLabel() {
        return context.getString(R.string.hole_handicap_template, getHandicap());
    }

    public String getDistanceLabel() {
        if (metric) {
            // Distance is held in yards; in metric mode it goes through yardsToMeters and the int
            // cast truncates it to whole meters.
            return context.getString(R.string.hole_distance_template_meters, (int) GeoUtils.yardsToMeters(getDistance()));
        } else {

        return context.getString(R.string.hole_distance_template_yards, getDistance());}
    }

    public int getZeroBasedIndex() {

        // Example: holeIndex 1 gives 0.
        return holeIndex - 1;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    public static final Creator<HoleDescription> CREATOR = new Creator<HoleDescription>() {
        @Override
        public HoleDescription createFromParcel(Parcel in) {
            return new HoleDescription(in);
        }

        @Override
        public HoleDescription[] newArray(int size) {
            return new HoleDescription[size];
        }
    };
}
