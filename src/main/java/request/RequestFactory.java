/*
 * Creates a Volley request from a URL, a payload and a success and error listener, so callers can
 * choose the kind of request as a value. The constants cover API JSON GETs under the MEMORY, DISK
 * and DEFAULT cache policies, a plain JsonObjectRequest, raw bytes, a multipart file upload and a
 * form-map POST. Each constant adapts this one argument order to the constructor of its request
 * class.
 */
package request;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import app.cache.CachePolicy;

public interface RequestFactory<SendType, ResponseType> {
    /**
     * Arguments come in the order url, payload, success listener, error listener; implementations
     * pass them on to request constructors that may take them in a different order.
     */
    Request<ResponseType> createRequest(String url, SendType sendData,
                                             Response.Listener<ResponseType> listener,
                                             Response.ErrorListener error);

    /**
     * The Void payload is ignored, and the null JSON body makes the request a GET; this and the
     * next two factories differ only in cache policy.
     */
    RequestFactory<Void, JSONObject> jsonCacheMemory = new RequestFactory<Void, JSONObject>() {
        @Override
        public Request<JSONObject> createRequest(String url, Void param,
                                                      Response.Listener<JSONObject> listener,
                                                      Response.ErrorListener error) {
            return new ApiJsonRequest(url, null, listener, error,
                    CachePolicy.MEMORY);
        }
    };

    RequestFactory<Void, JSONObject> jsonCacheDisk = new RequestFactory<Void, JSONObject>() {
        @Override
        public Request<JSONObject> createRequest(String url, Void param,
                                                      Response.Listener<JSONObject> listener,
                                                      Response.ErrorListener error) {
            return new ApiJsonRequest(url, null, listener, error,
                    CachePolicy.DISK);
        }
    };

    RequestFactory<Void, JSONObject> jsonCacheDefault = new RequestFactory<Void, JSONObject>() {
        @Override
        public Request<JSONObject> createRequest(String url, Void param,
                                                      Response.Listener<JSONObject> listener,
                                                      Response.ErrorListener error) {
            return new ApiJsonRequest(url, null, listener, error,
                    CachePolicy.DEFAULT);
        }
    };

    RequestFactory<Void, JSONObject> plainJsonFactory = new RequestFactory<Void, JSONObject>() {
        @Override
        public Request<JSONObject> createRequest(String url, Void param,
                                                      Response.Listener<JSONObject> listener,
                                                      Response.ErrorListener error) {
            // Builds JsonObjectRequest directly, with a null JSON body, instead of going through ApiJsonRequest
            // and a CachePolicy.
            return new JsonObjectRequest(url, null, listener, error);
        }
    };

    /**
     * ImageRequest takes error before listener, the reverse of createRequest's order. The raw Request
     * return type drops the byte[] check.
     */
    RequestFactory<Void, byte[]> byteArrayFactory = new RequestFactory<Void, byte[]>() {
        @Override
        public Request createRequest(String url, Void param, Response.Listener<byte[]> listener,
                                          Response.ErrorListener error) {
            return new ImageRequest(url, error, listener);
        }
    };

    /**
     * The File is sent as a POST with one part named image, declared as image/jpeg, whatever the
     * file actually contains.
     */
    RequestFactory<File, JSONObject> fileUploadFactory = new RequestFactory<File, JSONObject>() {
        @Override
        public Request createRequest(String url, File param,
                                          Response.Listener<JSONObject> listener,
                                          Response.ErrorListener error) {
            return new MultipartUploadRequest(url, error, listener, param);
        }
    };

    /**
     * The map goes to JsonHeaderRequest, which returns it from getParams(). Nothing of it is written as a
     * body here.
     */
    RequestFactory<Map<String, String>, JSONObject> mapBodyFactory = new RequestFactory<Map<String, String>, JSONObject>() {
        @Override
        public Request createRequest(String url, Map<String, String> params,
                                          Response.Listener<JSONObject> listener,
                                          Response.ErrorListener error) {
            return new JsonHeaderRequest(url, error, listener, params);
        }
    };
}
