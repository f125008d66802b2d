/*
 * Runs one HTTP call through Volley. Subclasses supply the URL, an optional body and the parsing
 * of the response, while this class handles the auth token, an optional cache lookup, a blocking
 * wait on a RequestFuture, error routing and the start and finish listeners. execute runs the call
 * in a BackgroundTask started from the main thread and delivers the result or error back on it;
 * executeSync runs it on the caller's background thread. Both paths go through executeRequest.
 * cancel relies on the request and background task fields that these paths set.
 */
package server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.valrelio.mobile.core.app.score.OutsideViewAreaActivity;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

import app.task.BackgroundTask;
import app.api.ApiRequestBuilder;
import app.api.InstanceProvider;
import app.error.ApiError;
import app.error.ApiErrorBase;
import app.error.ErrorCode1046Error;
import app.util3.AppLog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.RequestFuture;
import request.RequestFactory;

public abstract class ServerTask<SendType, ServerResponseType, EventualResultType> {

    /**
     * Set in onPreExecute and cleared in onPostExecute. Only the async path touches it, so cancel
     * returns false while an executeSync call runs.
     */
    private boolean executing;
    private BackgroundTask<Void, Void, Object> asyncTask;
    private Context context;
    /**
     * The request built by the latest executeRequest, kept so cancel can stop it.
     */
    private Request<ServerResponseType> request;

    private ErrorHandler errorHandler;
    private FinishListener finishListener;
    private StartListener startListener;

    private final boolean requiresAuth;
    private final RequestFactory<SendType, ServerResponseType> requestGenerator;

    /**
     * 100000 ms, so each attempt waits up to 100 seconds.
     */
    public final int timeoutMs = 100000;

    public ServerTask(Context context, RequestFactory<SendType, ServerResponseType> requestGenerator) {
        this(context, true, requestGenerator);
    }

    /**
     * A null context gives IllegalArgumentException and a null factory gives NullPointerException.
     * The context is kept as given; only the async path requires it to be an Activity.
     */
    public ServerTask(Context context, boolean requiresAuth, RequestFactory<SendType, ServerResponseType> requestGenerator) {
        if (context == null) {
            throw new IllegalArgumentException("null context passed to server task");
        } else {
            this.context = context;

            this.requiresAuth = requiresAuth;

            if (requestGenerator == null) {
                throw new NullPointerException("volleyRequestGenerator");
            } else {
                this.requestGenerator = requestGenerator;
            }
        }
    }

    /**
     * Uses the first account of the app's type and fails when none exists. future.getResult blocks
     * until the token is ready, which is why the async path calls this from doInBackground.
     */
    public static String getAuthToken(Activity activity) throws AuthenticatorException, OperationCanceledException, IOException {
        AccountManager am = AccountManager.get(activity);
        Account[] accounts = am.getAccountsByType("com.valrelio.mobile.account");
        if (accounts.length == 0) {
            throw new AuthenticatorException("Missing account synchronization.");
        } else {
            AccountManagerFuture<Bundle> future = am.getAuthToken(accounts[0], "com.valrelio.mobile.account.AUTHTOKEN", null, activity, null, null);
            Bundle bundle = future.getResult();
            return bundle.get(AccountManager.KEY_AUTHTOKEN).toString();
        }
    }

    /**
     * Steps run in order: cache lookup, URL, request built with the body, queued, then a blocking
     * wait and parsing on the calling thread.
     */
    private EventualResultType executeRequest(String authToken) throws OperationApplicationException, RemoteException, ApiError, IOException, IllegalAccessException, InterruptedException, ExecutionException, JSONException {

        // Check my cache, in case the child subclass defines local caching.
        EventualResultType cachedResult = getCachedResult();
        if (cachedResult != null) {
            return cachedResult;
        }

        // No cache entry, so request result from the server.
        String urlToCall = buildUrlString(authToken);

        RequestFuture<ServerResponseType> future = RequestFuture.newFuture();

        // The same future serves as both the success and the error listener, so future.get either
        // returns the response or throws.
        request = requestGenerator.createRequest(urlToCall, buildBody(), future, future);
        request.setTag(getClass());

        request.setRetryPolicy(createRetryPolicy());

        InstanceProvider.getInstance(this.context).add(request);

        try {
            // Blocks until Volley answers; the retry policy's timeout bounds how long that takes.
            ServerResponseType result = future.get();
            Log.v("!!!!!!", "urlToCall2= " + urlToCall);
            Log.v("!!!!!!", "Result    = " + result);

            return parseResponse(result);
        } catch (ExecutionException e) {
            Log.v("!!!!!!", "Error urlToCall = " + urlToCall);
            Log.v("!!!!", e.getMessage());
            e.printStackTrace();
            // Volley errors arrive wrapped in ExecutionException. An ApiError cause is rethrown
            // unwrapped. An ApiErrorBase also invalidates the token, so the next getAuthToken
            // fetches a fresh one. ErrorCode1046Error also opens OutsideViewAreaActivity before
            // the throw.
            Throwable cause = e.getCause();
            if (cause instanceof ApiError) {
                if (cause instanceof ApiErrorBase) {
                    AccountManager.get(context).invalidateAuthToken("com.valrelio.mobile.account", authToken);
                }
                if (cause instanceof ErrorCode1046Error) {
                    OutsideViewAreaActivity.start(context);
                }
                throw (ApiError) cause;
            } else {
                throw e;
            }
        }
    }

    /**
     * Returns null by default; a subclass returning a value skips the network call entirely.
     */
    protected EventualResultType getCachedResult() {
        return null;
    }

