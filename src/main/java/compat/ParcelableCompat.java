package compat;

import android.os.Parcelable;

public final class ParcelableCompat {

    /**
     * Wraps the callbacks in a Creator built by ParcelableCreatorFactory.
     */
    public static <T> Parcelable.Creator<T> createCreator(
        ParcelableCreatorCallbacks<T> creator) {
        return ParcelableCreatorFactory.create(creator);
    }
}
