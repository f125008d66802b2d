/*
 * Connects ServerTask errors to a screen that has a content view and an error view. It serves as
 * both start listener and error handler: onStart shows the content, and onError shows the error
 * view, builds a ParcelableRequest message suited to the error and passes it to the
 * ActionListener.
 */
package server;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import com.valrelio.skycaddie.R;

import java.net.ConnectException;
import java.net.UnknownHostException;

import com.android.volley.NetworkError;

import app.dialog.ServerUrlDialog;
import app.error.ApiError;
import app.error.ApiErrorBase;
import app.request.ParcelableRequest;
import app.request.SimpleParcelableRequest;
import app.util3.ErrorViews;
import app.dispatch.ActionListener;

public class TaskErrorHandler implements ServerTask.ErrorHandler, ServerTask.StartListener {
    private Activity activity;
    private TaskErrorHandler.RetryListener retryListener;
    private ActionListener listener;
    private View errorView;
    private View contentView;

    public TaskErrorHandler(Activity activity, TaskErrorHandler.RetryListener retryListener, ActionListener listener, View errorView, View contentView) {
        this.activity = activity;
        this.retryListener = retryListener;
        this.listener = listener;
        this.errorView = errorView;
        this.contentView = contentView;
    }

    @Override
    public boolean onError(Throwable throwable) {
        // The views switch before the error is classified, so the error view is shown even when
        // this returns false.
        this.errorView.setVisibility(View.VISIBLE);
        this.contentView.setVisibility(View.INVISIBLE);

        ParcelableRequest request;
        // Only the cause under a NetworkError is examined. ConnectException offers a retry,
        // UnknownHostException offers a server change, and anything else is left to ServerTask's
        // toast and log.
        if (throwable.getCause() instanceof NetworkError) {
            Throwable cause = throwable.getCause().getCause();
            if (cause instanceof ConnectException) {
                // Confirming the no-internet message calls the retry listener; dismissing it does
                // nothing.
                request = ErrorViews.createNoInternetMessage(this.activity).setListener(new ParcelableRequest.Listener() {
                    @Override
                    public void onSuccess(Parcelable result) {
                        TaskErrorHandler.this.retryListener.onRetry();
                    }

                    @Override
                    public void onFailure(Parcelable result) {
                    }
                });
            } else {
                if (!(cause instanceof UnknownHostException)) {
                    return false;
                }

                FragmentManager fm = this.activity.getFragmentManager();
                // Offers the server URL dialog so the user can pick another server.
                request = (new SimpleParcelableRequest(this.activity.getString(R.string.cant_connect_to_the_server), this.activity.getString(R.string.change), R.drawable.ic_set_server_white)).setListener(new ServerUrlDialog.ServerUrlRetry(fm));
            }
        } else if (throwable instanceof ApiErrorBase) {
            // Checked ahead of the general ApiError branch so it gets the fixed wrong-credentials
            // message.
            request = new SimpleParcelableRequest(this.activity.getString(R.string.wrong_username_or_password));
        } else if (throwable instanceof ApiError) {
            String message = ((ApiError)throwable).getErrorMessage();
            // An empty server message falls back to the error's toString.
            if (TextUtils.isEmpty(message)) {
                message = throwable.toString();
            }

            request = new SimpleParcelableRequest(message);
        } else {
            // Unwraps one level of cause, such as an ExecutionException around the real error.
            if (throwable.getCause() != null) {
                throwable = throwable.getCause();
            }

            String message = throwable.getMessage();
            if (TextUtils.isEmpty(message)) {
                message = throwable.toString();
            }

            request = new SimpleParcelableRequest(message);
        }

        request.accept(this.listener);
        // Returning true tells ServerTask to skip its own toast and log.
        return true;
    }

    @Override
    public void onStart() {
        this.errorView.setVisibility(View.INVISIBLE);
        this.contentView.setVisibility(View.VISIBLE);
    }

    public interface RetryListener {
        void onRetry();
    }
}
