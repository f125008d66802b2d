/*
 * A Parcelable holder for one piece of note text; toString returns the text, and the parcel
 * carries that single string.
 */
package com.valrelio.mobile.core.app.score.data;

import android.os.Parcel;
import android.os.Parcelable;

public class Note implements Parcelable {
    public static final Creator CREATOR = new NoteCreator();

    private String text;

    public Note(Parcel parcel) {
        this.text = parcel.readString();
    }

    public Note(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the raw text, so a note built with null text also gives null here.
     */
    public String toString() {
        return this.text;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.text);
    }
}
