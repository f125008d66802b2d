/*
 * Sends a billing purchase's receipt JSON, its signature and the current user id as a map body to
 * the receipt validation endpoint. The response is only logged, and the result is always null.
 */
package server;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.api.ApiRequestBuilder;
import logging.Logger2;
import request.RequestFactory;

import com.android.billingclient.api.Purchase;
import com.valrelio.mobile.core.preferences.UserSettings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ValidatePurchaseTask extends ServerTask<Map<String, String>, JSONObject, Void> {

    private final Purchase purchase;

    public ValidatePurchaseTask(Context context, Purchase purchase) {
        super(context, RequestFactory.mapBodyFactory);

        this.purchase = purchase;
    }

    @Override
    protected Uri.Builder buildUrl(ApiRequestBuilder builder) {
        return builder.validateReceipt();
    }

    @Override
    protected Void parseResponse(JSONObject jsonObject) {
        // The server reply is only logged; nothing in it changes the result.
        Logger2.getLogger("ValidatePurchaseSrvTask").log(jsonObject.toString());
        return null;
    }

    @Override
    protected Map<String, String> buildBody() {
        Map<String, String> params = new HashMap<>();
        // The receipt and signature are sent as the purchase returns them.
        params.put("receipt", purchase.getOriginalJson());
        Log.v("!!!!!!", "receipt=" + purchase.getOriginalJson());
        params.put("signature", purchase.getSignature());
        Log.v("!!!!!!", "signature=" + purchase.getSignature());
        // The id comes from the UserSettings singleton; if userId is null, the intValue call
        // throws NullPointerException while the body is built.
        params.put("customerid", Integer.toString(UserSettings.getInstance().userId.intValue()));
        Log.v("!!!!!!", "customerid=" + Integer.toString(UserSettings.getInstance().userId.intValue()));
        return params;
    }
}
