/*
 * Signs a user in and stores the result as an Android account, either a new one or an update to an
 * existing one, optionally answering an account authenticator request. Validated fields lead to a
 * session request, then to a user settings load with the returned token; finishLogin then writes
 * the account, the password and the token. When a different user than the one stored before signs
 * in, finish clears the app data. Registration runs as a sub-activity whose result is turned
 * straight into a login. The authenticator response is answered in finish, with the result bundle
 * or a cancel error.
 */
package com.valrelio.mobile.core.app.authorization;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valrelio.mobile.core.preferences.UserSettings;
import com.valrelio.skycaddie.R;

import activity.BaseActivity;

import app.error.ApiError;
import app.error.ApiErrorBase;
import app.request2.SessionRequest;
import app.session.DataCleaner;
import app.util3.ValidationException;
import app.util3.ViewUtils;
import app.validation.NameValidator;
import app.validation.PasswordLengthValidator;

import app.dispatch.ActionListener;

import user.UserSettingsLoader;

import server.ServerTask;
import server.TaskErrorHandler;

import app.preferences.AppPreferences;

public class LoginActivity extends BaseActivity {

    private AccountManager accountManager;

    private UserSettingsLoader userLoadTask;

    private SessionRequest loginTask;

    /**
     * Serves as start listener and error handler for both requests, toggling the input and
     * progress blocks and handling retries.
     */
    private TaskErrorHandler formController;

    private String username;
    private String password;
    private String authToken;
    /**
     * Set by finishLogin; finish clears app data when it is true.
     */
    private boolean syncRequested;

    EditText usernameField;
    EditText passwordField;

    /**
     * Present only when the account framework started this activity; finish answers it and then
     * sets it to null.
     */
    private AccountAuthenticatorResponse authenticatorResponse = null;
    private Bundle resultBundle = null;
    /**
     * True when no username extra was passed, or after the old account was removed for a changed
     * name; finishLogin then adds a new account instead of updating one.
     */
    private boolean addingAccount = false;

    private int getCurrentUserId() {
        final UserSettings settings = UserSettings.getInstance();
        // Returns 0 when no settings are loaded, and 0 is treated as no previous user.
        return settings != null ? settings.userId : 0;
    }

    private void signIn(String username, String password) {
        if (username == null) {
            throw new NullPointerException("username");
        }

        if (password == null) {
            throw new NullPointerException("password");
        }

        this.username = username;
        this.password = password;
        loginTask = new SessionRequest(this, username, password);
        loginTask.setStartListener(formController);
        loginTask.setErrorHandler(formController);

        loginTask.execute(new ServerTask.ResultCallback<String>() {
            @Override
            public void onResult(String token) {
                // Read before the user load so the comparison uses the user stored before this
                // sign-in.
                final int currentUserId = getCurrentUserId();
                authToken = token;
                userLoadTask = new UserSettingsLoader(LoginActivity.this, true);
                userLoadTask.setErrorHandler(formController);
                // request user data to check we authorized by this token
                userLoadTask.executeWithToken(new ServerTask.ResultCallback<UserSettings>() {
                    @Override
                    public void onResult(UserSettings userSettings) {
                        Boolean hadCurrentUser = currentUserId != 0;
                        Boolean isSameUser = currentUserId == userSettings.userId;
                        // Data is cleared only when a different user was stored: previous id 0
                        // gives false, 5 then 5 gives false, 5 then 7 gives true.
                        boolean syncRequested = hadCurrentUser && !isSameUser;
                        finishLogin(syncRequested);
                    }
                }, authToken);
            }
        });
    }

    protected void finishLogin(boolean needSync) {
        syncRequested = needSync;
        final Account account = new Account(username, "com.valrelio.mobile.account");
        // A new account gets its token as user data and has sync turned on for the app provider.
        if (addingAccount) {
            final Bundle userdata = new Bundle();
            userdata.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            accountManager.addAccountExplicitly(account, password, userdata);
            // enable sync & periodic sync ...
            ContentResolver.setIsSyncable(account, "com.valrelio.mobile.AppProvider", 1);
            ContentResolver.setSyncAutomatically(account, "com.valrelio.mobile.AppProvider", true);
            // The period is given in seconds: 3 * 3600 = 10800, every three hours.
            ContentResolver.addPeriodicSync(account, "com.valrelio.mobile.AppProvider", new Bundle(), 3 * 3600L);
        } else {
            // An existing account keeps its registration and has its password and token user data
            // replaced.
            accountManager.setPassword(account, password);
            accountManager.setUserData(account, AccountManager.KEY_AUTHTOKEN, authToken);
        }
        // The token is cached under the app's token type, so later getAuthToken calls can return
        // it.
        accountManager.setAuthToken(account, "com.valrelio.mobile.account.AUTHTOKEN", authToken);

        final Intent data = new Intent();
        data.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
        data.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.valrelio.mobile.account");
        // A sign-in asked for by getAuthToken answers with the token itself.
        data.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);

