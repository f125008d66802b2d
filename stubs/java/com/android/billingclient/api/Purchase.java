/*
 * Stand-in for Google Play Billing's Purchase (com.android.billingclient:billing), written for this build.
 * Play Billing only talks to the Play Store, which no machine running this build has. The stand-in
 * answers unpaid: no purchases, a buy attempt ends user-cancelled. Only a test's own call
 * (BillingClient.addTestPurchase, setTestBuyCompletes) gives it a paid purchase.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A purchase as the Play Store reports it: its JSON (the receipt) and the signature of that JSON.
 */
public class Purchase {

    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject parsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = parsedJson.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                products.add(ids.optString(i));
            }
        } else if (parsedJson.has("productId")) {
            products.add(parsedJson.optString("productId"));
        }
        return products;
    }

    /** The JSON's purchaseState 4 is a pending purchase; any other is purchased. */
    public int getPurchaseState() {
        return parsedJson.optInt("purchaseState", 1) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    /** @return null when the purchase was made without an obfuscated account id */
    public AccountIdentifiers getAccountIdentifiers() {
        String accountId = parsedJson.optString("obfuscatedAccountId", null);
        return accountId == null ? null : new AccountIdentifiers(accountId);
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
