/*
 * Finds the local golfer row for the user in UserSettings, inserting one through the content
 * provider when the lookup by user id returns no row.
 */
package com.valrelio.mobile.core.entities;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.valrelio.mobile.core.SkyApp;
import com.valrelio.mobile.core.preferences.UserSettings;

import app.util3.ProviderUriBuilder;

public class GolferLookup {

	private static long createGolfer(Context context) {
		UserSettings settings = UserSettings.getInstance();
		ContentValues values = new ContentValues();
		values.put("name", settings.username);
		values.put("user_id", settings.userId);
		values.put("email", settings.email);

		Uri golferUri = context.getContentResolver().insert(
				ProviderUriBuilder.buildTableUri("golfer"), values);

		// The new row id is parsed from the last path segment of the URI that the insert returns.
		return ContentUris.parseId(golferUri);
	}

	public static long getCurrentGolferId() {
		Context context = SkyApp.getInstance();

		long userId = UserSettings.getInstance().userId.intValue();
		Uri golferUri = ProviderUriBuilder.buildItemUri("golfer/user_id",
				userId);

		// The id is taken from column 0 of the first row. The cursor is closed in finally, also
		// when a new golfer is created.
		Cursor cursor = context.getContentResolver().query(golferUri, null,
				null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
			return createGolfer(context);
		} finally {
			cursor.close();
		}
	}

}
