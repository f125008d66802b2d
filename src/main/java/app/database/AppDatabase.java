/*
 * Owns the app's single SQLite database and offers static helpers for reading typed values out of
 * cursors. getInstance builds one shared helper on the application context. onCreate enables
 * foreign keys and runs the database.sql asset, and onUpgrade runs drop_tables.sql, then rebuilds
 * through onCreate. Most cursor getters resolve a column by name through getColumnIndexOrThrow, so
 * a missing column fails with a clear message instead of reading index -1. The date helpers turn
 * stored epoch seconds into GMT-formatted text.
 */
package app.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.valrelio.skycaddie.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sync.SyncAdapter;

public class AppDatabase extends OrmLiteSqliteOpenHelper
{
    private final static int DATABASE_VERSION = 87;
    private final static String DATABASE_NAME = "data.sqlite";

    /**
     * Matches a whole script token that ends in SET TERM and a new delimiter; group 1 captures
     * that delimiter, so "SET TERM ^ " gives "^".
     */
    private final static String TERM_DELIMETER_PATTERN = "[\\s\\S]*SET\\s+TERM\\s+(\\S+)\\s*";

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built helper to
     * other threads.
     */
    private static volatile AppDatabase instance;
    private final Context context;

    private AppDatabase(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Each pass decodes one level of HTML. With times = 2, "&amp;amp;" becomes "&amp;" and then
     * "&".
     */
    public static String getStrippedString(Cursor cursor, String column, int times)
    {
        String strippedString = getString(cursor, column);

        for (int i = 0; i < times; i++)
        {
            strippedString = Html.fromHtml(strippedString).toString();
        }

        return strippedString;
    }

    /**
     * Returns null for a SQL NULL cell; a missing column still throws through
     * getColumnIndexOrThrow.
     */
    public static String getNullableString(Cursor cursor, String column)
    {
        int columnIndex = getColumnIndexOrThrow(cursor, column);

        if (cursor.isNull(columnIndex))
            return null;

        return cursor.getString(columnIndex);
    }

    public static void putColumn(Cursor cursor, String column, ContentValues values)
    {
        values.put(column, getString(cursor, column));
    }

    // Runs the statements of an asset SQL script; "SET TERM" switches the statement delimiter
    private void runSqlScript(SQLiteDatabase database, String assetName)
    {
        try
        {
            Pattern termPattern = Pattern.compile(TERM_DELIMETER_PATTERN, Pattern.CASE_INSENSITIVE);
            BufferedReader scriptBuffer = new BufferedReader(new InputStreamReader(context.getAssets().open(assetName)));
            Scanner scanner = new Scanner(scriptBuffer);
            // Statements start out split on ';'; blank pieces, such as the whitespace after the
            // last ';', are skipped below.
            scanner.useDelimiter("\\;");

            while (scanner.hasNext())
            {
                // hasNext(pattern) needs the whole next token to match, so only a token ending in
                // SET TERM x switches the delimiter, and that token is consumed without being
                // executed.
                if (scanner.hasNext(termPattern))
                {
                    Matcher matcher = termPattern.matcher(scanner.next(termPattern));

                    if (matcher.find())
                    {
                        Pattern oldDelimeter = scanner.delimiter();

                        // The backslash lets a regex metacharacter such as ^ act as a literal
                        // delimiter.
                        scanner.useDelimiter("\\" + matcher.group(1));
                        // next() leaves the ';' that ended the SET TERM token in the input;
                        // without this skip it would be glued to the front of the next statement
                        // read under the new delimiter.
                        scanner.skip(oldDelimeter);
                    }
                }

                String statement = scanner.next().trim();

                if (!TextUtils.isEmpty(statement))
                    database.execSQL(statement);
            }

            scanner.close();
        }
        catch (IOException e)
        {
            // Wrapping the IOException aborts database creation or upgrade with an unchecked
            // exception.
            throw new IllegalStateException("DATABASE ERROR CREATE OR UPDATE DATABSE", e);
        }
    }

    /**
     * Reads every _id under contentUri. A null cursor gives an empty list, and the cursor is
     * closed on every path.
     */
    public static List<Long> queryIds(Uri contentUri, ContentResolver resolver)
    {
        Cursor cursor = resolver.query(contentUri, new String[] { "_id" }, null, null, null);

        try
        {
            if (cursor == null)
                return new LinkedList<Long>();

            return AppDatabase.getLongList(cursor, 0);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    public static boolean getBoolean(Cursor cursor, String column)
    {
        return getInt(cursor, column) != 0;
    }

    /**
     * Joins the city and state columns: ("Austin", "TX") gives "Austin, TX", ("", "TX") gives
     * "TX", and the result is null when both are empty or null.
     */
    public static String formatCityState(Cursor courseCursor)
    {
        String city = getString(courseCursor, "city");
        String state = getString(courseCursor, "state");

        if (TextUtils.isEmpty(city) && TextUtils.isEmpty(state))
            return null;

        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(city))
            sb.append(city);

        if (!TextUtils.isEmpty(state))
            sb.append(sb.length() > 0 ? ", " + state : state);

        return sb.toString();
    }

    public static int getColumnIndexOrThrow(Cursor cursor, String column)
    {
        int index = cursor.getColumnIndex(column);

        if (index < 0)
            throw new RuntimeException("Column " + column + " not found");

        return index;
    }

    private static Date getDate(Cursor cursor, int columnIndex)
    {
        // dates are stored in seconds since the Unix epoch

        return new Date(cursor.getLong(columnIndex) * 1000);
    }

    /**
     * Uses getColumnIndex rather than getColumnIndexOrThrow, so a missing column passes -1
     * straight to the cursor.
     */
    public static Date getDateByName(Cursor cursor, String columnName)
    {
        int columnIndex = cursor.getColumnIndex(columnName);

        return getDate(cursor, columnIndex);
    }

    /**
     * Same column lookup as getDateByName, with no check for a missing column.
     */
    public static String getFormattedDate(Cursor cursor, String columnName, int dateFormat)
    {
        int columnIndex = cursor.getColumnIndex(columnName);

        return AppDatabase.formatDateColumn(cursor, columnIndex, dateFormat);
    }

    public static double getDouble(Cursor cursor, String column)
    {
        return cursor.getDouble(getColumnIndexOrThrow(cursor, column));
    }

    /**
     * Keeps the application context rather than the caller's, so the shared helper holds no
     * Activity. The second null check inside the lock stops two threads from both constructing it.
     */
    public static AppDatabase getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (AppDatabase.class)
            {
                if (instance == null)
                    instance = new AppDatabase(context.getApplicationContext());
            }
        }

        return instance;
    }

