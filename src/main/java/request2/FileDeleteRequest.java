/*
 * Server task that sends a local file as the request body to the URL that uploadImage builds for a
 * round and status. Once the response is parsed, it deletes that file and reports whether the
 * deletion succeeded.
 */
package request2;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import com.valrelio.mobile.parse.JsonTask;
import request.RequestFactory;
import server.ParsedServerTask;

public class FileDeleteRequest extends ParsedServerTask<File, JSONObject, Boolean> {
    private long roundId;
    private Integer statusFilter;
    private File file;

    public FileDeleteRequest(Context context, long roundId, Integer statusFilter, File file) {
        super(context, RequestFactory.fileUploadFactory);
        this.roundId = roundId;
        this.statusFilter = statusFilter;
        this.file = file;

    }

    @Override
    protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
        return builder.uploadImage(roundId, statusFilter);
    }

    @Override
    protected JsonTask<JSONObject, Boolean> createParser() {
        return new JsonTask<JSONObject, Boolean>(getContext()) {
            @Override
            public Boolean process(JSONObject response) {
                // The response content is ignored; the result is only File.delete's outcome, so
                // false means the file stayed on disk.
                return file.delete();
            }
        };
    }

    @Override
    protected File buildBody() {
        return file;
    }
}
