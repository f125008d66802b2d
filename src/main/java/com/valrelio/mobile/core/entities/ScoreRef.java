package com.valrelio.mobile.core.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Simple class for holding a score ref and its associated score card.
 *
 */
public class ScoreRef implements Parcelable {

    public static final Parcelable.Creator<ScoreRef> CREATOR = new Parcelable.Creator<ScoreRef>() {
        @Override
        public ScoreRef createFromParcel(Parcel parcel) { return new ScoreRef(parcel); }

        @Override
        public ScoreRef[] newArray(int size) { return new ScoreRef[size]; }
    };

    private long courseId;
    private long localScoreId;
    private long teeId;
    private long scoreCardId;
    private long remoteId;
    private long date;

    /**
     * Create a new score ref with the given parameters.
     * @param localScoreId ID of the local score, greater than 0
     * @param courseId ID of the associated course, greater than 0
     * @param teeId ID of the associated tee, greater than 0
     * @param scoreCardId ID of the associated score card
     */
    public ScoreRef(final long localScoreId, final long courseId, final long teeId, final long scoreCardId) {
        this.scoreCardId = scoreCardId;
        // A failed check throws before the remaining fields are assigned. scoreCardId has no range
        // check, so 0 or negative values are accepted.
        if(localScoreId <= 0) throw new IllegalArgumentException("localScoreId should be >0");
        if(courseId <= 0) throw new IllegalArgumentException("courseId should be >0.");
        if(teeId <= 0) throw new IllegalArgumentException("teeId should be >0.");
        this.courseId = courseId;
        this.localScoreId = localScoreId;
        this.teeId = teeId;
    }

    /**
     * Reads must follow the exact order used in writeToParcel: course, local score, tee, score
     * card, remote. Any mismatch silently swaps values. This path skips the >0 checks.
     */
    public ScoreRef(Parcel parcel) {
        courseId = parcel.readLong();
        localScoreId = parcel.readLong();
        teeId = parcel.readLong();
        scoreCardId = parcel.readLong();
        remoteId = parcel.readLong();
    }

    public long getCourseId() { return courseId; }

    /**
     * Get the local score ID.
     * @return local score ID
     */
    public long getLocalScoreId() { return localScoreId; }

    public long getScoreCardId() { return scoreCardId; }

    /**
     * Get the associated tee ID.
     * @return tee ID
     */
    public long getTeeId() { return teeId; }

    @Override
    public int describeContents() { return 0; }

    /**
     * remoteId is 0 until this is called, and it travels through the parcel with the other IDs.
     */
    public void setRemoteId(long remoteId) { this.remoteId = remoteId; }

    /**
     * The round's play date in Unix seconds, as the server gives it. Not parcelled.
     */
    public void setDate(long date) { this.date = date; }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(courseId);
        parcel.writeLong(localScoreId);
        parcel.writeLong(teeId);
        parcel.writeLong(scoreCardId);
        parcel.writeLong(remoteId);
    }
}