    /**
     * Returns false when no async run is in progress; otherwise it cancels the queued request and
     * the background task.
     */
    public boolean cancel() {
        if (!executing)
            return false;

        if (request != null) {
            request.cancel();
        }

        if (asyncTask != null) {
            asyncTask.cancel(true);
        }

        return true;
    }

    public void execute(ResultCallback<EventualResultType> callback) {
        executeWithToken(callback, null);
    }

    /**
     * Allows to skip retrieving of the authentication token.
     *
     * @param callback receives the result, may be null
     * @param authToken if not null the value will be used in the canned request
     */
    public void executeWithToken(final ResultCallback<EventualResultType> callback, final String authToken) {
        // An Activity is needed because getAuthToken passes it to AccountManager. Calls from any
        // thread other than the main thread are rejected.
        if (this.context instanceof Activity) {
            boolean isCalledFromUiThread = Looper.myLooper() == Looper.getMainLooper();
            if (!isCalledFromUiThread) {
                throw new IllegalStateException("Should be called from the main thread only.");
            } else {
                notifyStarted();
                this.asyncTask = (BackgroundTask<Void, Void, Object>) new BackgroundTask<Void, Void, Object>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        ServerTask.this.executing = true;
                    }

                    @Override
                    protected Object doInBackground(Void... params) {
                        try {
                            String usedAuthToken = null;
                            // Without auth the token stays null, even when one was passed in.
                            if (requiresAuth) {
                                usedAuthToken = authToken;
                                if (authToken == null) {
                                    usedAuthToken = ServerTask.getAuthToken((Activity) context);
                                }
                            }

                            return executeRequest(usedAuthToken);
                        } catch (Exception e) {
                            return e;
                        }
                    }

                    @Override
                    protected void onPostExecute(Object resultOrError) {
                        ServerTask.this.executing = false;
                        // A cancelled task calls neither the finish listener, the error handler
                        // nor the callback.
                        if (!this.isCancelled()) {
                            ServerTask.this.notifyFinished();
                            // A null result is not an Exception, so it reaches the callback as
                            // null.
                            if (resultOrError != null && resultOrError instanceof Exception) {
                                ServerTask.this.handleException((Exception) resultOrError);
                            } else {
                                if (callback != null) {
                                    callback.onResult((EventualResultType) resultOrError);
                                }

                            }
                        }
                    }
                }.execute(new Void[0]);
            }
        } else {
            throw new IllegalStateException("Context passed into the constructor should be Activity in order to allow starting LoginActivity asking user to reinput the username-password if the authKey has expired.");
        }
    }

    /**
     * The token is used exactly as given, with no AccountManager lookup. ApiErrorBase is handled
     * and then rethrown; every other exception is handled and swallowed, giving null. The finish
     * listener runs in every case through finally.
     */
    public EventualResultType executeSync(String authToken) throws ApiErrorBase {
        boolean isCalledFromUiThread = Looper.myLooper() == Looper.getMainLooper();
        if (isCalledFromUiThread) {
            throw new IllegalStateException("Should be called from the background (non-UI) thread only.");
        } else {
            notifyStarted();

            try {
                return executeRequest(authToken);
            } catch (ApiErrorBase apiError) {
                this.handleException(apiError);
                throw apiError;
            } catch (Exception e) {
                this.handleException(e);
            } finally {
                this.notifyFinished();
            }

            return null;
        }
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * The error handler gets the first chance. If there is none or it returns false, a toast is
     * shown only when on the main thread, and the exception is always logged.
     */
    protected void handleException(Exception exception) {
        if (exception == null) {
            throw new NullPointerException("exception == null");
        } else {
            boolean handled = this.errorHandler != null &&
                    this.errorHandler.onError(exception);
            if (!handled) {
                boolean isCalledFromUiThread = Looper.myLooper() == Looper.getMainLooper();
                if (isCalledFromUiThread) {
                    Toast.makeText(this.getContext(), exception.getClass().getName() + " " + exception.getMessage(), Toast.LENGTH_SHORT).show();
                }

                AppLog.logException(exception);
            }

        }
    }

    protected void notifyFinished() {
        if (finishListener != null) {
            finishListener.onFinish();
        }
    }

    protected void notifyStarted() {
        if (startListener != null) {
            startListener.onStart();
        }
    }

    protected abstract EventualResultType parseResponse(ServerResponseType serverResponse) throws OperationApplicationException,
            RemoteException, IOException, IllegalAccessException, JSONException;

    protected RetryPolicy createRetryPolicy()
    {
        // No retries, and a backoff multiplier of 1.0.
        return new DefaultRetryPolicy(timeoutMs, 0, 1.0f);
    }

    protected SendType buildBody()
    {
        return null;
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    public void setFinishListener(FinishListener finishListener) {
        this.finishListener = finishListener;
    }

    public void setStartListener(StartListener startListener) {
        this.startListener = startListener;
    }

    protected String buildUrlString(String authToken) {
        // When requiresAuth is false, buildUrl receives null, so such subclasses must not use the
        // builder.
        ApiRequestBuilder builder = this.requiresAuth ? new ApiRequestBuilder(authToken) : null;
        return this.buildUrl(builder).build().toString();
    }

    protected abstract Uri.Builder buildUrl(ApiRequestBuilder builder);

    public interface FinishListener {
        void onFinish();
    }

    public interface ErrorHandler {
        boolean onError(Throwable throwable);
    }

    public interface ResultCallback<T> {
        void onResult(T result);
    }

    public interface StartListener {
        void onStart();
    }
}
