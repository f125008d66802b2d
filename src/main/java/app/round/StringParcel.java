/*
 * Wraps a single string, which may be null, so it can travel as a Parcelable. Its parcel form is
 * just that string.
 */
package app.round;

import android.os.Parcel;
import android.os.Parcelable;

public class StringParcel implements Parcelable {
    private String text;

    /**
     * Reads back the one string that writeToParcel wrote, null included.
     */
    public StringParcel(Parcel in) {
        text = in.readString();
    }

    public static final Creator<StringParcel> CREATOR = new Creator<StringParcel>() {
        @Override
        public StringParcel createFromParcel(Parcel in) {
            return new StringParcel(in);
        }

        @Override
        public StringParcel[] newArray(int size) {
            return new StringParcel[size];
        }
    };

    public StringParcel(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the wrapped text itself, which may be null.
     */
    @Override
    public String toString() {
        return text;
    }

    /**
     * writeString and readString both preserve null, so a null text comes back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }
}
