/*
 * Fetches a round's image list and turns it into PhotoFile objects, optionally filtered, in
 * reverse of the server's order.
 */
package request2;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiRequestBuilder;
import app.photo.PhotoFile;
import request.RequestFactory;
import server.ServerTask;

public class ItemListRequest extends ServerTask<Void, JSONObject, ArrayList<PhotoFile>> {
    private long roundId;
    private Integer statusFilter;

    public ItemListRequest(Context context, long roundId, Integer statusFilter) {
        super(context, false, RequestFactory.jsonCacheDefault);
        this.roundId = roundId;
        this.statusFilter = statusFilter;
    }

    @Override
    protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
        return ApiRequestBuilder.imageUrls(roundId);
    }

    @Override
    protected ArrayList<PhotoFile> parseResponse(JSONObject response) throws JSONException {
        boolean returnAll = statusFilter == null;
        PhotoFile item;
        ArrayList<PhotoFile> list = new ArrayList<>();
        // The response must be an object keyed "0", "1" and so on, with no gaps: with keys 0 and
        // 2, length is 2 and reading "1" throws JSONException.
        for (int i = 0; i < response.length(); i++) {
            item = new PhotoFile(response.getJSONObject("" + i));
            // A null statusFilter keeps every item; otherwise an item stays only when its
            // getHoleNum() equals the filter.
            if (returnAll || statusFilter == item.getHoleNum()) {
                list.add(item);
            }
        }
        // Example: entries 0, 1, 2 come back ordered 2, 1, 0.
        Collections.reverse(list);
        return list;
    }
}
