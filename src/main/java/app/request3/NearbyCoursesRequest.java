/*
 * Searches for courses around a location within radius, capped at limit results, and parses the
 * JSON into a list of Course via CoursesSyncTask in NEARBY mode. It mirrors CourseSearchRequest,
 * differing only in URL and sort mode.
 */
package app.request3;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import java.util.List;

import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import com.valrelio.mobile.core.entities.Course;
import com.valrelio.mobile.parse.JsonTask;
import golf.sync.CoursesSyncTask;
import request.RequestFactory;
import server.ParsedServerTask;

public class NearbyCoursesRequest extends ParsedServerTask<Void, JSONObject, List<Course>> {

    private Location location;
    private int radius;
    private int limit;

    public NearbyCoursesRequest(Context context, Location location, int radius, int limit) {
        super(context, false, RequestFactory.jsonCacheDisk);
        this.location = location;
        this.radius = radius;
        this.limit = limit;
    }

    @Override
    protected Uri.Builder buildUrl(ApiRequestBuilder apiBuilder) {
        // The Location, radius and limit are passed as given, with no range check here.
        return ApiRequestBuilder.courseSearchByLocation(location, radius, limit);
    }

    @Override
    protected JsonTask<JSONObject, List<Course>> createParser() {
        return new CoursesSyncTask(getContext(), CoursesSyncTask.SortMode.NEARBY);
    }
}
