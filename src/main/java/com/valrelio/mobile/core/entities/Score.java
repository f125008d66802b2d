/*
 * Carries one scored round's ids, play date and format, either read from a database row or
 * restored from a Parcel. Format flags are settled at load time, so callers read the hole count
 * and start hole directly. getAffiliation packs the ids into a ScoreAffiliation, whose constructor
 * checks them.
 */
package com.valrelio.mobile.core.entities;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.valrelio.mobile.core.SkyApp;
import app.database.AppDatabase;
import com.valrelio.skycaddie.R;

public class Score implements Parcelable {
    private final boolean nineHole;
    private long courseId;
    private boolean matchPlay;
    private int startHole;
    private final long localId;
    private final long teeId;
    private long serverId;
    private final boolean backNine;
    private final long playDate;

    public Score(Cursor cursor) {
        nineHole = AppDatabase.getBoolean(cursor, "nine_hole");
        courseId = AppDatabase.getLong(cursor, "course_id");
        // Score type 4 is the only value treated as match play.
        matchPlay = AppDatabase.getInt(cursor, "score_type") == 4;
        startHole = AppDatabase.getInt(cursor, "start_hole");
        localId = AppDatabase.getLong(cursor, "_id");
        teeId = AppDatabase.getLong(cursor, "tee_id");
        serverId = AppDatabase.getLong(cursor, "server_id");
        backNine = AppDatabase.getBoolean(cursor, "back");
        playDate = AppDatabase.getLong(cursor, "play_date");
        // A nine-hole round on the back nine starts at hole 10, overriding whatever start_hole
        // holds.
        if (backNine && nineHole) {
            startHole = 10;
        }
    }

    public Score(Parcel in) {


        // Reads fields in the same order writeToParcel writes them; the already adjusted start
        // hole comes back as written.
        nineHole = in.readByte() != 0;
        localId = in.readLong();
        teeId = in.readLong();

        courseId = in.readLong();
        matchPlay = in.readByte() != 0;
        startHole = in.readInt();
        serverId = in.readLong();
        backNine = in.readByte() != 0;
        playDate = in.readLong();
    }

    public static CharSequence getScoreTypeName(Cursor cursor) {
        CharSequence[] scoreTypes = SkyApp.getInstance().getResources().getTextArray(R.array.sa_game_type);
        // Stored types are 1-based, so score type 3 reads array entry 2; any type past the end of
        // the array gets entry 5, which needs an array of at least six entries.
        int scoreType = AppDatabase.getInt(cursor, "score_type") - 1;

        if (scoreType >= scoreTypes.length)
            return scoreTypes[5];
        else
            return scoreTypes[scoreType];
    }

    public int getStartHole() {
        return startHole;
    }

    public int getHoleCount() {
        // Nine-hole rounds count 9 holes, all others 18.
        return nineHole ? 9 : 18;
    }

    public boolean isMatchPlay() {
        return matchPlay;
    }

    public long getCourseId() {
        return courseId;
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeByte(nineHole ? (byte) 1 : (byte) 0);
        dest.writeLong(localId);
        dest.writeLong(teeId);
        dest.writeLong(courseId);
        dest.writeByte(matchPlay ? (byte) 1 : (byte) 0);
        dest.writeInt(startHole);
        dest.writeLong(serverId);
        dest.writeByte(backNine ? (byte) 1 : (byte) 0);
        dest.writeLong(playDate);
    }

    public static final Parcelable.Creator<Score> CREATOR = new Parcelable.Creator<Score>() {
        @Override
        public Score createFromParcel(Parcel in) {
            return new Score(in);
        }

        @Override
        public Score[] newArray(int size) {
            return new Score[size];
        }
    };

    public long getServerId() {
        return serverId;
    }

    public ScoreAffiliation getAffiliation() {
        // The ScoreAffiliation constructor rejects a non-positive local, course or tee id, so this
        // call throws for a score that lacks any of them.
        return new ScoreAffiliation(localId, courseId, teeId, serverId);
    }

    public long getLocalId() {
        return localId;
    }

    public long getPlayDate() {
        return playDate;
    }
}
