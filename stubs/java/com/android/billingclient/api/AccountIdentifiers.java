/*
 * Stand-in for Google Play Billing's AccountIdentifiers (com.android.billingclient:billing), written for this build.
 * Play Billing only talks to the Play Store, which no machine running this build has. The stand-in
 * answers unpaid: no purchases, a buy attempt ends user-cancelled. Only a test's own call
 * (BillingClient.addTestPurchase, setTestBuyCompletes) gives it a paid purchase.
 */
package com.android.billingclient.api;

public final class AccountIdentifiers {
    private final String obfuscatedAccountId;

    AccountIdentifiers(String obfuscatedAccountId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }
}
