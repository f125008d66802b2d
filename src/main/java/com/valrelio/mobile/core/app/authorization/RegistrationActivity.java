/*
 * Collects sign-up fields, validates them, and sends a registration request. With the returned
 * token it loads the user settings, and on success returns the username, password and token to the
 * caller as the result. A shared form controller switches the input and progress views and offers
 * a retry that runs createAccount again. Pending requests are cancelled when the activity is
 * destroyed.
 */
package com.valrelio.mobile.core.app.authorization;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Switch;
import android.widget.TextView;

import com.valrelio.mobile.core.preferences.UserSettings;
import com.valrelio.skycaddie.R;

import activity.BaseActivity;

import app.util3.ValidationException;
import app.validation.EmailValidator;
import app.validation.NameValidator;
import app.validation.PasswordLengthValidator;

import app.dispatch.ActionListener;

import user.RegisterTask;
import user.UserSettingsLoader;

import server.ServerTask;
import server.TaskErrorHandler;

public class RegistrationActivity extends BaseActivity {

    private RegisterTask registerTask;

    private UserSettingsLoader userLoadTask;

    private TaskErrorHandler formController;

    TextView termsText;

    public void createAccount(View view) {
        String firstName;
        String lastName;
        String email;
        String username;
        String password;

        try {
            // The first and last names are read without a validator; the other three fields must
            // pass theirs.
            firstName = getTextById(R.id.first_name);
            lastName = getTextById(R.id.last_name);
            email = getValidatedTextById(R.id.etxt_email, new EmailValidator());
            username = getValidatedTextById(R.id.etxt_username, new NameValidator());
            password = getValidatedTextById(R.id.etxt_passwd, new PasswordLengthValidator(4, 50));
        } catch (ValidationException e) {
            // The validation exception ends the attempt silently, with no request sent.
            return;
        }
        Switch gender = (Switch) findViewById(R.id.gender);
        // The switch state gives male, and the task receives its negation.
        boolean male = gender.isChecked();
        registerTask = new RegisterTask(this, email, username, password, !male, firstName, lastName);
        registerTask.setStartListener(formController);
        registerTask.setErrorHandler(formController);

        registerTask.execute(new ServerTask.ResultCallback<String>() {
            @Override
            public void onResult(final String token) {
                // The settings load checks the new token before the result is returned.
                userLoadTask = new UserSettingsLoader(RegistrationActivity.this);
                userLoadTask.setErrorHandler(formController);
                userLoadTask.executeWithToken(new ServerTask.ResultCallback<UserSettings>() {
                    @Override
                    public void onResult(UserSettings userSettings) {
                        // The caller reads these extras; LoginActivity uses them to finish its own
                        // sign-in.
                        final Intent intent = new Intent()
                                .putExtra("_username", username)
                                .putExtra("_password", password)
                                .putExtra("authtoken", token);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }, token);
            }
        });
        // The keyboard is hidden once the request has been started, whatever its later result.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.etxt_username).getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Runs after the back press has been handled, to hide a keyboard that is still showing.
        imm.hideSoftInputFromWindow(findViewById(R.id.etxt_username).getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registration);
        termsText = (TextView) findViewById(R.id.txt_terms);

        // The second argument is passed into the error handler's action listener, unlike
        // LoginActivity, which uses the one-argument form.
        final ActionListener messageDialog = new ActionListener(this, true);
        formController = new TaskErrorHandler(this,
                new TaskErrorHandler.RetryListener() {
                    @Override
                    public void onRetry() {
                        // A retry validates and submits all fields again.
                        createAccount(null);
                    }
                },
                messageDialog,
                findViewById(R.id.input_block),
                findViewById(R.id.progress_block)
        );
        // Makes the links in the terms text clickable.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onDestroy() {
        // Cancels any request still running so its callbacks do not reach this activity.
        if (registerTask != null) {
            registerTask.cancel();
        }
        if (userLoadTask != null) {
            userLoadTask.cancel();
        }
        super.onDestroy();
    }
}
