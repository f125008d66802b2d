/*
 * Groups the ids that tie a score to its course and tee, together with a server id and an extra
 * id, and carries them between components as a Parcelable.
 */
package com.valrelio.mobile.core.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class ScoreAffiliation implements Parcelable {
    private long courseId;
    private long localScoreId;
    private long teeId;
    private long serverId;
    private long extraId;

    /**
     * Local score, course and tee ids must all be positive or IllegalArgumentException is thrown;
     * the server id is stored unchecked, and extraId stays 0 until setExtraId is called.
     */
    public ScoreAffiliation(long localScoreId, long courseId, long teeId, long serverId) {
        this.serverId = serverId;
        if (localScoreId <= 0) {
            throw new IllegalArgumentException("localScoreId should be >0");
        }

        if (courseId <= 0) {
            throw new IllegalArgumentException("courseId should be >0.");

        }
        if (teeId <= 0) {
            throw new IllegalArgumentException("teeId should be >0.");
        }

        this.courseId = courseId;
        this.localScoreId = localScoreId;
        this.teeId = teeId;
    }

    /**
     * Skips the positivity checks and reads the five longs in the order writeToParcel writes them,
     * extraId included.
     */
    public ScoreAffiliation(Parcel in) {
        courseId = in.readLong();
        localScoreId = in.readLong();
        teeId = in.readLong();
        serverId = in.readLong();
        extraId = in.readLong();
    }

    public long getCourseId() {
        return courseId;
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(courseId);
        dest.writeLong(localScoreId);
        dest.writeLong(teeId);
        dest.writeLong(serverId);
        dest.writeLong(extraId);

    }

    public static final Parcelable.Creator<ScoreAffiliation> CREATOR = new Parcelable.Creator<ScoreAffiliation>() {
        @Override
        public ScoreAffiliation createFromParcel(Parcel in) {
            return new ScoreAffiliation(in);
        }

        @Override
        public ScoreAffiliation[] newArray(int size) {
            return new ScoreAffiliation[size];
        }
    };

    public void setExtraId(long extraId) {
        this.extraId = extraId;
    }

    public long getLocalScoreId() {
        return localScoreId;
    }

    public long getTeeId() {
        return teeId;
    }

    public long getServerId() {
        return serverId;
    }
}
