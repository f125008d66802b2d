package billing;

import com.android.billingclient.api.BillingResult;

public abstract class BillingConnectionCallback {

    private boolean notified;

    /**
     * Must not notify more than once
     */
    public void notifyConnected() {
        if(notified) return;
        notified = true;
        onConnected();
    }

    /**
     * Fired only first time connection happens
     */
    public abstract void onConnected();

    public void onError(BillingResult result) {

    }
}
