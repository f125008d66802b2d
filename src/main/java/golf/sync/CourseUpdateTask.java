/*
 * Saves one course from a JSON response: the course row is updated, or inserted when no row has
 * courseId, then its tees are inserted under that course in one batch. The tees and map objects
 * stay out of the course row; only the map's hole_images flag is copied, as hasHoleImage.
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

import org.json.JSONException;
import org.json.JSONObject;

import app.database.JsonValuesBuilder;
import app.util3.ProviderUriBuilder;
import com.valrelio.mobile.parse.JsonTask;

public class CourseUpdateTask extends JsonTask<JSONObject, Void> {

    private long courseId;

    public CourseUpdateTask(Context c, long courseId) {
        super(c);
        this.courseId = courseId;
    }

    @Override
    public Void process(JSONObject json) throws OperationApplicationException, RemoteException, JSONException {
        // A missing or null course field is rejected before any write.
        if (json.isNull("course"))
            throw new NullPointerException("'course' json's field is null");

        JSONObject jsonCourse = json.getJSONObject("course");
        ContentValues item = new JsonValuesBuilder(jsonCourse)
                .setExcludedColumns(Arrays.asList("tees", "map"))
                .toContentValues();

        // Store the hole images status of the course map
        if (jsonCourse.has("map")) {
            item.put("hasHoleImage", jsonCourse.getJSONObject("map").optInt("hole_images", 0));
        }

        // Used for the tee inserts unless the update below matches no row, in which case the URI
        // returned by insert replaces it.
        Uri uri = ProviderUriBuilder.buildItemUri("course", courseId);

        // Make sure course is in database
        if (getResolver().update(ProviderUriBuilder.buildTableUri("course"), item, "_id=" + courseId, null) == 0) {
            uri = getResolver().insert(ProviderUriBuilder.buildTableUri("course"), item);
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // Add tees
        CoursesSyncTask.addTees(ops, jsonCourse, uri.buildUpon());

        // The batch holds only tee inserts; the course row was already written above.
        getResolver().applyBatch("com.valrelio.mobile.AppProvider", ops);

        return null;
    }
}
