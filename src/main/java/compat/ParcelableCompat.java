/*
 * Turns ParcelableCompatCreatorCallbacks into a Parcelable.Creator by wrapping them in
 * ParcelableCreatorAdapter, which forwards each creator call to those callbacks.
 */
package compat;

import android.os.Parcelable;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

public final class ParcelableCompat {

    /**
     * Wraps the callbacks in a ParcelableCreatorAdapter.
     */
    public static <T> Parcelable.Creator<T> createCreator(
        ParcelableCompatCreatorCallbacks<T> creator) {
        return new ParcelableCreatorAdapter<T>(creator);
    }
}
