/*
 * Adds the media URI field that MediaDescription gained in API 23; by extending the API 21
 * classes, the older static helpers stay reachable through these names.
 */
package app.media.compat;

import android.annotation.TargetApi;
import android.media.MediaDescription;
import android.net.Uri;

@TargetApi(23)
class MediaDescriptionCompatApi23 extends MediaDescriptionCompatApi21
	{

		static class BuilderApi23 extends MediaDescriptionCompatApi21.BuilderApi21
			{
				public static void setMediaUri(Object builderObj, Uri mediaUri)
					{
						((MediaDescription.Builder) builderObj).setMediaUri(mediaUri);
					}
			}

		public static Uri getMediaUri(Object descriptionObj)
			{
				return ((MediaDescription) descriptionObj).getMediaUri();
			}
	}
