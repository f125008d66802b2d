/*
 * Exposes two fixed course map files through a content URI authority read from resources: the URI
 * path names the file, and openFile returns a descriptor on it in the caller's mode. The URI
 * matcher maps each name in FILES to its array index, so a match code doubles as an index into
 * FILES. Files live under the app's files folder in crowe/ with a .crowe suffix, and
 * deleteCachedFiles removes both directly without going through a URI. query, insert, delete and
 * update do nothing and report no rows.
 */
package com.valrelio.mobile.core.crowe;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.valrelio.skycaddie.R;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Keeps the stored (encrypted) course map files: /latest for the last downloaded course, /demo for
 * the demo course. openFile serves them for reading and writing; there are no rows.
 */
public class CroweContentProvider extends ContentProvider {

    /**
     * Each name is both a URI path and a file name; its index here is the match code used by
     * openFile.
     */
    private static final String[] FILES = {"latest", "demo"};

    private UriMatcher matcher;

    /**
     * For example the name "demo" gives <filesDir>/crowe/demo.crowe.
     */
    private static File getFile(Context context, String name) {
        return new File(new File(context.getFilesDir(), "crowe"), name + ".crowe");
    }

    /**
     * Deletes the stored course map files.
     */
    public static void deleteCachedFiles(Context context) {
        for (String name : FILES) {
            // The delete result is ignored, so a file that is already gone is not an error.
            getFile(context, name).delete();
        }
    }

    @Override
    public boolean onCreate() {
        String authority = getContext().getString(R.string.content_provider_crowe);
        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        for (int i = 0; i < FILES.length; i++) {
            matcher.addURI(authority, FILES[i], i);
        }
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = matcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new FileNotFoundException("Unknown uri " + uri);
        }
        File file = getFile(getContext(), FILES[match]);
        // Creates the crowe folder on first use so a write-mode open can create the file; reading
        // a file that does not exist still throws FileNotFoundException from
        // ParcelFileDescriptor.open.
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI, matched or not, reports this generic binary type.
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
