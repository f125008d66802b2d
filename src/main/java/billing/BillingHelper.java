/*
 * Wraps a Play Billing client around one subscription product. The constructor builds the client
 * with a purchases listener that keeps only premium purchases and forwards them to an optional
 * PurchaseListener. connect() opens the connection and reopens it after each unexpected drop until
 * disconnect() is called; queries and purchases need that connection. queryPremiumDetails() fills
 * a holder with the product details, and purchaseProduct() waits on that holder before launching
 * the billing flow, so the two can be called in either order. Failures reach the listener's
 * onError, sometimes with a null result.
 */
package billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;

import server.ServerTask.ResultCallback;
import logging.Logger2;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

/**
 * A class that hides complexity of billing API and provides
 * a much more convenient interface for purchasing products
 */
public class BillingHelper {
    /**
     * Shared by every query and purchase call; they need an open connection from connect().
     */
    private final BillingClient billingClient;

    private final Activity activity;

    /**
     * Details only for product with our id - scmpremium0318
     */
    private final ProductDetailsHolder productDetails = new ProductDetailsHolder();

    private final PurchaseListener listener;

    /**
     * Set by disconnect() so the disconnect callback does not reconnect; connect() clears it.
     */
    private Boolean closing = false;

    private boolean isPremiumPurchase(Purchase pur) {
        // A purchase counts when any of its product ids is contained in one of the two literal
        // strings, so either exact id matches.
        for (String product : pur.getProducts()) {
            if ("scmpremium0318".contains(product) || "skycaddiepro01".contains(product)) {
                return true;
            }
        }
        return false;
    }

    public BillingHelper(Activity activity) {
        this(activity, null);
    }

