package request;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class ImageRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> listener;


    /**
     * Creates a new GET request.
     *
     * @param url      Адреса запроса
     * @param listener Обработчик, вызываемый при успешном получении ответа
     */
    public ImageRequest(String url, Response.ErrorListener errorListener,
                        Response.Listener<byte[]> listener) {
        super(0, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        byte[] imageData = response.data;
        // Only a non-null body reaches Response.success. A null body gives a ParseError instead.
        if (imageData == null) {
             return Response.error(new ParseError());
        }
        return Response.success(imageData, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // Hands the bytes to the listener unchanged.
        this.listener.onResponse(response);
    }
}
