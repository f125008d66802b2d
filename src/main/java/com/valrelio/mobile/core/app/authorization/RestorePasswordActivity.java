/*
 * Asks the server to reset a password for an email or username. A progress dialog is shown while
 * the request runs; the server's message or an error is then shown as a toast, and on success the
 * activity finishes. A destroyed flag stops callbacks that arrive after onDestroy from touching
 * the activity.
 */
package com.valrelio.mobile.core.app.authorization;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.dialog.ProgressDialogFragment;

import com.valrelio.skycaddie.R;

import app.error.ApiError;

import app.request2.MessageRequest;

import server.ServerTask;

import org.json.JSONObject;

import activity.BaseActivity;

public class RestorePasswordActivity extends BaseActivity {

    private ProgressDialogFragment progressDialog;

    /**
     * Set in onDestroy and checked first in both request callbacks.
     */
    private boolean destroyed;

    private void requestPasswordReset(String emailOrUsername) {
        // Tagged "wait" so onCreate can find and remove a copy left over from recreation.
        progressDialog = ProgressDialogFragment.newInstance(getString(R.string.please_wait));
        progressDialog.show(getFragmentManager(), "wait");

        final ServerTask<Void, JSONObject, String> task = new MessageRequest(this, emailOrUsername);
        task.setErrorHandler(new ServerTask.ErrorHandler() {
            @Override
            public boolean onError(Throwable error) {
                if (destroyed) {
                    // The error is reported as handled without any UI work once the activity is
                    // gone.
                    return true;
                }
                String errorMessage = getString(R.string.server_request_error);
                // An ApiError supplies its own message; other errors keep the generic string.
                if (error instanceof ApiError) {
                    errorMessage = ((ApiError) error).getErrorMessage();
                }
                // dismissAllowingStateLoss avoids failing when the activity's state has already
                // been saved.
                progressDialog.dismissAllowingStateLoss();
                Toast.makeText(RestorePasswordActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                return true;
            }
        });
        task.execute(new ServerTask.ResultCallback<String>() {
            @Override
            public void onResult(String message) {
                if (destroyed) {
                    return;
                }
                onResetSuccess(message);
            }
        });
    }

    private void onResetSuccess(String message) {
        // Dismissed before finish, with the server's message shown as a long toast.
        progressDialog.dismissAllowingStateLoss();
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the restored progress fragment has no request tracking it, so it is
        // removed.
        if (savedInstanceState != null) {
            Fragment restored = getFragmentManager().findFragmentByTag("wait");
            if (restored != null) {
                getFragmentManager().beginTransaction().remove(restored).commit();
            }
        }

        getActionBar().setTitle(R.string.restore_password);

        setContentView(R.layout.activity_restore_password);

        findViewById(R.id.button_restore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String emailOrUsername = ((EditText)(findViewById(R.id.user_email)))
                        .getText().toString();
                // Empty input shows a hint and sends no request.
                if (TextUtils.isEmpty(emailOrUsername)) {
                    Toast.makeText(RestorePasswordActivity.this,
                            R.string.please_enter_email_or_username, Toast.LENGTH_LONG).show();
                    return;
                }

                requestPasswordReset(emailOrUsername);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Set before the base call, so callbacks arriving later see it.
        destroyed = true;
        super.onDestroy();
    }
}
