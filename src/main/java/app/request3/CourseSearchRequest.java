/*
 * Searches courses by keyword, capped at limit results, and turns the JSON into a list of Course
 * through CoursesSyncTask in SEARCH mode; it passes RequestFactory.jsonCacheDisk, while the
 * single-course requests pass jsonCacheMemory.
 */
package app.request3;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import com.valrelio.mobile.core.entities.Course;
import com.valrelio.mobile.parse.JsonTask;
import golf.sync.CoursesSyncTask;
import request.RequestFactory;
import server.ParsedServerTask;

public class CourseSearchRequest extends ParsedServerTask<Void, JSONObject, List<Course>> {

    private String query;
    private int limit;

    public CourseSearchRequest(Context context, String query, int limit) {
        super(context, false, RequestFactory.jsonCacheDisk);
        this.query = query;
        this.limit = limit;
    }

    @Override
    protected Uri.Builder buildUrl(ApiRequestBuilder apiBuilder) {
        // query and limit go to the URL builder unchecked.
        return ApiRequestBuilder.courseSearchByKeyword(query, limit);
    }

    @Override
    protected JsonTask<JSONObject, List<Course>> createParser() {
        return new CoursesSyncTask(getContext(), CoursesSyncTask.SortMode.SEARCH);
    }
}
