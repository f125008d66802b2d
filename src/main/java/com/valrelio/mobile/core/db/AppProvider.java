/*
 * Implements a content provider that maps URIs under one authority onto SQLite tables for courses,
 * tees, golfers, stat types and options, settings, scores and their details, and hands
 * shot-tracking and club URIs to two helper objects. Each operation matches the URI to an integer
 * code, then picks a table or join and builds a where clause, often combining an id from the path
 * with the caller's selection. onCreate must run first, because it opens the database and builds
 * the helpers that the query and write methods use. Writes notify observers of the URI they
 * touched; delete and update do so only when rows changed. While applyBatch or bulkInsert runs, a
 * per-thread flag holds those notifications back until the whole set has finished.
 */
package com.valrelio.mobile.core.db;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import app.database.AppDatabase;
import app.database.ClubDataSource;
import app.util3.AppLinks;

import com.valrelio.mobile.core.entities.StatType;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Routes every URI under the com.valrelio.mobile.AppProvider authority to a table in one shared
 * writable database. Shot tracking and club URIs are handed to their helpers together with the
 * match code, so each helper can tell the variants apart.
 */
public class AppProvider extends ContentProvider {
    /**
     * Built once in the static block and shared by all instances; match() returns one of the codes
     * below, or NO_MATCH for any URI not registered there.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Match codes are plain labels used only by the switch statements. Their values are all
     * distinct, and their numeric order carries no meaning.
     */
    private static final int STAT_TYPE = 10;
    private static final int STAT_TYPE_ID = 11;
    private static final int STAT_TYPE_STAT_OPTION = 31;
    private static final int STAT_OPTION = 16;
    private static final int COURSE = 1;
    private static final int COURSE_ID = 2;
    private static final int COURSE_TEE = 4;
    private static final int COURSE_TEE_ID = 5;
    private static final int GOLFER = 6;
    private static final int GOLFER_USER_ID = 8;
    private static final int SETTINGS = 12;
    private static final int SETTINGS_ID = 13;
    private static final int SCORE = 17;
    private static final int SCORE_ID = 18;
    private static final int SCORE_DETAIL = 19;
	private static final int SCORE_SUMMARY = 20;
	private static final int SCORE_HOLE = 21;
	private static final int SCORE_DETAIL_ALL_HOLES = 23;
    private static final int SCORE_STAT = 25;
    private static final int SCORE_STAT_AVERAGES = 26;
    private static final int SCORE_STAT_TYPE_SUMS = 27;
    private static final int SCORE_STAT_BY_SCORE_ID = 33;
	private static final int SCORE_SYNC_HEADER = 34;
    private static final int USER_CLUBS = 46;
    private static final int CLUBS = 47;
    private static final int SEARCH_SUGGEST = 3;
    private static final int SHOT_TRACKING_ROUND = 43;
    private static final int SHOT_TRACKING_ROUND_ROUND_ID = 44;
	private static final int SHOT_TRACKING_SHOT = 45;
	private static final int SCORE_STAT_TYPE = 15;

