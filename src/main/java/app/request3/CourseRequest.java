/*
 * Fetches the same course-details endpoint as CourseDataRequest but returns only the nested
 * "course" object instead of running a parser.
 */
package app.request3;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import request.RequestFactory;
import server.ServerTask;

public class CourseRequest extends ServerTask<Void, JSONObject, JSONObject> {
    private final long courseId;

    public CourseRequest(Context context, long courseId) {
        super(context, false, RequestFactory.jsonCacheMemory);
        this.courseId = courseId;
    }

    @Override
    protected Uri.Builder buildUrl(ApiRequestBuilder apiBuilder) {
        return ApiRequestBuilder.courseDetails(courseId);
    }

    @Override
    protected JSONObject parseResponse(JSONObject response) throws JSONException {
        // getJSONObject throws JSONException when the key is missing or not an object, so such a
        // response fails rather than yielding null.
        return response.getJSONObject("course");
    }
}
