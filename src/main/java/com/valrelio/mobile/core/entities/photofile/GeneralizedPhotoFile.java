/*
 * Models a photo that is either a local file or a server URL, with an optional hole number. A
 * local capture uses the File constructor, and a server record uses the JSON constructor, which
 * reads "HoleNum" and "url". Instances move between Android components as Parcelables, so the
 * parcel constructor must read fields in the order writeToParcel writes them. The URL helpers add
 * scaling query parameters to the stored url.
 */
package com.valrelio.mobile.core.entities.photofile;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelio.mobile.core.SkyApp;
import com.valrelio.skycaddie.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralizedPhotoFile implements Parcelable {

    /**
     * Rebuilds instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<GeneralizedPhotoFile> CREATOR = new Parcelable.Creator<GeneralizedPhotoFile>() {
        @Override
        public GeneralizedPhotoFile createFromParcel(Parcel in) {
            return new GeneralizedPhotoFile(in);
        }

        @Override
        public GeneralizedPhotoFile[] newArray(int size) {
            return new GeneralizedPhotoFile[size];
        }
    };
    private Integer holeIndex;
    private String url;
    private File localFile;

    /**
     * Reads hole index, url and file in the order writeToParcel writes them; if one order changes
     * without the other, the fields are misread.
     */
    private GeneralizedPhotoFile(Parcel in) {
        holeIndex = (Integer) in.readValue(Integer.class.getClassLoader());
        url = in.readString();
        localFile = (File) in.readSerializable();
    }

    /**
     * Only the file is set, so holeIndex and url stay null and hasUrl returns false.
     */
    public GeneralizedPhotoFile(File localFile) {
        this.localFile = localFile;
    }

    public GeneralizedPhotoFile(JSONObject json) throws JSONException {
        // A JSON null "HoleNum" gives a null index rather than 0; getString throws JSONException
        // when "url" is absent.
        holeIndex = json.isNull("HoleNum") ? null : Integer.valueOf(json.getInt("HoleNum"));
        url = json.getString("url");
    }

    public Integer getHoleIndex() {
        return holeIndex;
    }

    public File getLocalFile() {
        return localFile;
    }

    /**
     * The pixel size of the grid-cell dimension caps both width and height; for 120 px the result
     * ends "&scaling=fit&maxwidth=120&maxheight=120&scaling=crop". Text is appended with "&", so
     * url must already hold a query part.
     */
    public String getScaledUrl() {
        String size = Integer.toString(SkyApp.getInstance().getResources().getDimensionPixelSize(R.dimen.note_in_grid_width));
        return url + "&scaling=fit&maxwidth=" + size + "&maxheight=" + size + "&scaling=crop";
    }

    public String getFitUrl() {
        return url + "&scaling=fit";
    }

    /**
     * False for instances built from a local File.
     */
    public boolean hasUrl() {
        return url != null;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeneralizedPhotoFile that = (GeneralizedPhotoFile) o;

        // Two null fields count as equal, and all three fields must match.
        return !(holeIndex != null ? !holeIndex.equals(that.holeIndex) : that.holeIndex != null) &&
                !(localFile != null ? !localFile.equals(that.localFile) :
                        that.localFile != null) && !(url != null ? !url.equals(that.url) :
                that.url != null);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects get equal hashes.
        int result = holeIndex != null ? holeIndex.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (localFile != null ? localFile.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "GeneralizedPhotoFile{" +
                "mHoleIndex=" + holeIndex +
                ", mUrl='" + url + '\'' +
                ", mLocalFile=" + localFile +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue stores a type tag, so a null hole index comes back as null.
        dest.writeValue(holeIndex);
        dest.writeString(url);
        dest.writeSerializable(localFile);
    }
}
