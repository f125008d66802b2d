/*
 * Stand-in for Google Play Billing's ProductDetails (com.android.billingclient:billing), written for this build.
 * Play Billing only talks to the Play Store, which no machine running this build has. The stand-in
 * answers unpaid: no purchases, a buy attempt ends user-cancelled. Only a test's own call
 * (BillingClient.addTestPurchase, setTestBuyCompletes) gives it a paid purchase.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/**
 * The details the stand-in answers for a queried product: its id and type, and for a subscription
 * one base-plan offer.
 */
public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final List<SubscriptionOfferDetails> offers;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
        this.offers = "subs".equals(productType)
                ? Collections.singletonList(new SubscriptionOfferDetails(productId + ":base"))
                : null;
    }

    public String getProductId() {
        return productId;
    }

    /** @return null for a product that is no subscription */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId='" + productId + "', productType='" + productType + "'}";
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;

        SubscriptionOfferDetails(String offerToken) {
            this.offerToken = offerToken;
        }

        public String getOfferToken() {
            return offerToken;
        }
    }
}
