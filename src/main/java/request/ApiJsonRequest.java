/*
 * Volley JSON request whose responses are wrapped in an object with a code and a data field.
 * parseJsonResponse unwraps that object, turns a nonzero code into an ApiError, and builds the
 * cache entry with the request's CachePolicy. It is static so that other request types can reuse
 * the same handling with a policy of their choosing.
 */
package request;

import app.cache.CachePolicy;
import app.error.ApiError;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

public class ApiJsonRequest extends JsonObjectRequest {

  private final CachePolicy cachePolicy;

  public ApiJsonRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, CachePolicy cachePolicy) {
    super(url, jsonRequest, listener, errorListener);
    // A null policy is rejected here rather than failing later, when a response is parsed.
    if (cachePolicy == null) {
      throw new IllegalArgumentException("cachePolicy == null");
    }
    this.cachePolicy = cachePolicy;
  }

  public static Response<JSONObject> parseJsonResponse(NetworkResponse response, CachePolicy cachePolicy) {
    try {
      String jsonString =
          new String(response.data, HttpHeaderParser.parseCharset(response.headers));
      JSONObject jsonObject = new JSONObject(jsonString);

      // A missing or non-integer code throws a JSONException and ends as a ParseError; 0 means
      // success, and any other value becomes an ApiError built from the whole response object.
      int code = jsonObject.getInt("code");
      if (code != 0) {
        try {
          return Response.error(ApiError.fromJson(jsonObject));
        } catch (JSONException e) {
          return Response.error(new ParseError(e));
        }
      }

      // Only the inner data object is delivered to the listener; the policy builds the cache entry
      // from the raw network response.
      return Response.success(jsonObject.getJSONObject("data"),
              cachePolicy.parseCacheEntry(response));

    } catch (UnsupportedEncodingException e) {
      return Response.error(new ParseError(e));
    } catch (JSONException je) {
      return Response.error(new ParseError(je));
    }
  }

  @Override
  protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
    return parseJsonResponse(response, cachePolicy);
  }
}
