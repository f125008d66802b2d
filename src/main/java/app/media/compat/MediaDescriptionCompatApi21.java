/*
 * Wraps the API 21 framework MediaDescription behind static methods that take and return Object,
 * so callers hold builders and descriptions as plain Objects and only this class names the
 * framework types. A description is made by createBuilder, any of the setters on that same builder
 * object, then build; it can also be read back with fromParcel after writeToParcel. Each method
 * casts its argument, so passing another type throws ClassCastException, and @TargetApi only
 * silences lint, so callers must check the SDK level before calling.
 */
package app.media.compat;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaDescription;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;

@TargetApi(21)
class MediaDescriptionCompatApi21
	{

		static class BuilderApi21
			{
				public static Object build(Object builderObj)
					{
						return ((MediaDescription.Builder) builderObj).build();
					}

				public static Object createBuilder()
					{
						return new MediaDescription.Builder();
					}

				/**
				 * Setters change the builder in place and return nothing, so the same builderObj
				 * must later be passed to build.
				 */
				public static void setDescription(Object builderObj, CharSequence description)
					{
						((MediaDescription.Builder) builderObj).setDescription(description);
					}

				public static void setExtras(Object builderObj, Bundle extras)
					{
						((MediaDescription.Builder) builderObj).setExtras(extras);
					}

				public static void setIconBitmap(Object builderObj, Bitmap iconBitmap)
					{
						((MediaDescription.Builder) builderObj).setIconBitmap(iconBitmap);
					}

				public static void setIconUri(Object builderObj, Uri iconUri)
					{
						((MediaDescription.Builder) builderObj).setIconUri(iconUri);
					}

				public static void setMediaId(Object builderObj, String mediaId)
					{
						((MediaDescription.Builder) builderObj).setMediaId(mediaId);
					}

				public static void setSubtitle(Object builderObj, CharSequence subtitle)
					{
						((MediaDescription.Builder) builderObj).setSubtitle(subtitle);
					}

				public static void setTitle(Object builderObj, CharSequence title)
					{
						((MediaDescription.Builder) builderObj).setTitle(title);
					}
			}

		/**
		 * The parcel must be positioned at a MediaDescription written by writeToParcel.
		 */
		public static Object fromParcel(Parcel parcel)
			{
				// Reads from the parcel's current position and advances past the description.
				return MediaDescription.CREATOR.createFromParcel(parcel);
			}

		/**
		 * descriptionObj must be a MediaDescription, such as the result of build or fromParcel.
		 */
		public static CharSequence getDescription(Object descriptionObj)
			{
				return ((MediaDescription) descriptionObj).getDescription();
			}

		public static Bundle getExtras(Object descriptionObj)
			{
				// Each getter returns what was set on the builder, or null for a field left unset.
				return ((MediaDescription) descriptionObj).getExtras();
			}

		public static Bitmap getIconBitmap(Object descriptionObj)
			{
				return ((MediaDescription) descriptionObj).getIconBitmap();
			}

		public static Uri getIconUri(Object descriptionObj)
			{
				return ((MediaDescription) descriptionObj).getIconUri();
			}

		public static String getMediaId(Object descriptionObj)
			{
				return ((MediaDescription) descriptionObj).getMediaId();
			}

		public static CharSequence getSubtitle(Object descriptionObj)
			{
				return ((MediaDescription) descriptionObj).getSubtitle();
			}

		public static CharSequence getTitle(Object descriptionObj)
			{
				return ((MediaDescription) descriptionObj).getTitle();
			}

		public static void writeToParcel(Object descriptionObj, Parcel dest, int flags)
			{
				((MediaDescription) descriptionObj).writeToParcel(dest, flags);
			}
	}
