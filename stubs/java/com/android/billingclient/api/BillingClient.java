/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing), written for
 * this build. Play Billing only talks to the Play Store, which no machine running this build has.
 * The stand-in answers unpaid: connecting succeeds, a product query answers each queried product's
 * details (a subscription with one offer), the owned purchases are none, and a buy attempt is
 * launched but ends user-cancelled. Only a test's own call gives it a paid purchase:
 * addTestPurchase(Purchase) adds an owned purchase, setTestBuyCompletes(true) makes the next buy
 * attempts complete with a purchase for the bought products and the flow's obfuscated account id
 * (or the one setTestBuyAccountId gives).
 * As in the real client, every listener is called on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
    }

    private static final List<Purchase> testPurchases = new ArrayList<>();
    private static boolean testBuyCompletes;
    private static String testBuyAccountId;

    /** Test hook: the purchase counts as owned from now on. */
    public static synchronized void addTestPurchase(Purchase purchase) {
        testPurchases.add(purchase);
    }

    /** Test hook: whether buy attempts complete (true) or end user-cancelled (false, the default). */
    public static synchronized void setTestBuyCompletes(boolean completes) {
        testBuyCompletes = completes;
    }

    /** Test hook: completed buys carry this obfuscated account id (a buy made for another account). */
    public static synchronized void setTestBuyAccountId(String accountId) {
        testBuyAccountId = accountId;
    }

    /** Test hook: back to unpaid, no owned purchases. */
    public static synchronized void clearTestPurchases() {
        testPurchases.clear();
        testBuyCompletes = false;
        testBuyAccountId = null;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Pending purchases need no handling here: the stand-in makes none. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(context, listener);
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.context = context;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    private static BillingResult result(int code, String debugMessage) {
        return new BillingResult(code, debugMessage);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener listener) {
        final BillingResult result;
        final List<ProductDetails> details = new ArrayList<>();
        if (!connected) {
            result = disconnected();
        } else {
            result = result(BillingResponseCode.OK, "");
            for (QueryProductDetailsParams.Product product : params.productList) {
                details.add(new ProductDetails(product.productId, product.productType));
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(result, details);
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult result;
        final List<Purchase> purchases = new ArrayList<>();
        if (!connected) {
            result = disconnected();
        } else {
            result = result(BillingResponseCode.OK, "");
            synchronized (BillingClient.class) {
                purchases.addAll(testPurchases);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, purchases);
            }
        });
    }

    /**
     * The flow is launched (OK); its outcome reaches the PurchasesUpdatedListener: user-cancelled,
     * unless a test has made buy attempts complete.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return disconnected();
        }
        final BillingResult outcome;
        final List<Purchase> purchases;
        synchronized (BillingClient.class) {
            if (testBuyCompletes) {
                Purchase purchase = completedPurchase(params);
                testPurchases.add(purchase);
                outcome = result(BillingResponseCode.OK, "");
                purchases = new ArrayList<>();
                purchases.add(purchase);
            } else {
                outcome = result(BillingResponseCode.USER_CANCELED, "User canceled the purchase flow.");
                purchases = null;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(outcome, purchases);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    private Purchase completedPurchase(BillingFlowParams params) {
        try {
            JSONArray productIds = new JSONArray();
            for (BillingFlowParams.ProductDetailsParams p : params.productDetailsParamsList) {
                productIds.put(p.productDetails.getProductId());
            }
            JSONObject json = new JSONObject()
                    .put("orderId", "TEST." + UUID.randomUUID())
                    .put("packageName", context.getPackageName())
                    .put("productIds", productIds)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", false);
            String accountId = testBuyAccountId != null ? testBuyAccountId : params.obfuscatedAccountId;
            if (accountId != null) {
                json.put("obfuscatedAccountId", accountId);
            }
            String receipt = json.toString();
            // Play signs the receipt with the app's licence key, which this build has not: the stand-in's
            // signature is the receipt's SHA-256 digest, in base64 as Play's is.
            String signature = android.util.Base64.encodeToString(java.security.MessageDigest.getInstance("SHA-256")
                    .digest(receipt.getBytes("UTF-8")), android.util.Base64.NO_WRAP);
            return new Purchase(receipt, signature);
        } catch (JSONException | java.security.NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
