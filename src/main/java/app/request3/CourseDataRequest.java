/*
 * Fetches the course-details endpoint for one course ID and hands the JSON to a CourseUpdateTask
 * built for the same ID, which yields no result value.
 */
package app.request3;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import com.valrelio.mobile.parse.JsonTask;
import golf.sync.CourseUpdateTask;
import request.RequestFactory;
import server.ParsedServerTask;

public class CourseDataRequest extends ParsedServerTask<Void, JSONObject, Void> {
    private final long courseId;

    public CourseDataRequest(Context context, long courseId) {
        super(context, false, RequestFactory.jsonCacheMemory);
        this.courseId = courseId;
    }

    @Override
    protected Uri.Builder buildUrl(ApiRequestBuilder apiBuilder) {
        return ApiRequestBuilder.courseDetails(courseId);
    }

    @Override
    protected JsonTask<JSONObject, Void> createParser() {
        // A fresh parser is built on each call, bound to this request's context and course ID.
        return new CourseUpdateTask(getContext(), courseId);
    }
}
