/*
 * Logs the user out by finding the app's Android account, clearing its stored password and auth
 * token user data, and then removing it; once removal finishes, a callback wipes app data through
 * DataCleaner. findAccount is a static lookup of the first account of the app's type. logOut
 * repeats that lookup but falls back to an Account built from the saved user name.
 */
package app.session;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;

import com.valrelio.mobile.core.preferences.UserSettings;

public class AccountCleaner {

    private final Context context;
    private String userName;

    public AccountCleaner(Context context) {
        // Keeps the application context, which the removal callback later uses to build the
        // DataCleaner.
        this.context = context.getApplicationContext();
    }

    /**
     * @return the first account of the app's account type or null if no account
     */
    public static Account findAccount(Context context) {
        final Account[] accounts = AccountManager.get(context).getAccountsByType("com.valrelio.mobile.account");
        return accounts.length > 0 ? accounts[0] : null;
    }

    public void logOut() {
        final UserSettings userSettings = UserSettings.getInstance();
        // With no settings instance the method returns silently and leaves every account
        // untouched.
        if (userSettings == null) {
            return;
        }

        userName = userSettings.username;

        // Settings without a username are treated as a caller error rather than a silent no-op.
        if (userName == null) {
            throw new IllegalStateException("logOutAndDeleteAccountData() called. mUserName was not initialized.");
        }

        AccountManager accountManager = AccountManager.get(context);
        Account account;
        final Account[] accounts = accountManager.getAccountsByType("com.valrelio.mobile.account");
        if (accounts.length > 0) {
            account = accounts[0];
        } else {
            // When no account of the type exists, a plain Account object is built from the user
            // name so the clear and remove calls still have a target.
            account = new Account(userName, "com.valrelio.mobile.account");
        }

        // The password and token are cleared before removal is requested.
        accountManager.clearPassword(account);
        accountManager.setUserData(account, AccountManager.KEY_AUTHTOKEN, null);

        // With a null handler the callback runs on the main thread; it wipes app data without
        // reading the future, so cleanup happens whatever the removal result.
        accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {

            @Override
            public void run(AccountManagerFuture<Boolean> future) {
                DataCleaner dataCleaner = new DataCleaner(context);
                dataCleaner.clearAppData();
            }
        }, null);
    }
}
