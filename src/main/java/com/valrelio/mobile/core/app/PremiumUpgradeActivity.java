/*
 * Runs the premium upgrade screen: an image pager, plus a purchase flow through the billing
 * helper. On create it derives an encoded account id from the golfer id, connects to billing and
 * checks existing purchases. The buy button is enabled only when none are found. Any purchase
 * reported to the listener whose account id matches is sent to the server for validation; the user
 * settings are then reloaded and the activity finishes with a result code. Billing errors are
 * stored in fields and shown as a dialog in onPostResume.
 */
package com.valrelio.mobile.core.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.valrelio.mobile.core.preferences.UserSettings;
import com.valrelio.skycaddie.R;
import com.viewpagerindicator.CirclePageIndicator;

import activity.BaseActivity;

import app.dialog.MessageDialog;
import server.ServerTask.ResultCallback;

import billing.BillingConnectionCallback;
import billing.BillingHelper;
import billing.PurchaseListener;

import logging.Logger2;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import pager.ScreenPagerAdapter;

import user.UserSettingsLoader;

import org.json.JSONObject;

import server.ServerTask;
import server.ValidatePurchaseTask;

public class PremiumUpgradeActivity extends BaseActivity {

    /**
     * Made unclickable in onCreate until billing connects and reports no existing purchases.
     */
    Button upgradeButton;

    private BillingHelper billingManager;

    private ProgressDialog progressDialog;

    /**
     * Derived once in onCreate; it is passed with each purchase request and compared against the
     * account id that comes back on each purchase.
     */
    private String obfuscatedAccountId;

    /**
     * Set from billing callbacks and read in onPostResume, which shows the dialog and then clears
     * the flag.
     */
    private boolean showError = false;
    private int errorMessageRes;

