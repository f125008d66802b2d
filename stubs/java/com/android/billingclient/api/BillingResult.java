/*
 * Stand-in for Google Play Billing's BillingResult (com.android.billingclient:billing), written for this build.
 * Play Billing only talks to the Play Store, which no machine running this build has. The stand-in
 * answers unpaid: no purchases, a buy attempt ends user-cancelled. Only a test's own call
 * (BillingClient.addTestPurchase, setTestBuyCompletes) gives it a paid purchase.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
    }
}
