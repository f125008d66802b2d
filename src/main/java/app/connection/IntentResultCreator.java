/*
 * Serializes IntentResult as a safe parcel with field 1 for the version, 2 for the result code and
 * 3 for the Intent, and parses it back.
 */
package app.connection;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class IntentResultCreator implements Parcelable.Creator {
    static void writeResult(IntentResult intentResult, Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, intentResult.versionCode);
        SafeParcelWriter.writeInt(parcel, 2, intentResult.getResultCode());
        SafeParcelWriter.writeParcelable(parcel, 3, intentResult.getData(), flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }

    /**
     * Fields may arrive in any order; ids other than 1, 2 and 3 are skipped, and a missing field
     * keeps its default of 0 or null. Reading must end exactly at the header's end position. If
     * the position ends up past it, a ParseException is thrown whose message carries that end.
     */
    public IntentResult readResult(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int resultCode = 0;
        Intent intent = null;
        int versionCode = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                versionCode = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId == 2) {
                resultCode = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId != 3) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                intent = SafeParcelReader.createParcelable(parcel, header, Intent.CREATOR);
            }
        }
        if (parcel.dataPosition() == end) {
            return new IntentResult(versionCode, resultCode, intent);
        }
        StringBuilder sb = new StringBuilder(37);
        sb.append("Overread allowed size end=");
        sb.append(end);
        throw new SafeParcelReader.ParseException(sb.toString(), parcel);
    }

    public IntentResult[] createArray(int size) {
        return new IntentResult[size];
    }

    /**
     * Both Creator methods delegate to the typed versions.
     */
    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        return readResult(parcel);
    }
}