    private final PurchaseListener billingListener = new PurchaseListener() {

        @Override
        public void onError(BillingResult errorCode) {
            errorMessageRes = R.string.upgrade_failing;
            showError = true;
        }

        @Override
        public void onPurchases(List<Purchase> existingPurchases) {
            // Non-PURCHASED states are only logged; such a purchase still reaches the account id
            // check below.
            Logger2.forTag(TAG).info("%d valid purchases updated", existingPurchases.size());

            for (Purchase purchase : existingPurchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    Logger2.forTag(TAG).warn("The updated purchase is not marked as PURCHASED");
                }

                AccountIdentifiers info = purchase.getAccountIdentifiers();

                // Only the first purchase whose account id matches is validated; the method
                // returns at once, so later purchases in the list are not checked.
                if (info != null && obfuscatedAccountId.equals(info.getObfuscatedAccountId())) {
                    validatePurchase(purchase);
                    return;
                } else {
                    // A mismatch sets the error flag but the loop goes on, so a later matching
                    // purchase can still be validated.
                    errorMessageRes = R.string.purchase_incorrect_result;
                    showError = true;

                    Logger2.forTag(TAG).warn("Not expected obfuscated account id in purchase: %s, but expected %s",
                            info != null ? info.getObfuscatedAccountId() : "null",
                            obfuscatedAccountId);
                }
            }
        }
    };

    public static void launch(Activity activity) {
        final Intent intent = new Intent(activity, PremiumUpgradeActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Masks the account ID with a fixed XOR value and encodes the result as 13 base-32 digits,
     * each digit written as a character counted from '2'.
     *
     * @param accountId The account ID to obfuscate.
     * @return the encoded account ID.
     */
    private static String obfuscateAccountId(long accountId) {
        BigInteger big32 = BigInteger.valueOf(32);
        // XORs with a fixed mask, then takes the 8 big-endian bytes, which BigInteger reads as a
        // signed value.
        byte[] bytes = ByteBuffer.allocate(8).putLong(accountId ^ 0x6e74288327c9f39L).array();
        BigInteger big = new BigInteger(bytes);
        // Adding 2^64 turns the signed value into its unsigned form, so -1 becomes 2^64 - 1.
        if (big.compareTo(BigInteger.ZERO) < 0) {
            big = big.add(BigInteger.ONE.shiftLeft(64));
        }
        StringBuilder sb = new StringBuilder();
        // Digits are written least significant first, and 32^13 = 2^65 covers every 64-bit value;
        // a masked value of 33 gives "33" followed by eleven '2' characters.
        for (int i = 0; i < 13; ++i) {
            BigInteger[] divmod = big.divideAndRemainder(big32);
            big = divmod[0];
            int ch = divmod[1].intValue();
            sb.append((char) ('2' + ch));
        }
        return sb.toString();
    }

    private void validatePurchase(Purchase purchase) {
        // A null purchase is ignored without showing the progress dialog.
        if (purchase == null) return;

        // The dialog is dismissed either by the error handler or after the user reload in
        // refreshUserAndFinish.
        progressDialog = new ProgressDialog(PremiumUpgradeActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.send_purchase_server));
        progressDialog.show();

        final ServerTask<Map<String, String>, JSONObject, Void> validatePurchaseTask = new ValidatePurchaseTask(this, purchase);
        validatePurchaseTask.setErrorHandler(new ServerTask.ErrorHandler() {
            @Override
            public boolean onError(Throwable error) {
                progressDialog.dismiss();
                MessageDialog.newInstance("Validate purchase error: " + error.getMessage()).show(getFragmentManager(), "onFailedValidate");
                // Returning true reports the error as handled after the message dialog is shown.
                return true;
            }
        });
        validatePurchaseTask.execute(new ServerTask.ResultCallback<Void>() {
            @Override
            public void onResult(Void aVoid) {
                // A successful validation is followed by a forced user settings reload, so the new
                // membership state is loaded before the activity finishes.
                refreshUserAndFinish();
            }
        });
    }

    private void showErrorDialog(final String message) {
        MessageDialog.newInstance(message).show(getFragmentManager(), "onFailedInApp");
    }

    private void refreshUserAndFinish() {
        UserSettingsLoader updateUserTask = new UserSettingsLoader(this, true);
        updateUserTask.execute(new ServerTask.ResultCallback<UserSettings>() {
            @Override
            public void onResult(UserSettings userSettings) {
                progressDialog.dismiss();
                // Callers that started this activity for a result receive this fixed code.
                PremiumUpgradeActivity.this.setResult(2139);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_upgrade2);
        upgradeButton = (Button) findViewById(R.id.upgrade_button);
        final ViewPager vp = (ViewPager) findViewById(R.id.viewpager_images);
        vp.setAdapter(new ScreenPagerAdapter(getFragmentManager()));
        // An optional extra chooses the first pager page; without it the pager opens at its
        // default item.
        if (getIntent().hasExtra("EXTRA_SCREEN_INDEX")) {
            vp.setCurrentItem(getIntent().getIntExtra("EXTRA_SCREEN_INDEX", 0));
        }
        CirclePageIndicator titleIndicator = (CirclePageIndicator) findViewById(R.id.titles);
        titleIndicator.setViewPager(vp);

        // The golfer id is narrowed to int and then widened back to long before encoding.
        long golferId = UserSettings.getInstance().userId.intValue();
        obfuscatedAccountId = obfuscateAccountId(golferId);
        Logger2.forTag(TAG).info("Golfer id: %d, Obfuscated golfer(account) id: %s", golferId, obfuscatedAccountId);

        billingManager = new BillingHelper(this, billingListener);

        upgradeButton.setClickable(false);
        // Connecting starts asynchronously; the listener given to the helper receives the purchase
        // updates.
        billingManager.connect(new BillingConnectionCallback() {
            @Override
            public void onError(BillingResult errorCode) {
                super.onError(errorCode);
                showErrorDialog(getString(R.string.google_play_init_error));
            }

            @Override
            public void onConnected() {
                billingManager.queryPremiumDetails();

                billingManager.queryExistingPurchases(new ResultCallback<List<Purchase>>() {
                    @Override
                    public void onResult(List<Purchase> validPurchases) {
                        // Each existing purchase goes through server validation, and each call
                        // opens its own progress dialog.
                        for (Purchase purchase : validPurchases) {
                            validatePurchase(purchase);
                        }
                        // activate buy button when connected to process purchases
                        // and there are no pending purchases
                        if (validPurchases.isEmpty()) {
                            // With any existing purchase, the button stays unclickable.
                            upgradeButton.setClickable(true);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (billingManager != null) {
            // Disconnects and drops the helper so no further billing callbacks reach this
            // activity.
            billingManager.disconnect();
            billingManager = null;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Errors recorded by billing callbacks are shown here, once the activity is resumed and
        // can show a dialog.
        if (showError) {
            showErrorDialog(getString(errorMessageRes));
        }

        showError = false;
    }

    public void upgradeClick(View view) {
        // The encoded account id goes with the request so returned purchases can be matched in
        // onPurchases.
        billingManager.purchaseProduct(obfuscatedAccountId);
    }
}
