/*
 * Result and Parcelable in one type, written and read as three numbered fields by
 * IntentResultCreator.
 */
package app.connection;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/**
 * Parcelable holding an activity result code and optional data Intent. Status depends only on the
 * code: 0 gives Status.RESULT_SUCCESS, any other code Status.RESULT_CANCELED.
 */
public class IntentResult extends AbstractSafeParcelable implements Result {
    public static final Parcelable.Creator<IntentResult> CREATOR = new IntentResultCreator();
    private Intent data;
    private int resultCode;
    /**
     * Written as field 1; the public constructors set it to 2, and a parceled copy keeps the value
     * it was read with.
     */
    final int versionCode;

    /**
     * Result code 0 with no data, so its status is a success.
     */
    public IntentResult() {
        this(0, (Intent) null);
    }

    /**
     * Used by the reader to rebuild an instance with the parceled version.
     */
    IntentResult(int versionCode, int resultCode, Intent intent) {
        this.versionCode = versionCode;
        this.resultCode = resultCode;
        this.data = intent;
    }

    public IntentResult(int resultCode, Intent intent) {
        this(2, resultCode, intent);
    }

    @Override
    public Status getStatus() {
        return this.resultCode == 0 ? Status.RESULT_SUCCESS : Status.RESULT_CANCELED;
    }

    public int getResultCode() {
        return this.resultCode;
    }

    public Intent getData() {
        return this.data;
    }

    /**
     * Delegates to IntentResultCreator so that writing and reading share one field layout.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        IntentResultCreator.writeResult(this, parcel, flags);
    }
}
