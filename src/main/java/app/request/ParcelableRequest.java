/*
 * A named request with a description, code, label, retry count, timeout, cancel flag and an
 * optional Parcelable extra. It can be passed through a Parcel and handed to an ActionListener.
 * writeToParcel and the Parcel constructor must keep the same field order. The listener set with
 * setListener is never written, so a request rebuilt through CREATOR has a null listener.
 */
package app.request;

import android.os.Parcel;
import android.os.Parcelable;

import app.dispatch.ActionListener;

public class ParcelableRequest implements Parcelable {

    /**
     * Both constructors overwrite these through init, so only listener keeps its initial value
     * here.
     */
    protected String name = null;
    protected String description = null;
    protected int code = -1;
    protected String label = null;
    protected int retryCount = -1;
    protected int timeout = 5000;
    protected boolean cancelable = false;
    protected Parcelable extra = null;

    /**
     * The result callback, held only in memory and not parcelled.
     */
    protected Listener listener = null;

    public interface Listener {
        void onSuccess(Parcelable res);
        void onFailure(Parcelable err);
    }

    public ParcelableRequest(String name, String description, int code, String label,
                             int retryCount, int timeout, boolean cancelable, Parcelable extra) {
        init(name, description, code, label, retryCount, timeout, cancelable, extra);
    }

    protected ParcelableRequest(Parcel in) {
        // Reads in the order writeToParcel writes: name, description, code, label, retryCount,
        // timeout, cancelable as an int where non-zero means true, then extra loaded with this
        // class's ClassLoader.
        init(in.readString(), in.readString(), in.readInt(), in.readString(),
                in.readInt(), in.readInt(), in.readInt() != 0,
                in.readParcelable(ParcelableRequest.class.getClassLoader()));
    }

    public static final Parcelable.Creator<ParcelableRequest> CREATOR =
            new Parcelable.Creator<ParcelableRequest>() {
                @Override
                public ParcelableRequest createFromParcel(Parcel in) {
                    return new ParcelableRequest(in);
                }

                @Override
                public ParcelableRequest[] newArray(int size) {
                    return new ParcelableRequest[size];
                }
            };

    /**
     * Shared by both constructors, so every field except listener is assigned in one place.
     */
    private void init(String name, String description, int code, String label,
                      int retryCount, int timeout, boolean cancelable, Parcelable extra) {
        this.name = name;
        this.description = description;
        this.code = code;
        this.label = label;
        this.retryCount = retryCount;
        this.timeout = timeout;
        this.cancelable = cancelable;
        this.extra = extra;
    }

    public String getDescription() {
        return description;
    }

    public String getLabel() {
        return label;
    }

    public ParcelableRequest.Listener getListener() {
        return listener;
    }

    public Parcelable getExtra() {
        return extra;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getTimeout() {
        return timeout;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public ParcelableRequest setListener(ParcelableRequest.Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Passes this request to visitor.handle; no other work is done here.
     */
    public void accept(ActionListener visitor) {
        visitor.handle(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeInt(this.code);
        dest.writeString(this.label);
        dest.writeInt(this.retryCount);
        dest.writeInt(this.timeout);
        // The boolean travels as 1 or 0, and the Parcel constructor reads it back by comparing
        // with 0.
        dest.writeInt(this.cancelable ? 1 : 0);
        // The extra is written last, with flags 0, matching the final readParcelable.
        dest.writeParcelable(extra, 0);
    }
}