    public static int getInt(Cursor cursor, String column)
    {
        return cursor.getInt(getColumnIndexOrThrow(cursor, column));
    }

    /**
     * Reads the cell as text first, so an empty or NULL cell yields null; otherwise the same cell
     * is read again as an int.
     */
    public static Integer getIntOrNull(Cursor cursor, String column)
    {
        String value = getString(cursor, column);

        if (TextUtils.isEmpty(value))
            return null;

        return getInt(cursor, column);
    }

    public static long getLong(Cursor cursor, String column)
    {
        return cursor.getLong(getColumnIndexOrThrow(cursor, column));
    }

    /**
     * Walks from the first row to the last, which moves the cursor's position. An empty cursor
     * gives an empty list.
     */
    public static List<Long> getLongList(Cursor cursor, int columnIndex)
    {
        List<Long> values = new LinkedList<Long>();

        if (cursor.moveToFirst())
        {
            do
            {
                values.add(cursor.getLong(columnIndex));
            }
            while (cursor.moveToNext());
        }

        return values;
    }

    public static String getString(Cursor cursor, String column)
    {
        return cursor.getString(getColumnIndexOrThrow(cursor, column));
    }

    public static String formatDateColumn(Cursor cursor, int columnIndex, int dateFormat)
    {
        Date date = getDate(cursor, columnIndex);

        return formatDate(date, dateFormat);
    }

    /**
     * dateFormat is a DateFormat style such as DateFormat.MEDIUM. Formatting in GMT keeps the
     * calendar day of the stored epoch value, so 86400 seconds shows as January 2, 1970 whatever
     * the device zone.
     */
    public static String formatDate(Date date, int dateFormat)
    {
        DateFormat format = DateFormat.getDateInstance(dateFormat);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));

        return format.format(date);
    }

    /**
     * Goes through the static instance rather than this; the two are the same object once
     * getInstance has created it.
     */
    public SQLiteDatabase writableDb()
    {
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        // Foreign key enforcement is switched on before the schema script runs.
        database.execSQL("PRAGMA foreign_keys=ON;");

        runSqlScript(database, "database.sql");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        // Every upgrade, whatever oldVersion and newVersion are, drops the tables and rebuilds
        // them from database.sql, so locally stored rows are discarded.
        runSqlScript(database, "drop_tables.sql");

        onCreate(database, connectionSource);

        // The user is told about the update, and a sync tagged "full_sync" is requested through
        // SyncAdapter.
        Toast.makeText(context, R.string.app_successfully_updated, Toast.LENGTH_LONG).show();
        SyncAdapter.requestSync(context, "full_sync");
    }
}