    /**
     * @param listener can be null - if we don't handle results
     */
    public BillingHelper(Activity activity, final PurchaseListener listener) {
        this.activity = activity;
        this.listener = listener;
        PurchasesUpdatedListener purchaseListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // Any non-OK code, including a user cancel, goes to the listener's onError.
                if (!checkResult("Purchase updated failed", billingResult)) {
                    notifyFailure(billingResult);
                    return;
                }

                // An OK result with a null list is only logged; the listener is not called.
                if (purchases == null) {
                    Logger2.forTag("BillingHelper").error("Empty purchase list returned");
                    return;
                }

                Logger2.forTag("BillingHelper").info("Received %d purchases", purchases.size());

                if (listener == null) return;

                List<Purchase> proPurchases = new ArrayList<>();
                for (Purchase p : purchases) {
                    if (isPremiumPurchase(p)) proPurchases.add(p);
                }

                // The listener hears only about premium purchases, and not at all when none of the
                // updated purchases is premium.
                if (proPurchases.size() > 0) {
                    listener.onPurchases(proPurchases);
                }
            }
        };

        this.billingClient = BillingClient.newBuilder(activity)
                .setListener(purchaseListener)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Maps Play Billing response codes to readable names for logs, for example 7 gives
     * ITEM_ALREADY_OWNED; codes not listed, such as 9 or 10, give UNKNOWN.
     */
    private static String describeResponseCode(int code) {
        switch (code) {
            case -3:
                return "SERVICE_TIMEOUT";
            case -2:
                return "FEATURE_NOT_SUPPORTED";
            case -1:
                return "SERVICE_DISCONNECTED";
            case 0:
                return "Ok";
            case 1:
                return "USER_CANCELED";
            case 2:
                return "SERVICE_UNAVAILABLE";
            case 3:
                return "BILLING_UNAVAILABLE";
            case 4:
                return "ITEM_UNAVAILABLE";
            case 5:
                return "DEVELOPER_ERROR";
            case 6:
                return "ERROR";
            case 7:
                return "ITEM_ALREADY_OWNED";
            case 8:
                return "ITEM_NOT_OWNED";

            case 12:
                return "NETWORK_ERROR";
            default:
                return "UNKNOWN";
        }
    }

    private static boolean checkResult(String failedMessage, BillingResult result) {
        // Zero is the OK code; any other code is logged with its name and debug message.
        if (result.getResponseCode() == 0) return true;
        Logger2.forTag("BillingHelper").error(
                "%s, code: %s, Debug info: %s",
                failedMessage,
                describeResponseCode(result.getResponseCode()),
                result.getDebugMessage());
        return false;
    }

    private void launchPurchaseFlow(ProductDetails productDetails, String oldPurchaseToken) {
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();

        // No offers means nothing to buy; onError then receives null, so listeners must accept a
        // null result.
        if (offers == null || offers.size() < 1) {
            Logger2.forTag("BillingHelper").warn("No subscription offers found");
            notifyFailure(null);
            return;
        }

        if (offers.size() > 1) {
            Logger2.forTag("BillingHelper").error("Found %d subscription offers. Only 1st one is used", offers.size());
        }

        // With several offers, the first one's token is used after an error log.
        String offerToken = offers.get(0).getOfferToken();
        Logger2.forTag("BillingHelper").info("Purchasing product: %s, offer: %s", productDetails, offerToken);

        BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .setOfferToken(offerToken)
                .build();
        ArrayList<BillingFlowParams.ProductDetailsParams> productRequests = new ArrayList<>(1);
        productRequests.add(params);
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productRequests)
                .setObfuscatedAccountId(oldPurchaseToken)
                .build();
        Logger2.forTag("BillingHelper").info("Launching purchase process");
        BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
        // If successful -> listeners will be notified. No need to propagate it anymore
        if(checkResult("Launching purchase process failed", result)) {
            Logger2.forTag("BillingHelper").info("Launch purchase sent successfully");
        } else {
            Logger2.forTag("BillingHelper").warn("Launch purchase failed");
            // A failed launch is reported straight away, since no purchase update will follow it.
            notifyFailure(result);
        }
    }

    private void notifyFailure(BillingResult result) {
        // With no listener, failures are only logged.
        if (listener == null) return;
        listener.onError(result);
    }

    /**
     * Connection will remain open until {@link #disconnect()} is called
     */
    public void connect(final BillingConnectionCallback callback) {
        // Cleared so that a connection reopened after disconnect() again reconnects after
        // unexpected drops.
        closing = false;
        Logger2.forTag("BillingHelper").info("Starting billing connection");

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (checkResult("Billing connection failed", result)) {
                    // notifyConnected fires onConnected only once per callback object, so
                    // automatic reconnects do not repeat it.
                    callback.notifyConnected();
                    Logger2.forTag("BillingHelper").info("Billing client connected");
                } else {
                    callback.onError(result);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger2.forTag("BillingHelper").info("Billing client disconnected");
                // When closing disconnect is final.
                // Otherwise it means that connection is aborted and needs to be restored.
                if (!closing) {
                    // Reuses the same callback, so errors during reconnects still reach its
                    // onError.
                    BillingHelper.this.connect(callback);
                }
            }
        });
    }

    public void disconnect() {
        closing = true;
        billingClient.endConnection();
    }

    public void queryExistingPurchases(final ResultCallback<List<Purchase>> callback) {
        Logger2.forTag("BillingHelper").info("Fetching existing purchases");
        final PurchasesResponseListener listener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                // On a failed query the callback still runs, with an empty list rather than null.
                List<Purchase> filtered = new ArrayList<>();
                if (checkResult("Fetching purchases failed", result)) {
                    Logger2.forTag("BillingHelper").info("Received %d existing purchases", purchases.size());
                    for (Purchase p : purchases) {
                        if (isPremiumPurchase(p)) filtered.add(p);
                    }
                }

                Logger2.forTag("BillingHelper").info("Filtered out %d purchases", filtered.size());
                callback.onResult(filtered);
            }
        };

        // Only subscription purchases are queried.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType("subs")
                .build(), listener);
    }

    public void purchaseProduct(final String newProduct) {
        Logger2.forTag("BillingHelper").info("Getting product details");
        // If details are not loaded yet, the purchase starts as soon as queryPremiumDetails
        // delivers them; the argument is passed to launchPurchaseFlow as oldPurchaseToken.
        productDetails.whenAvailable(new ResultCallback<ProductDetails>() {
            @Override
            public void onResult(ProductDetails product) {
                launchPurchaseFlow(product, newProduct);
            }
        });
    }

    /**
     * Queries details of the premium subscription product.
     */
    public void queryPremiumDetails() {
        Logger2.forTag("BillingHelper").info("Preparing our product details");
        QueryProductDetailsParams.Product ourProduct = QueryProductDetailsParams.Product.newBuilder()
                .setProductId("scmpremium0318")
                .setProductType("subs")
                .build();
        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>(1);
        productList.add(ourProduct);

        QueryProductDetailsParams skuDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        billingClient.queryProductDetailsAsync(skuDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetailsList) {
                // On failure nothing is stored, so a purchase waiting in the holder keeps waiting.
                if (!checkResult("Getting product details", result)) return;
                Logger2.forTag("BillingHelper").info("Found some product details");
                // Only details whose id equals the requested product are stored; with several
                // matches the last one wins.
                for (ProductDetails productDetails : productDetailsList) {
                    if ("scmpremium0318".equals(productDetails.getProductId())) {
                        Logger2.forTag("BillingHelper").info("Found an appropriate product details: %s", productDetails);
                        BillingHelper.this.productDetails.setDetails(productDetails);
                    }
                }
            }
        });
    }

    /**
     * Joins the details query and a purchase request, whichever arrives first; both methods run
     * the callback while holding this holder's lock.
     */
    private static class ProductDetailsHolder {
        private ProductDetails details = null;
        private ResultCallback<ProductDetails> pendingCallback = null;

        public synchronized void whenAvailable(ResultCallback<ProductDetails> callback) {
            // Only one callback is kept; a newer request replaces one still waiting, and the
            // stored callback stays set afterwards.
            pendingCallback = callback;
            // If already available notify now, otherwise will notify later
            if (details != null) callback.onResult(details);
        }


        /**
         * Each call also reruns the stored callback, so a details query after a purchase request
         * launches that purchase flow again.
         */
        public synchronized void setDetails(ProductDetails details) {
            this.details = details;
            // If callback was already requested - notify now
            if (pendingCallback != null) pendingCallback.onResult(details);
        }
    }

}
