/*
 * Stand-in for Google Play Billing's PurchasesUpdatedListener (com.android.billingclient:billing), written for this build.
 * Play Billing only talks to the Play Store, which no machine running this build has. The stand-in
 * answers unpaid: no purchases, a buy attempt ends user-cancelled. Only a test's own call
 * (BillingClient.addTestPurchase, setTestBuyCompletes) gives it a paid purchase.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
