/*
 * Fetches the course-features endpoint for one course ID and returns the response JSON unchanged,
 * with no parsing step.
 */
package app.request3;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import request.RequestFactory;
import server.ServerTask;

public class CourseRawRequest extends ServerTask<Void, JSONObject, JSONObject> {
    private long courseId;

    public CourseRawRequest(Context context, long courseId) {
        super(context, RequestFactory.jsonCacheMemory);
        this.courseId = courseId;
    }

    @Override
    protected Uri.Builder buildUrl(ApiRequestBuilder apiBuilder) {
        return ApiRequestBuilder.courseFeatures(courseId);
    }

    @Override
    protected JSONObject parseResponse(JSONObject response) {
        // Identity pass-through, so callers receive the whole top-level object.
        return response;
    }
}
