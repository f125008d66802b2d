/*
 * Routes delete, insert, query and update calls to two SQLite tables by an integer match code the
 * caller has already resolved from the URI. Code 45 selects the shots table, 43 the round table,
 * and 44 the shots of the round whose id is the URI's second path segment. Delete and insert
 * accept 43 and 45, query accepts all three, and update accepts 43 and 44. Any other code throws
 * IllegalArgumentException naming the URI.
 */
package com.valrelio.mobile.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ShotTrackingStore {

	private SQLiteDatabase database;

	ShotTrackingStore(SQLiteDatabase database) {
		this.database = database;
	}

	int delete(Uri uri, String selection, String[] selectionArgs, int code) {
		switch (code) {
		case 45:
			return database.delete("shot_tracking_shots", selection,
					selectionArgs);
		case 43:
			return database.delete("shot_tracking_round", selection,
					selectionArgs);
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	long insert(Uri uri, ContentValues values, int code) {
		switch (code) {
		case 45:
			return database.insert("shot_tracking_shots", null, values);
		case 43:
			return database.insert("shot_tracking_round", null, values);
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, int code) {
		Cursor cursor;
		String shotTrackingId;
		switch (code) {
		case 44:
			// For code 44 the caller's selection and arguments are ignored. Rows are filtered only
			// by the round id taken from path segment index 1.
			shotTrackingId = uri.getPathSegments().get(1);
			cursor = database.query("shot_tracking_shots", projection,
					"shot_tracking_round_id = ? ",
					new String[] { shotTrackingId }, null, null, sortOrder);
			break;
		case 45:
			cursor = database.query("shot_tracking_shots", projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		case 43:
			cursor = database.query("shot_tracking_round", projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return cursor;
	}

	int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs, int code) {

		switch (code) {
		case 44:
			String shotTrackingId = uri.getPathSegments().get(1);
			// The round id from the path is written into the values, so every row matched by the
			// caller's selection gets that round id; the selection itself is not narrowed.
			values.put("shot_tracking_round_id", shotTrackingId);
			return database.update("shot_tracking_shots", values, selection,
					selectionArgs);
		case 43:
			return database.update("shot_tracking_round", values, selection,
					selectionArgs);
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

	}
}
