/*
 * Describes one photo that comes either from the server as JSON (a url plus an optional hole
 * number) or from a local File. It can be passed between Android components as a Parcelable.
 * Equality and hashing use all three fields, so a local copy and a remote copy of the same picture
 * are different objects.
 */
package app.photo;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelio.mobile.core.SkyApp;
import com.valrelio.skycaddie.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoFile implements Parcelable {
    /**
     * Parcelable needs this static creator to rebuild single instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<PhotoFile> CREATOR = new Parcelable.Creator<PhotoFile>() {
        public PhotoFile createFromParcel(Parcel in) {
            return new PhotoFile(in);
        }

        public PhotoFile[] newArray(int size) {
            return new PhotoFile[size];
        }
    };
    // hole number this photo is associated with,
    // or null when none is given
    private Integer holeNum;
    private String url;
    private File localFile;

    // used by Parcelable
    private PhotoFile(Parcel data) {
        // Reads the fields in the same order writeToParcel writes them; readValue restores a null
        // hole number as null.
        holeNum = (Integer) data.readValue(Integer.class.getClassLoader());
        url = data.readString();
        localFile = (File) data.readSerializable();
    }

    public PhotoFile(File localFile) {
        this.localFile = localFile;
    }

    public PhotoFile(JSONObject result) throws JSONException {
        // A JSON null HoleNum becomes null instead of failing in getInt, while a missing url makes
        // getString throw.
        holeNum = result.isNull("HoleNum") ? null : result.getInt("HoleNum");
        url = result.getString("url");
    }

    public String getScaledUrl() {
        // Appends with "&", so url is expected to already carry a query string, e.g. "…?id=7"
        // becomes "…?id=7&scaling=fit".
        return url + "&scaling=fit";
    }

    public Integer getHoleNum() {
        return holeNum;
    }

    public File getLocalFile() {
        return localFile;
    }

    public String getThumbnailUrl() {
        // Width and height limits share one pixel size from resources; for 120 px the suffix is
        // "&scaling=fit&maxwidth=120&maxheight=120&scaling=crop".
        String dim = Integer.toString(
                SkyApp.getInstance().getResources().getDimensionPixelSize(
                        R.dimen.note_in_grid_width));
        return url + "&scaling=fit&maxwidth=" + dim
                + "&maxheight=" + dim + "&scaling=crop";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean hasUrl() {
        // False for photos built from a local File, whose url stays null.
        return url != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhotoFile that = (PhotoFile) o;

        if (holeNum != null ? !holeNum.equals(that.holeNum) : that.holeNum != null)
            return false;

        if (localFile != null ? !localFile.equals(that.localFile) : that.localFile != null)
            return false;

        if (url != null ? !url.equals(that.url) : that.url != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = holeNum != null ? holeNum.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (localFile != null ? localFile.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "GeneralizedPhotoFile{" +
                "mHoleIndex=" + holeNum +
                ", mUrl='" + url + '\'' +
                ", mLocalFile=" + localFile +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used instead of writeInt so that a null hole number survives the round
        // trip.
        dest.writeValue(holeNum);
        dest.writeString(url);
        dest.writeSerializable(localFile);
    }
}
