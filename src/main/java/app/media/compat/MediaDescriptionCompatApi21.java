package app.media.compat;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaDescription;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

/**
 * MediaDescription calls are kept behind Object parameters, so callers never name API 21 types.
 * Call these only on API 21 or later.
 */
@TargetApi(21)
class MediaDescriptionCompatApi21
	{

		static class BuilderApi21
			{
				/**
				 * Every builderObj must come from createBuilder. Any other object throws
				 * ClassCastException.
				 */
				public static Object build2(Object builderObj)
					{
						return ((MediaDescription.Builder) builderObj).build();
					}

				public static Object createBuilder()
					{
						return new MediaDescription.Builder();
					}

				public static void setDescription2(Object builderObj, CharSequence description)
					{
						((MediaDescription.Builder) builderObj).setDescription(description);
					}

				public static void setExtras2(Object builderObj, Bundle extras)
					{
						((MediaDescription.Builder) builderObj).setExtras(extras);
					}

				public static void setIconBitmap2(Object builderObj, Bitmap iconBitmap)
					{
						((MediaDescription.Builder) builderObj).setIconBitmap(iconBitmap);
					}

				public static void setIconUri2(Object builderObj, Uri iconUri)
					{
						((MediaDescription.Builder) builderObj).setIconUri(iconUri);
					}

				public static void setMediaId2(Object builderObj, String mediaId)
					{
						((MediaDescription.Builder) builderObj).setMediaId(mediaId);
					}

				public static void setSubtitle2(Object builderObj, CharSequence subtitle)
					{
						((MediaDescription.Builder) builderObj).setSubtitle(subtitle);
					}

				public static void setTitle2(Object builderObj, CharSequence title)
					{
						((MediaDescription.Builder) builderObj).setTitle(title);
					}
			}

		/**
		 * The parcel must be positioned at a MediaDescription written by writeToParcel2.
		 */
		public static Object fromParcel(Parcel parcel)
			{
				return MediaDescription.CREATOR.createFromParcel(parcel);
			}

		/**
		 * descriptionObj must be a MediaDescription, such as the result of build2 or fromParcel.
		 */
		public static CharSequence getDescription2(Object descriptionObj)
			{
				return ((MediaDescription) descriptionObj).getDescription();
			}

		public static Bundle getExtras2(Object descriptionObj)
			{
				return ((MediaDescription) descriptionObj).getExtras();
			}

		public static Bitmap getIconBitmap2(Object descriptionObj)
			{
				return ((MediaDescription) descriptionObj).getIconBitmap();
			}

		public static Uri getIconUri2(Object descriptionObj)
			{
				return ((MediaDescription) descriptionObj).getIconUri();
			}

		public static String getMediaId2(Object descriptionObj)
			{
				return ((MediaDescription) descriptionObj).getMediaId();
			}

		public static CharSequence getSubtitle2(Object descriptionObj)
			{
				return ((MediaDescription) descriptionObj).getSubtitle();
			}

		public static CharSequence getTitle2(Object descriptionObj)
			{
				return ((MediaDescription) descriptionObj).getTitle();
			}

		/**
		 * The flags are passed unchanged to MediaDescription.writeToParcel.
		 */
		public static void writeToParcel2(Object descriptionObj, Parcel dest, int flags)
			{
				((MediaDescription) descriptionObj).writeToParcel(dest, flags);
			}
	}
