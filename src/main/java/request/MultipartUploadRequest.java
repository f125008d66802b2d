package request;

import app.cache.CachePolicy;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

public class MultipartUploadRequest extends Request<JSONObject> {
    private final Response.Listener<JSONObject> listener;
    private final HttpEntity multipartEntity;

    public MultipartUploadRequest(String url, Response.ErrorListener errorListener,
                                  Response.Listener<JSONObject> listener, File file) {
        super(1, url, errorListener);
        this.listener = listener;

        // Every file is labelled image/jpeg under part name "image", whatever it holds, and the
        // file's own name is sent as the file name.
        multipartEntity = MultipartEntityBuilder.create().addBinaryBody("image", file, ContentType.create("image/jpeg"),
                file.getName()).build();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        return ApiJsonRequest.parseJsonResponse(response, CachePolicy.DEFAULT);
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        this.listener.onResponse(response);
    }

    @Override
    public byte[] getBody() {
        // The whole entity is written into memory, so memory use grows with the file size. On
        // IOException the request fails with the cause after logging.
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        try {
            multipartEntity.writeTo(byteOutputStream);
            return byteOutputStream.toByteArray();
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
            throw new RuntimeException("Could not write multipart body", e);
        }
    }

    @Override
    public String getBodyContentType() {
        // Taken from the same entity that getBody() writes, so this header and the body always agree.
        return multipartEntity.getContentType().getValue();
    }
}