    static {
        // With NO_MATCH as the root code, an unregistered URI matches as NO_MATCH and falls into
        // the default branch of each switch, which throws IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // The bare form and the form with a trailing query string share one code; "*" accepts any
        // text in a segment, while "#" accepts digits only.
        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "search_suggest_query", SEARCH_SUGGEST);
        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "search_suggest_query/*", SEARCH_SUGGEST);

        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "course", COURSE);
        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "course/#", COURSE_ID);

        // In course/#/tee and course/#/tee/#, path segment index 1 is the course id, and the
        // methods below read it with getPathSegments().get(1).
        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "course/#/tee", COURSE_TEE);
        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "course/#/tee/#", COURSE_TEE_ID);

        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "golfer", GOLFER);
        // The trailing number is a user_id, not the row _id; query filters golfer.user_id on it.
        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "golfer/user_id/#", GOLFER_USER_ID);

        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "stat_type", STAT_TYPE);
        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "stat_type/#", STAT_TYPE_ID);
        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "stat_type/#/stat_option", STAT_TYPE_STAT_OPTION);

        // The number is a score _id; query ignores the caller's projection, selection and sort for
        // this route and uses fixed ones.
        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "score_stat_by_score_id/#", SCORE_STAT_BY_SCORE_ID);

        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "settings", SETTINGS);
        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "settings/#", SETTINGS_ID);


		// "score/stat_type" does not clash with "score/#", because "#" matches only digits and
		// "stat_type" is not numeric.
		uriMatcher.addURI("com.valrelio.mobile.AppProvider", "score/stat_type", SCORE_STAT_TYPE);
        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "stat_option", STAT_OPTION);

        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "score", SCORE);
        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "score/#", SCORE_ID);
        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "score/#/detail", SCORE_DETAIL);
		uriMatcher.addURI("com.valrelio.mobile.AppProvider", "score/#/detail_all_holes", SCORE_DETAIL_ALL_HOLES);
		uriMatcher.addURI("com.valrelio.mobile.AppProvider", "score/#/summary", SCORE_SUMMARY);
		uriMatcher.addURI("com.valrelio.mobile.AppProvider", "score/#/hole", SCORE_HOLE);
        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "score_stat", SCORE_STAT);
        // The number in score_stat/# is a stat_type_id. Query returns that type's summed tracked
        // and total values across all score_stat rows.
        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "score_stat/#", SCORE_STAT_TYPE_SUMS);
        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "score_stat_averages", SCORE_STAT_AVERAGES);
		uriMatcher.addURI("com.valrelio.mobile.AppProvider", "score_sync_header", SCORE_SYNC_HEADER);

        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "shot_tracking_round", SHOT_TRACKING_ROUND);
        // This path carries no id segment; the shot-tracking helper receives the match code and
        // tells this route apart from the other two by it alone.
        uriMatcher.addURI("com.valrelio.mobile.AppProvider", "shot_tracking_shots_by_round", SHOT_TRACKING_ROUND_ROUND_ID);
		uriMatcher.addURI("com.valrelio.mobile.AppProvider", "shot_tracking_shots", SHOT_TRACKING_SHOT);

		uriMatcher.addURI("com.valrelio.mobile.AppProvider", "clubs", CLUBS);
		uriMatcher.addURI("com.valrelio.mobile.AppProvider", "user_clubs", USER_CLUBS );

	}

    /**
     * Set in onCreate and handed to both helpers, so direct table access and helper access use the
     * same database handle.
     */
    private SQLiteDatabase database;
    private ShotTrackingStore shotTrackingHelper;
    private ClubDataSource clubHelper;
    /**
     * Checked in notifyUriChanged together with the per-thread flag; while it is false, no change
     * notifications go out from this provider.
     */
    private boolean notifyEnabled = true;
    /**
     * Per-thread marker: a non-null value means the current thread is inside applyBatch or
     * bulkInsert, so nested insert, update and delete calls skip their own notifications. Other
     * threads keep notifying normally.
     */
    private final ThreadLocal<Boolean> notifySuppressed = new ThreadLocal<Boolean>();

    /**
     * Builds an Android cursor MIME type, for example buildMimeType("course", true) gives
     * "vnd.android.cursor.dir/course" and buildMimeType("course", false) gives
     * "vnd.android.cursor.item/course".
     */
    private static String buildMimeType(String type, boolean multiple) {
        return String.format("vnd.android.cursor.%s/%s", multiple ? "dir" : "item", type);
    }

    /**
     * Notifies observers that the given uri changed, unless notifications are suppressed
     * while a batch or bulk operation is running.
     */
    private void notifyUriChanged(Uri uri) {
        // Notifies only when notifications are enabled, no batch is active on this thread, and the
        // URI is non-null.
        if (notifyEnabled && notifySuppressed.get() == null && uri != null)
            getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Returns the three columns the platform search UI reads: _id, the course name aliased as the
     * suggestion's text line, and _id again as the intent data id. The caller's projection is not
     * used.
     */
    private Cursor queryCourseSuggestions(String query) {
        // The term is wrapped in percent signs for a substring match. For example, "pine" becomes
        // "%pine%", which matches "Pine Valley" and "Whispering Pines"; SQLite's LIKE ignores
        // ASCII case by default.
        Cursor cursor = database.query("course",
                new String[]{BaseColumns._ID, String.format("%s as %s", "name",
                        SearchManager.SUGGEST_COLUMN_TEXT_1),
                        String.format("%s as %s", BaseColumns._ID, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)},
                "name" + " like ?", new String[]{String.format("%%%s%%", query)}, null, null, null);
        return cursor;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        // One result slot per operation; each operation is applied with this array so it can read
        // values produced by earlier operations in the same batch.
        ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        int i = 0;
        // Set before the transaction starts so that every insert, update and delete run by the
        // operations below skips its own notification.
        notifySuppressed.set(Boolean.TRUE);
        // All operations share one transaction. If any operation throws, setTransactionSuccessful
        // is never reached, and endTransaction rolls back every change made in the batch.
        database.beginTransaction();
        int o = 0;
        try {
            for (ContentProviderOperation op : operations)
                results[o++] = op.apply(this, results, ++i);
            database.setTransactionSuccessful();
        } catch (OperationApplicationException e) {
            // OperationApplicationException is rethrown unchecked, so callers of this override see
            // a RuntimeException instead of the checked exception.
            throw new RuntimeException("Batch failed", e);
        } finally {
            // Both the transaction end and the flag removal sit in finally, so the thread is never
            // left with notifications suppressed, even after a failure.
            database.endTransaction();
            notifySuppressed.remove();
        }

        // all operations completed successfully, notify
        HashSet<Uri> notifications = new HashSet<Uri>();
        for (ContentProviderOperation op : operations) {
            Uri uri = op.getUri();
            // Only the course, settings, stat_type and golfer families are mapped here. Operations
            // on tees, scores, shot tracking or clubs produce no notification from a batch, and a
            // course/#/tee URI does not match COURSE_ID.
            switch (uriMatcher.match(uri)) {
                case COURSE:
                case COURSE_ID:
                    // The notification goes to the collection URI built from AppLinks.providerUri,
                    // not to the row URI the operation used.
                    notifications.add(Uri.withAppendedPath(AppLinks.providerUri, "course"));
                    break;
                case SETTINGS:
                case SETTINGS_ID:
                    notifications.add(Uri.withAppendedPath(AppLinks.providerUri, "settings"));
                    break;
                case STAT_TYPE:
                case STAT_TYPE_ID:
                    notifications.add(Uri.withAppendedPath(AppLinks.providerUri, "stat_type"));
                    break;
                case GOLFER:
                    notifications.add(Uri.withAppendedPath(AppLinks.providerUri, "golfer"));
                    break;
            }
        }
        for (Uri uri : notifications)
            notifyUriChanged(uri);
        return results;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Suppression makes each row insert skip its notification; one notification for the whole
        // URI is sent after the loop.
        notifySuppressed.set(Boolean.TRUE);
        try {
            // Rows are inserted one at a time with no enclosing transaction here. If one insert
            // throws, the rows before it stay inserted, the finally clears the flag, and no
            // notification is sent.
            for (ContentValues cv : values)
                insert(uri, cv);
        } finally {
            notifySuppressed.remove();
        }
        notifyUriChanged(uri);
        // Returns the number of value sets supplied, not the number of rows actually written. An
        // empty array returns 0 but still notifies.
        return values.length;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        // Defaults to "course" so the two course branches can use it directly; every other branch
        // overwrites it.
        String tableName = "course";
        int affected;
        switch (match) {
            case COURSE:
                affected = database.delete(tableName, selection, selectionArgs);
                break;
            case COURSE_ID:
                // The id from the last path segment is bound as an argument, and the caller's
                // selection is ignored for this route.
                affected = database.delete(tableName, BaseColumns._ID + "=?", new String[]{uri.getLastPathSegment()});
                break;
            case COURSE_TEE:
                tableName = "course_tee";
                // The course id from the path is placed in the where text, and the caller's
                // selection is ANDed on. For example, course/12/tee with selection "name=?"
                // becomes "course_id = 12  and name=?", and selectionArgs bind only the caller's
                // placeholders.
                selection = String.format("%s = %s %s", "course_id", uri.getPathSegments()
                        .get(1), (TextUtils.isEmpty(selection) ? "" : " and " + selection));
                affected = database.delete(tableName, selection, selectionArgs);
                break;
            case COURSE_TEE_ID:
                tableName = "course_tee";
                // The tee id and the course id are both required, so a tee id under the wrong
                // course deletes nothing.
                affected = database.delete(tableName, String.format("%s=? and %s=?", BaseColumns._ID, "course_id"), new String[]{
                        uri.getLastPathSegment(), uri.getPathSegments().get(1)});
                break;
            case GOLFER:
                tableName = "golfer";
                affected = database.delete(tableName, selection, selectionArgs);
                break;
	        case SCORE_STAT:
		        tableName = "score_stat";
				affected = database.delete(tableName, selection, selectionArgs);
		        break;
            case SETTINGS:
                tableName = "settings";
                affected = database.delete(tableName, selection, selectionArgs);
                break;
            case SETTINGS_ID:
                tableName = "settings";
                affected = database.delete(tableName, BaseColumns._ID + "=?", new String[]{uri.getLastPathSegment()});
                break;
            case STAT_TYPE:
                tableName = "stat_type";
                affected = database.delete(tableName, selection, selectionArgs);
                break;
            case STAT_TYPE_ID:
                tableName = "stat_type";
                affected = database.delete(tableName, BaseColumns._ID + "=?", new String[]{uri.getLastPathSegment()});
                break;
            case STAT_OPTION:
                tableName = "stat_option";
                affected = database.delete(tableName, selection, selectionArgs);
                break;
            case SCORE:
                tableName = "score";
                affected = database.delete(tableName, selection, selectionArgs);
                break;
            case SCORE_ID:
                tableName = "score";
                affected = database.delete(tableName, BaseColumns._ID + "=?", new String[]{uri.getLastPathSegment()});
                break;
            case SCORE_DETAIL:
                tableName = "score_detail";
                // Same pattern as the tee branch: score/40/detail with no selection gives
                // "score_id = 40 ", which removes every detail row of that score.
                String sql = String.format("%s = %s %s", "score_id", uri.getPathSegments().get(1),
                        (TextUtils.isEmpty(selection) ? "" : " and " + selection));
                affected = database.delete(tableName, sql, selectionArgs);
                break;
            case SHOT_TRACKING_SHOT:
            case SHOT_TRACKING_ROUND:
            case SHOT_TRACKING_ROUND_ROUND_ID:
                // The match code is passed along so the helper can tell its three routes apart.
                affected = shotTrackingHelper.delete(uri, selection, selectionArgs, match);
                break;
            case USER_CLUBS:
            case CLUBS:
                affected = clubHelper.deleteClub(uri, selection, selectionArgs, match);
                break;
            // Routes registered in the matcher but not handled here, such as golfer/user_id/# or
            // the score summary and hole routes, also reach this throw.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are told only when rows were actually removed, and the URI notified is the one
        // passed in.
        if (affected > 0)
            notifyUriChanged(uri);
        return affected;
    }

    @Override
    public String getType(Uri uri) {
        // Only the routes listed here have a MIME type. Any other registered route, such as score
        // details, shot tracking or clubs, throws like an unknown URI.
        switch (uriMatcher.match(uri)) {
            case COURSE:
                return buildMimeType("course", true);
            case COURSE_ID:
                return buildMimeType("course", false);
            case COURSE_TEE:
                return buildMimeType("tee", true);
            case COURSE_TEE_ID:
                return buildMimeType("tee", false);
            case GOLFER:
                return buildMimeType("golfer", true);
            case GOLFER_USER_ID:
                // Yields "vnd.android.cursor.item/golfer/user_id", a single golfer looked up by
                // user id.
                return buildMimeType("golfer" + "/user_id", false);
            case SETTINGS:
                return buildMimeType("settings", true);
            case SETTINGS_ID:
                return buildMimeType("settings", false);
            case STAT_OPTION:
                return buildMimeType("stat_option", true);
            case STAT_TYPE:
                return buildMimeType("stat_type", true);
            case STAT_TYPE_ID:
                return buildMimeType("stat_type", false);
            case SCORE:
                return buildMimeType("score", true);
            case SCORE_ID:
                return buildMimeType("score", false);
            case SEARCH_SUGGEST:
                // Search suggestion URIs report the platform's fixed suggestion MIME type instead
                // of one built by buildMimeType.
                return SearchManager.SUGGEST_MIME_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, android.content.ContentValues values) {
        int match = uriMatcher.match(uri);
        String tableName;
        long rowId;
        switch (match) {
            case COURSE:
                tableName = "course";
                rowId = database.insert(tableName, null, values);
                break;
            case COURSE_TEE:
                tableName = "course_tee";
                // The caller's ContentValues object is modified: course_id is set from path
                // segment index 1 and replaces any course_id the caller supplied.
                values.put("course_id", uri.getPathSegments().get(1));
                rowId = database.insert(tableName, null, values);
                break;
            case GOLFER:
                tableName = "golfer";
                rowId = database.insert(tableName, null, values);
                break;
            case SETTINGS:
                tableName = "settings";
                rowId = database.insert(tableName, null, values);
                break;
            case STAT_TYPE:
                tableName = "stat_type";
                rowId = database.insert(tableName, null, values);
		        break;
            case STAT_OPTION:
                tableName = "stat_option";
                rowId = database.insert(tableName, null, values);
                break;
	        case SCORE:
		        tableName = "score";
                rowId = database.insert(tableName, null, values);
		        break;
	        case SCORE_DETAIL:
                values.put("score_id", uri.getPathSegments().get(1));
                tableName = "score_detail";
                // With CONFLICT_REPLACE, a new detail row that collides with an existing one on a
                // unique or primary key constraint replaces it instead of failing.
                rowId = database.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case SHOT_TRACKING_SHOT:
            case SHOT_TRACKING_ROUND:
            case SHOT_TRACKING_ROUND_ROUND_ID:
                rowId = shotTrackingHelper.insert(uri, values, match);
                break;
            case SCORE_STAT:
                tableName = "score_stat";
                // Score stats are also inserted with replace-on-conflict, so inserting the same
                // key again overwrites the earlier values.
                rowId = database.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case SCORE_SUMMARY:
			// The score id comes from path segment index 1 and is written into the caller's values
			// before insert.
			values.put("score_id", uri.getPathSegments().get(1));
			tableName = "score_summary";
                rowId = database.insert(tableName, null, values);
                break;
            case SCORE_HOLE:
			values.put("score_id", uri.getPathSegments().get(1));
			tableName = "score_hole";
                rowId = database.insert(tableName, null, values);
                break;
            case CLUBS:
            case USER_CLUBS:
                // The match code tells the club helper which of its two routes the URI used.
                rowId = clubHelper.insertClub(uri, values, match);
                break;
            default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Insert notifies without checking rowId. SQLiteDatabase.insert returns -1 on error, and
        // that value is still appended to the returned URI.
        notifyUriChanged(uri);
        // The new row id is appended to the request URI, for example course plus id 9 gives
        // course/9.
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public boolean onCreate() {
        // The database is opened once here and kept for the provider's lifetime; the helpers below
        // are built around the same handle.
        database = AppDatabase.getInstance(this.getContext()).writableDb();
        shotTrackingHelper = new ShotTrackingStore(database);
        clubHelper = new ClubDataSource(database);
        // Returns false only when no database handle was obtained.
        return database != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = uriMatcher.match(uri);
        Cursor cursor;
        switch (match) {
            case COURSE:
                cursor = database.query("course", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case COURSE_ID:
                cursor = database.query("course", projection,
                        BaseColumns._ID + "=?", new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
                break;
            case COURSE_TEE:
                cursor = database.query("course_tee", projection,
                        "course_id" + "=?", new String[]{uri.getPathSegments().get(1)},
                        null, null, TextUtils.isEmpty(sortOrder) ? "weight" : sortOrder);
                break;
            case COURSE_TEE_ID:
                cursor = database.query("course_tee", projection,
                        BaseColumns._ID + "=? and " + "course_id" + "=?",
                        new String[]{uri.getLastPathSegment(), uri.getPathSegments().get(1)}, null, null, sortOrder);
                break;
            case GOLFER:
                cursor = database.query("golfer", projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            case GOLFER_USER_ID:
                cursor = database.query("golfer", projection,
                        "user_id" + "=?",
                        new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
                break;
            case SEARCH_SUGGEST:
                // The last path segment is lowercased and becomes the search term. For example,
                // search_suggest_query/Pine searches for "pine", and the caller's selection and
                // arguments are replaced.
                selectionArgs = new String[]{uri.getLastPathSegment().toLowerCase()};
                cursor = queryCourseSuggestions(selectionArgs[0]);
                break;
            case SETTINGS:
                cursor = database.query("settings", projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            case SETTINGS_ID:
                cursor = database.query("settings", projection,
                        BaseColumns._ID + "=?", new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
                break;
            case SCORE_STAT:
                cursor =
                        database.query("score_stat", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case SCORE_STAT_AVERAGES:
                cursor = database.query("score_stat_averages", projection,
                        selection, selectionArgs, null, null, sortOrder);
                break;
            case SCORE_STAT_TYPE_SUMS:
                // The caller's projection and selection are replaced. score_stat/4 sums tracked
                // and total over all score_stat rows with stat_type_id 4 and returns one row.
                projection = new String[]{
                        "SUM(tracked) as tracked",
                        "SUM(total) as total"
                };
                cursor =
                        database.query("score_stat", projection, String.format("%s = %s", "stat_type_id", uri.getPathSegments().get(1)), selectionArgs, null, null, sortOrder);
                break;
            case SCORE_STAT_BY_SCORE_ID:
                projection = new String[]{
                        "score_stat.tracked as tracked",
                        "score_stat.total as total",
                        "stat_type.name as name",
                        "stat_type.detail_total_type as detail_total_type",
                        "stat_type.input_type as input_type"
                };
                // The filter drops stat type 1, keeps only types computed hole by hole whose
                // detail_total_type is not StatType.SCORE_TYPE_ZERO, requires show_details to be 1
                // or 2, and restricts to the score whose _id is in the path.
                selection = "score_stat.stat_type_id != 1 AND  stat_type.calc_hbh = 1 AND stat_type.detail_total_type != " + StatType.SCORE_TYPE_ZERO + " " +
                        " AND ( settings.show_details = 2 OR  settings.show_details = 1) AND score._id = " + uri.getPathSegments().get(1);
                sortOrder = "stat_type._id";
                // Inner joins remove a score_stat row unless its score, a stat type that allows
                // tracking, and a settings row for that type all exist.
                cursor = database.query("score_stat join "
                                + "score on score_stat.score_id = score._id join "
                                + "stat_type on score_stat.stat_type_id = stat_type._id AND stat_type.user_account_level_allows_tracking = 1 join "
                                + "settings on score_stat.stat_type_id = settings.stat_type_id",

                        projection,
                        selection,
                        null,
                        null,
                        null,
                        sortOrder);
                break;
            case STAT_OPTION:
                cursor = database.query("stat_option", projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            case STAT_TYPE:
                cursor = database.query("stat_type", projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            case STAT_TYPE_ID:
                cursor = database.query("stat_type", projection,
                        BaseColumns._ID + "=?", new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
                break;
            case STAT_TYPE_STAT_OPTION:
                // Lists the options of the stat type given in the path. The row comes back only
                // when that type's input_type is 3; any other type yields an empty cursor.
                cursor = database.query("stat_type JOIN stat_option"
                                + " ON stat_type._id = stat_option.stat_type_id",
                        projection,
                        "stat_type._id=? AND stat_type.input_type = 3",
                        new String[]{uri.getPathSegments().get(1)}, null, null, sortOrder);
                break;
            case SCORE_STAT_TYPE:
                // A raw query that ignores the caller's projection, selection, arguments and sort.
                // auto_calc is 1 when a formula exists. value_type copies input types 1, 2, 3 and
                // 5, turns 4 into 4 only for a fixed list of ids and into 1 otherwise, and gives
                // -1 for anything else.
                cursor = database.rawQuery("SELECT stat_type._id as _id, name, description, val_min, val_max, decimals, "
                        + "CASE WHEN formula IS NULL THEN 0 ELSE 1 END AS 'auto_calc', "
                        + "CASE user_account_level_allows_tracking WHEN 0 THEN 0 ELSE 1 END AS 'user_account_level_allows_tracking', "
                        + "CASE input_type "
                        + "WHEN 1 THEN 1 "
                        + "WHEN 2 THEN 2 "
                        + "WHEN 3 THEN 3 "
                        + "WHEN 4 THEN (CASE WHEN stat_type._id in (37, 38, 46, 43) THEN 4 ELSE 1 END) "
                        + "WHEN 5 THEN 5 "
                        + "ELSE -1 END AS 'value_type', "
                        + "CASE calc_hbh WHEN 1 THEN (CASE store_hbh WHEN 1 THEN 2 ELSE 1 END) ELSE 0 END AS 'hbh', "
                        + "CASE calc_total WHEN 1 THEN (CASE WHEN store_total=1 and calc_hbh=0 THEN 2 ELSE 1 END) ELSE 0 END AS 'total' "
                        + "FROM stat_type "
                        + "JOIN settings ON stat_type._id = settings.stat_type_id "
                        + "WHERE user_account_level_allows_tracking=1 AND settings.track_mobile = 1 ORDER BY weight", null);
                break;
            case SCORE:
                cursor = database.query("score", projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
            case SCORE_ID:
                cursor = database.query("score", projection, BaseColumns._ID + "=?",
                        new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
                break;
            case SCORE_DETAIL:
                // The score id from the path leads the where clause, and the caller's selection is
                // appended with AND; selectionArgs bind only the caller's own placeholders.
                String sql = String.format("score_id = %s %s", uri.getPathSegments().get(1),
                        (TextUtils.isEmpty(selection) ? "" : " AND " + selection));
                cursor = database.query("score_detail", projection, sql, selectionArgs,
				null, null, sortOrder);
			break;
		    case SCORE_DETAIL_ALL_HOLES:
                // %1$s inserts the score id twice: once for the holes and once for the subquery
                // that finds the golfer whose user_id matches that score's user_id. The stat test
                // accepts type 1 or a null stat type from the outer join, and %2$s appends the
                // caller's selection.
                sql = String.format("score_hole.score_id = %1$s AND (score_detail.stat_type_id = 1 OR score_detail.stat_type_id IS NULL) AND score_detail.golfer_id IN (SELECT golfer._id FROM golfer JOIN score ON score.user_id = golfer.user_id WHERE score._id = %1$s) %2$s", uri.getPathSegments().get(1), (TextUtils.isEmpty(selection) ? "" : " and " + selection));
                // The left outer join keeps each hole of the score and pairs it with detail rows
                // that share its hole_index and score_id.
                cursor = database.query("score_hole left outer join score_detail on score_hole.hole_index = score_detail.hole_index and score_hole.score_id = score_detail.score_id", projection, sql,
                        selectionArgs, null, null, sortOrder);
                break;
		    case SCORE_SUMMARY:
			    // Summary and hole rows are filtered by the score id from path segment index 1,
			    // plus the caller's selection when one is given.
			    sql = String.format("score_id = %s %s", uri.getPathSegments().get(1), (TextUtils.isEmpty(selection) ? "" : " AND " + selection));
			    cursor = database.query("score_summary", projection, sql, selectionArgs, null, null, sortOrder);
				break;
		    case SCORE_HOLE:
			    sql = String.format("score_id = %s %s", uri.getPathSegments().get(1), (TextUtils.isEmpty(selection) ? "" : " AND " + selection));
			    cursor = database.query("score_hole", projection, sql, selectionArgs, null, null, sortOrder);
				break;
		    case SCORE_SYNC_HEADER:
			    // Inner joins mean a score without a matching course or tee is left out. Course
			    // and tee columns are aliased so they do not collide with score.* names.
			    cursor = database.query("score join course on score.course_id = course._id"
				+ " join course_tee on score.tee_id = course_tee._id ",
				new String[] { "score.*"
					, "course.facility_id as facility_id"
					, "course.name as course_name"
					, "course.courseDefId as courseDefId"
					, "course.courseVersionId as courseVersionId"
					, "course_tee.name as tee_name" }
				, selection, selectionArgs, null, null, sortOrder);
			break;
            case SHOT_TRACKING_SHOT:
            case SHOT_TRACKING_ROUND:
            case SHOT_TRACKING_ROUND_ROUND_ID:
                // The helper gets the caller's full query arguments plus the match code.
                cursor = shotTrackingHelper.query(uri, projection, selection, selectionArgs, sortOrder, match);
                break;
            case USER_CLUBS:
            case CLUBS:
                cursor = clubHelper.queryClubs(uri, projection, selection, selectionArgs, sortOrder, match);
                break;
		    default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, android.content.ContentValues values, String selection,
                      String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        String tableName;
        int affected;
        switch (match) {
            case COURSE:
                tableName = "course";
                affected = database.update(tableName, values, selection, selectionArgs);
                break;
            case COURSE_ID:
                tableName = "course";
                // The row id from the last segment is written into the where text, and the
                // caller's selection is ANDed on. For example, course/3 with selection "name=?"
                // updates only row 3 if its name also matches.
                selection =
                        String.format("%s = %s %s", BaseColumns._ID, uri.getLastPathSegment(),
                                (TextUtils.isEmpty(selection) ? "" : " and " + selection));
                affected = database.update(tableName, values, selection, selectionArgs);
                break;
            case COURSE_TEE_ID:
                tableName = "course_tee";
                // Both ids come from the path: course/12/tee/4 gives "_id = 4 and course_id = 12 "
                // plus any caller selection.
                selection =
                        String.format("%s = %s and %s = %s %s", BaseColumns._ID, uri.getLastPathSegment(),
                                "course_id", uri.getPathSegments().get(1),
                                (TextUtils.isEmpty(selection) ? "" : " and " + selection));
                affected = database.update(tableName, values, selection, selectionArgs);
                break;
            case COURSE_TEE:
                tableName = "course_tee";
                selection = String.format("%s = %s %s", "course_id", uri.getPathSegments()
                        .get(1), (TextUtils.isEmpty(selection) ? "" : " and " + selection));
                affected = database.update(tableName, values, selection, selectionArgs);
                break;
            case SCORE:
                tableName = "score";
                affected = database.update(tableName, values, selection, selectionArgs);
                break;
            case SCORE_ID:
                tableName = "score";
                selection =
                        String.format("%s = %s %s", BaseColumns._ID, uri.getLastPathSegment(),
                                (TextUtils.isEmpty(selection) ? "" : " and " + selection));
                affected = database.update(tableName, values, selection, selectionArgs);
                break;
            case SCORE_STAT:
                tableName = "score_stat";
                affected = database.update(tableName, values, selection, selectionArgs);
                break;
            case SCORE_STAT_AVERAGES:
                // The caller's values are changed to carry _id 0, and replace writes that row
                // whatever the selection says, so every call here targets the row with _id 0.
                values.put(BaseColumns._ID, 0);
                // replace returns -1 on error. The method then returns 0 at once, skipping
                // notification.
                if (database.replace("score_stat_averages", null, values) < 0)
                    return 0;
                // A successful replace always counts as one affected row, whether it inserted or
                // overwrote.
                affected = 1;
                break;
            case STAT_TYPE:
                tableName = "stat_type";
                affected = database.update(tableName, values, selection, selectionArgs);
                break;
            case STAT_TYPE_ID:
                tableName = "stat_type";
                selection =
                        String.format("%s = %s %s", BaseColumns._ID, uri.getLastPathSegment(),
                                (TextUtils.isEmpty(selection) ? "" : " and " + selection));
                affected = database.update(tableName, values, selection, selectionArgs);
                break;
            case SETTINGS:
                tableName = "settings";
                affected = database.update(tableName, values, selection, selectionArgs);
                break;
            case SETTINGS_ID:
                tableName = "settings";
                selection =
                        String.format("%s = %s %s", BaseColumns._ID, uri.getLastPathSegment(),
                                (TextUtils.isEmpty(selection) ? "" : " and " + selection));
                affected = database.update(tableName, values, selection, selectionArgs);
                break;
            case GOLFER:
                tableName = "golfer";
                affected = database.update(tableName, values, selection, selectionArgs);
                break;
            case SHOT_TRACKING_SHOT:
            case SHOT_TRACKING_ROUND:
            case SHOT_TRACKING_ROUND_ROUND_ID:
                affected = shotTrackingHelper.update(uri, values, selection, selectionArgs, match);
                break;
            case USER_CLUBS:
            case CLUBS:
                // The club helper gets the match code so it can tell the clubs route from the
                // user_clubs route.
                affected = clubHelper.updateClub(uri, values, selection, selectionArgs, match);
                break;
        // Registered routes with no update branch, such as tees by course alone without an id,
        // score details, or golfer/user_id/#, throw here as well.
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // As with delete, observers are notified only when at least one row changed; this includes
        // the single-row replace on score_stat_averages.
        if (affected > 0)
            notifyUriChanged(uri);
        return affected;
    }

}
