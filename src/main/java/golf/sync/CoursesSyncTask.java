/*
 * Syncs a list of courses from a JSON response into the local course and tee tables for one sort
 * mode, returning a Course entity per stored course. process queues everything into one batch:
 * first a reset of the mode's sort column on all course rows, then for each course with a non-null
 * id an update or insert carrying its 1-based position, followed by its tee inserts. Rows absent
 * from the response thus end with sort index 0.
 */
package golf.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.valrelio.mobile.core.entities.Course;

import app.database.AppDatabase;
import app.database.JsonValuesBuilder;
import app.util3.AppLinks;
import app.util3.ProviderUriBuilder;
import com.valrelio.mobile.parse.JsonTask;

/**
 * Update local courses and tees database. This task is used both for nearby courses and search.
 *
 */
public class CoursesSyncTask extends JsonTask<JSONObject, List<Course>> {

    private SortMode mode;
    /**
     * Rebuilt on every process call and filled by addCourse.
     */
    private List<Course> courses;

    public enum SortMode {
        NEARBY ("nearby_sort_index"),
        SEARCH("search_sort_index");

        private final String column;

        SortMode(String column) {
            this.column = column;
        }

        public String getColumn() {
            return column;
        }
    }

    public CoursesSyncTask(Context c, SortMode flag) {
        super(c);
        if (flag == null)
            throw new NullPointerException("Flag is null");
        this.mode = flag;
    }

    /**
     * Ids are read now, before the batch runs, so the existence checks in addCourse reflect the
     * table as it was.
     */
    private List<Long> markUnsynced(List<ContentProviderOperation> ops, final SortMode flag) {

        ContentValues values = new ContentValues();
        values.put(flag.getColumn(), 0);

        List<Long> dbEntries = AppDatabase.queryIds(ProviderUriBuilder.buildTableUri("course"), getResolver());

        // Reset the sort index of all courses
        ops.add(ContentProviderOperation.newUpdate(ProviderUriBuilder.buildTableUri("course")).withValues(values).build());

        return dbEntries;
    }

    /**
     * Queues an update for a known id, with sync_state reset to 0, or an insert otherwise, and
     * returns a builder for the course's item URI so tees can be nested under it.
     */
    private Uri.Builder addCourse(List<ContentProviderOperation> ops, final SortMode flag,
                                  final List<Long> dbEntries, int index, JSONObject json) throws JSONException {

        ContentValues item = new JsonValuesBuilder(json)
                .setExcludedColumns(Arrays.asList("tees", "map"))
                .toContentValues();

        // index is the 1-based position in the response array, e.g. the second course gets 2.
        item.put(flag.getColumn(), index);

        long courseId = item.getAsLong("_id");
        // Missing version or definition ids are recorded as -1.
        long courseVersionId = item.containsKey("courseVersionId") ? item.getAsLong("courseVersionId") : -1;
        long courseDefinitionId = item.containsKey("courseDefId") ? item.getAsLong("courseDefId") : -1;

        this.courses.add(new Course(courseId, courseVersionId, courseDefinitionId));

        // Add to builder
        Uri.Builder courseUri = AppLinks.providerUri.buildUpon()
                .appendPath("course").appendPath(Long.toString(courseId));

        ContentProviderOperation.Builder op;
        if (dbEntries.contains(courseId)) {
            // Already in database, normal case, update info instead
            item.put("sync_state", 0);
            op = ContentProviderOperation.newUpdate(ProviderUriBuilder.buildTableUri("course"))
                    .withValues(item).withSelection("_id=" + courseId, null);

        } else { // New entry
            op = ContentProviderOperation.newInsert(ProviderUriBuilder.buildTableUri("course"))
                    .withValues(item);
        }

        ops.add(op.build());
        return courseUri;
    }

    /**
     * Appends to courseUri in place; each tee's weight is its array position starting at 0. A
     * missing tees array raises IllegalArgumentException, which aborts process before applyBatch.
     */
    static void addTees(List<ContentProviderOperation> ops, JSONObject json,
                        Uri.Builder courseUri) {

        // Tees
        Uri teeUri = courseUri.appendPath("tee").build();
        JSONArray teesJson;

        try {
            teesJson = json.getJSONArray("tees");
            for (int i = 0; i < teesJson.length(); ++i) {
                JSONObject teeJson = (JSONObject) teesJson.get(i);
                ContentValues teeItem = new JsonValuesBuilder(teeJson).toContentValues();
                teeItem.put("weight", i);
                ops.add(ContentProviderOperation.newInsert(teeUri).withValues(teeItem).build());
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public List<Course> process(JSONObject json) throws OperationApplicationException,
                        RemoteException, JSONException {

        this.courses = new ArrayList<Course>();

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        List<Long> existingCourses = markUnsynced(ops, mode);

        if (!json.isNull("courses")) {
            JSONArray coursesJson = json.getJSONArray("courses");
            for (int index = 0; index < coursesJson.length(); ++index) {
                JSONObject courseJson = (JSONObject)coursesJson.get(index);
                // Courses whose id is null or absent are skipped but still use up a position, so
                // sort indices can have gaps.
                if (!courseJson.isNull("id")) {
                    Uri.Builder courseUri = addCourse(ops, mode, existingCourses, index + 1, courseJson);
                    addTees(ops, courseJson, courseUri);
                }
            }
        }
        // Reset, course and tee operations apply together in queued order.
        getResolver().applyBatch("com.valrelio.mobile.AppProvider", ops);
        return courses;
    }
}
