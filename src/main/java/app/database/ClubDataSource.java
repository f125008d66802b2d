/*
 * Routes delete, insert, query and update calls for clubs to SQLite by an integer URI type. Type
 * 46 works on the user_clubs table and type 47 on the clubs table. Any other type throws
 * IllegalArgumentException naming the URI. The instance only wraps a SQLiteDatabase supplied by
 * its creator.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ClubDataSource
{
    private final SQLiteDatabase database;

    public ClubDataSource(SQLiteDatabase database)
    {
        this.database = database;
    }

    /**
     * Returns the number of deleted rows as reported by SQLiteDatabase.delete.
     */
    public int deleteClub(Uri uri, String selection, String[] selectionArgs, int uriType)
    {
        int rowsDeleted;

        switch (uriType)
        {
            case 46:
                rowsDeleted = database.delete("user_clubs", selection, selectionArgs);
                break;
            case 47:
                rowsDeleted = database.delete("clubs", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return rowsDeleted;
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails.
     */
    public long insertClub(Uri uri, ContentValues values, int uriType)
    {
        long id;

        switch (uriType)
        {
            case 46:
                id = database.insert("user_clubs", null, values);
                break;
            case 47:
                id = database.insert("clubs", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return id;
    }

    public Cursor queryClubs(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, int uriType)
    {
        Cursor cursor;

        switch (uriType)
        {
            case 46:
                // User clubs come back joined to their club definition by club_type, with a fixed
                // column list and ordered by clubs.sort_order. The projection and sortOrder
                // arguments are not used.
                cursor = database.query("user_clubs INNER JOIN clubs ON user_clubs.club_type=clubs.type",
                        new String[]{ "user_clubs._id", "user_clubs.tag", "clubs.name", "clubs.class", "user_clubs.club_type", "clubs.number", "user_clubs.range"},
                        selection,
                        selectionArgs,
                        null,
                        null,
                        "clubs.sort_order"
                );
                break;
            case 47:
                // Lists every club, including those with no matching user club; userclub_id is
                // NULL for those rows. The caller's selection, arguments, projection and sort
                // order are all unused here.
                cursor = database.query("clubs LEFT OUTER JOIN user_clubs ON user_clubs.club_type=clubs.type",
                        new String[]{ "clubs._id", "clubs.name", "clubs.class", "clubs.type", "user_clubs._id AS userclub_id" },
                        null,
                        null,
                        null,
                        null,
                        "clubs.sort_order"
                );
                break;
            default:
                throw new IllegalArgumentException("Unknown URI : " + uri);
        }

        return cursor;
    }

    /**
     * Returns the number of rows SQLiteDatabase.update changed in the table picked by uriType.
     */
    public int updateClub(Uri uri, ContentValues values, String selection, String[] selectionArgs, int uriType)
    {
        int rowsUpdated;

        switch (uriType)
        {
            case 46:
                rowsUpdated = database.update("user_clubs", values, selection, selectionArgs);
                break;
            case 47:
                rowsUpdated = database.update("clubs", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return rowsUpdated;
    }
}
