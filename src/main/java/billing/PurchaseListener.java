/*
 * Receives premium purchases and billing failures from BillingHelper; onError may be given a null
 * result.
 */
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchaseListener {
     void onPurchases(List<Purchase> purchases);

     void onError(BillingResult result);
}