        // Resetting this time to 0 marks the stored user data as out of date.
        AppPreferences.getPreferences(this).edit().putLong("last_reload_user", 0).apply();

        // The bundle is kept for finish, which passes it to the authenticator response.
        setResultBundle(data.getExtras());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 52 is the request code that signUp uses to start registration.
        if (requestCode == 52) {
            if (resultCode == RESULT_OK && data != null) {
                // These keys match the extras RegistrationActivity returns; its "authtoken" key is
                // the same string as KEY_AUTHTOKEN.
                username = data.getStringExtra("_username");
                password = data.getStringExtra("_password");
                authToken = data.getStringExtra(AccountManager.KEY_AUTHTOKEN);

                // After registration the returned token is stored directly, with no data cleanup.
                finishLogin(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        usernameField = (EditText) findViewById(R.id.login_username);
        passwordField = (EditText) findViewById(R.id.login_password);

        authenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (authenticatorResponse != null) {
            // Tells the caller the request is still in progress while the user fills in the form.
            authenticatorResponse.onRequestContinued();
        }

        accountManager = AccountManager.get(this);

        username = getIntent().getStringExtra("_username");
        // With no username extra a new account is created; otherwise the named account is updated.
        addingAccount = username == null;
        usernameField.setText(username);

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateAndSignIn(null);
                    return true;
                }
                return false;
            }
        });

        formController = new TaskErrorHandler(this,
                new TaskErrorHandler.RetryListener() {
                    @Override
                    public void onRetry() {
                        validateAndSignIn(null);
                    }
                },
                new ActionListener(this),
                findViewById(R.id.input_block),
                findViewById(R.id.progress_block)
        ) {
            @Override
            public boolean onError(Throwable e) {
                // The base handler always runs first; the branches below only change the fields
                // and the returned result.
                final boolean handled = super.onError(e);
                if (e instanceof ApiErrorBase) {
                    passwordField.setText("");
                    return true;
                } else if (e instanceof ApiError) {
                    // Only code 1000 clears both fields; other ApiError codes keep the base
                    // handler's result.
                    if (((ApiError) e).getCode() == 1000) {
                        usernameField.setText("");
                        passwordField.setText("");
                        return true;
                    }
                }
                return handled;
            }
        };
    }

    public final void setResultBundle(Bundle result) {
        resultBundle = result;
    }

    @Override
    public void finish() {
        // The response is answered once and then dropped, so a second finish does not answer it
        // again.
        if (authenticatorResponse != null) {
            // send the result bundle back if set, otherwise send an error.
            if (resultBundle != null) {
                authenticatorResponse.onResult(resultBundle);
            } else {
                authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            authenticatorResponse = null;
        }
        // cleanup user data
        if (syncRequested) {
            // Clearing runs before super.finish, while the activity is still alive.
            new DataCleaner(this).clearAppData();
        }

        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Pending requests are cancelled so their callbacks do not reach a destroyed activity.
        if (loginTask != null) {
            loginTask.cancel();
        }
        if (userLoadTask != null) {
            userLoadTask.cancel();
        }
        super.onDestroy();
    }

    public void forgotPassword(View view) {
        startActivity(new Intent(this, RestorePasswordActivity.class));
    }

    public void signUp(View view) {
        startForResult(RegistrationActivity.class, 52);
    }

    public void validateAndSignIn(View view) {
        // validate fields first
        String username;
        String password;
        try {
            username = ViewUtils.validateEditText(usernameField, new NameValidator());
            password = ViewUtils.validateEditText(passwordField, new PasswordLengthValidator(4, 50));
        } catch (ValidationException e) {
            // Any validation failure stops here without a request.
            return;
        }

        // hide on-screen keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The keyboard is hidden only after both fields pass validation.
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);

        // The original account name, passed in when an existing account is being updated.
        final String lastUsername = getIntent().getStringExtra("_username");
        // True when an existing account name was passed in and the user entered a different one.
        final boolean usernameChanged = lastUsername != null && !lastUsername.equals(username);
        if (usernameChanged) {
            // The old account is removed first, and sign-in starts only in the removal callback;
            // the account is then added again.
            accountManager.removeAccount(new Account(lastUsername, "com.valrelio.mobile.account"), new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> future) {
                    // Set inside the callback so the changed name is added as a new account
                    // instead of being updated.
                    addingAccount = true;
                    signIn(username, password);
                }
            }, null);
        } else {
            signIn(username, password);
        }
    }
}
