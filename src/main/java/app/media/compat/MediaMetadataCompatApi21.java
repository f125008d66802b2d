/*
 * Writes a framework MediaMetadata, held as Object, into a parcel; needs API 21 and a
 * MediaMetadata argument.
 */
package app.media.compat;

import android.annotation.TargetApi;
import android.media.MediaMetadata;
import android.os.Parcel;

@TargetApi(21)
class MediaMetadataCompatApi21
	{

		public static void writeToParcel(Object metadataObj, Parcel dest, int flags)
			{
				((MediaMetadata) metadataObj).writeToParcel(dest, flags);
			}
	}
