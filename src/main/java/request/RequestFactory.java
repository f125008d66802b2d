package request;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

import p.l_2;
import p.n_2;

import app.pool.g_2;

import app.cache.CachePolicy;

/**
 * Each constant pairs a send type with one request class. url, listener and error are passed
 * through untouched.
 */
public interface RequestFactory<SendType, ResponseType> {
    l_2<ResponseType> createRequest(String url, SendType sendData,
                                             n_2.b_2<ResponseType> listener,
                                             n_2.a_2 error);

    /**
     * The three cache variants differ only in CachePolicy. Each ignores the Void param and sends a
     * null JSON body.
     */
    RequestFactory<Void, JSONObject> jsonCacheMemory = new RequestFactory<Void, JSONObject>() {
        @Override
        public l_2<JSONObject> createRequest(String url, Void param,
                                                      n_2.b_2<JSONObject> listener,
                                                      n_2.a_2 error) {
            return new ApiJsonRequest(url, null, listener, error,
                    CachePolicy.MEMORY);
        }
    };

    RequestFactory<Void, JSONObject> jsonCacheDisk = new RequestFactory<Void, JSONObject>() {
        @Override
        public l_2<JSONObject> createRequest(String url, Void param,
                                                      n_2.b_2<JSONObject> listener,
                                                      n_2.a_2 error) {
            return new ApiJsonRequest(url, null, listener, error,
                    CachePolicy.DISK);
        }
    };

    RequestFactory<Void, JSONObject> jsonCacheDefault = new RequestFactory<Void, JSONObject>() {
        @Override
        public l_2<JSONObject> createRequest(String url, Void param,
                                                      n_2.b_2<JSONObject> listener,
                                                      n_2.a_2 error) {
            return new ApiJsonRequest(url, null, listener, error,
                    CachePolicy.DEFAULT);
        }
    };

    RequestFactory<Void, JSONObject> plainJsonFactory = new RequestFactory<Void, JSONObject>() {
        @Override
        public l_2<JSONObject> createRequest(String url, Void param,
                                                      n_2.b_2<JSONObject> listener,
                                                      n_2.a_2 error) {
            // Builds g_2 directly, with a null JSON body, instead of going through ApiJsonRequest
            // and a CachePolicy.
            return new g_2(url, null, listener, error);
        }
    };

    /**
     * ImageRequest takes error before listener, the reverse of createRequest's order. The raw l_2
     * return type drops the byte[] check.
     */
    RequestFactory<Void, byte[]> byteArrayFactory = new RequestFactory<Void, byte[]>() {
        @Override
        public l_2 createRequest(String url, Void param, n_2.b_2<byte[]> listener,
                                          n_2.a_2 error) {
            return new ImageRequest(url, error, listener);
        }
    };

    /**
     * param is the file to upload. It must be non-null, since the constructor calls
     * file.getName().
     */
    RequestFactory<File, JSONObject> fileUploadFactory = new RequestFactory<File, JSONObject>() {
        @Override
        public l_2 createRequest(String url, File param,
                                          n_2.b_2<JSONObject> listener,
                                          n_2.a_2 error) {
            return new MultipartUploadRequest(url, error, listener, param);
        }
    };

    /**
     * The map goes to JsonHeaderRequest, which returns it from r(). Nothing of it is written as a
     * body here.
     */
    RequestFactory<Map<String, String>, JSONObject> mapBodyFactory = new RequestFactory<Map<String, String>, JSONObject>() {
        @Override
        public l_2 createRequest(String url, Map<String, String> params,
                                          n_2.b_2<JSONObject> listener,
                                          n_2.a_2 error) {
            return new JsonHeaderRequest(url, error, listener, params);
        }
    };
}
