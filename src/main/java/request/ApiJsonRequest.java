package request;

import app.cache.CachePolicy;
import app.error.ApiError;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import p.i_2;
import p.k_2;
import p.n_2;

import app.pool.d_2;
import app.pool.g_2;

public class ApiJsonRequest extends g_2 {

  private final CachePolicy cachePolicy;

  public ApiJsonRequest(String url, JSONObject jsonRequest, n_2.b_2<JSONObject> listener, n_2.a_2 errorListener, CachePolicy cachePolicy) {
    super(url, jsonRequest, listener, errorListener);
    // Rejected up front because parseJsonResponse calls cachePolicy.parseCacheEntry on every
    // successful response.
    if (cachePolicy == null) {
      throw new IllegalArgumentException("cachePolicy == null");
    }
    this.cachePolicy = cachePolicy;
  }

  public static n_2<JSONObject> parseJsonResponse(i_2 response, CachePolicy cachePolicy) {
    try {
      String jsonString =
          new String(response.b, d_2.b(response.c));
      JSONObject jsonObject = new JSONObject(jsonString);

      // Code 0 means success with the payload under "data". Any other code goes through
      // ApiError.fromJson. A missing "code" or "data" throws JSONException, which is handled
      // below.
      int code = jsonObject.getInt("code");
      if (code != 0) {
        try {
          return n_2.a(ApiError.fromJson(jsonObject));
        } catch (JSONException e) {
          return n_2.a(new k_2(e));
        }
      }

      return n_2.c(jsonObject.getJSONObject("data"),
              cachePolicy.parseCacheEntry(response));

    } catch (UnsupportedEncodingException e) {
      return n_2.a(new k_2(e));
    } catch (JSONException je) {
      return n_2.a(new k_2(je));
    }
  }

  @Override
  protected n_2<JSONObject> G(i_2 response) {
    return parseJsonResponse(response, cachePolicy);
  }
}
