/*
 * Drives a background upload loop: sendAll starts a thread that keeps pulling batches from the
 * RecordFetcher and passes each one to sendToServer. sendToServer builds a ShotUploadTask from the
 * session, the date range and the tag counts, so setDateRange and setTagCounts must be called
 * before sendAll. The worker thread writes the flags cancelled, partialSend, anySent and
 * authRejected, and callers read them afterwards; only cancelled is volatile. The completion
 * callback is posted to the activity's UI thread.
 */
package app.session;

import android.accounts.AccountManager;
import android.app.Activity;
import android.util.Log;

import app.error.ApiErrorBase;
import app.errors.DeviceException;
import app.model.ReaderInfo;
import app.model.ShotRecord;
import app.scorecard2.ShotUploadTask;
import app.tracking.device.RecordFetcher;
import app.util3.CompletionCallback;
import app.util3.DeviceAndParseUtils;
import app.util3.TextFormats;

import com.valrelio.mobile.core.SkyApp;

import java.util.HashMap;
import java.util.List;

import server.ServerTask;

/**
 * Uploads tag records from a RecordFetcher in batches on a background thread. It stops when a
 * fetch returns nothing, the network drops, cancel() is called, the server rejects the token, or
 * four device errors occur
 * without a successful send in between.
 */
public class SendBulkTagsHelper {


    /**
     * Volatile because cancel() writes it from the caller's thread while the worker loop reads it.
     */
    private volatile boolean cancelled = false;
    /**
     * Set when the upload throws ApiErrorBase; it ends the loop after the current batch.
     */
    private boolean authRejected;

    private Activity activity;
    private RecordFetcher dataSource;
    private final long sessionId;
    private String authToken;
    private long fromDate;
    /**
     * Both range ends default to 0 until setDateRange is called.
     */
    private long toDate = 0;
    /**
     * Sticky: becomes true once any sent batch contained a record whose valid is false, and is
     * reset only when a new run starts.
     */
    private boolean partialSend;
    private HashMap<String, Integer> tagCounts;
    private boolean anySent;

    public SendBulkTagsHelper(Activity activity, RecordFetcher dataSource, long sessionId, String token) {
        this.activity = activity;
        this.dataSource = dataSource;
        this.sessionId = sessionId;
        this.authToken = token;
    }

    /**
     * Returns true when at least one record is valid and its trimmed uid is not "I-GPS Location",
     * compared without case; null or empty gives false. For example, a list holding only valid
     * "I-GPS Location" records gives false, so no upload is made.
     */
    private static boolean hasSendableTags(final List<ShotRecord> dd) {
        if (dd == null || dd.size() == 0) {
            return false;
        }
        for (ShotRecord s : dd) {
               if (s.valid && !s.uid.trim().equalsIgnoreCase("I-GPS Location")){
                    return true;
               }
        }
        return false;
    }

    /**
     * Returns true if any record has valid false; it expects a non-null list and is only reached
     * after hasSendableTags has checked that.
     */
    private static boolean hasUnsentTags(final List<ShotRecord> dd) {
        for (ShotRecord t : dd) {
            if (!t.valid) {
                    return true;
            }
        }
        return false;
    }


    private static void logDebug(String comment) {
        Log.v("!!!! SendBulkTagsHelper", comment);
    }

    /**
     * @param recordList список тегов, готовых для отправки
     * @return true если данных нет или сервер вернул результат, false если что-то не так
     */
    private boolean sendToServer(List<ShotRecord> recordList) {
        // Nothing to send counts as success, so the caller restarts the fetch and resets its
        // device failure count.
        if (!hasSendableTags(recordList)) {
            logDebug("no data for transfer");
            return true;
        }


        final boolean wasAllDataRead = !hasUnsentTags(recordList);
        // ORed in so one incomplete batch marks the whole run as partial.
        partialSend = partialSend || !wasAllDataRead;

        logDebug("start server task");
        ShotUploadTask serverTask = new ShotUploadTask(activity, recordList, sessionId, fromDate,toDate, tagCounts);
        serverTask.setErrorHandler(new ServerTask.ErrorHandler() {
            @Override
            public boolean onError(Throwable e) {
                logDebug("error during execute server task : " + e.getMessage());
                return true;
            }
        });

        // Firmware, logger and ESN credentials are attached only when reader settings are
        // available.
        final ReaderInfo readerInfo = SkyApp.getSession().getSettings();
        if (readerInfo != null) {
            final String vers = TextFormats.stripLeadingZeros(readerInfo.firmware);
            final String m = SkyApp.getSession().getDevice().logger.toString();
            final String esn = readerInfo.esn;
            serverTask.setCredentials(vers, m, esn);
        }

        Boolean sent;
        try {
            // Blocks the worker thread until the server answers.
            sent = serverTask.executeSync(authToken);
        } catch (ApiErrorBase e) {
            e.printStackTrace();

            // An API error is taken as a rejected token: it is invalidated in AccountManager and
            // authRejected stops the loop, with false returned.
            AccountManager.get(activity).invalidateAuthToken("com.valrelio.mobile.account", authToken);
            authRejected = true;
            return false;
        }
        logDebug("sent to server with result = " + sent);

        // anySent only becomes true on a TRUE result. The method returns false only for null, so a
        // FALSE result still counts as handled for the caller.
        anySent |= sent != null && sent;
        return sent == null ? false : true;
    }

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isPartialSend() {
        return partialSend;
    }

    public boolean isAnySent() {
        return anySent;
    }

    public void sendAll(final CompletionCallback<Boolean> callback) {

        // When not logged in, the callback gets false at once on the calling thread and no worker
        // is started.
        if (!SkyApp.isLoggedIn()) {
            if (callback != null) {
                callback.onComplete(false);
            }
            return;
        }

        // Reset on the calling thread before the worker starts; partialSend and authRejected are
        // reset inside the worker.
        anySent = false;
        cancelled = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                logDebug("start send bulk tags");
                partialSend = false;
                authRejected = false;
                int deviceFailCount = 0;

                while (DeviceAndParseUtils.isNetworkConnected(activity)) {
                    boolean canContinue;

                    try {
                        final List<ShotRecord> data = dataSource.fetchRecords();
                        // A null or empty fetch ends the loop.
                        canContinue = data != null && data.size() > 0;
                        if (canContinue) {
                            logDebug("data count =" + data.size() );
                            logDebug("wasAllDataRead =" + dataSource.wasAllDataRead());
                            // Only a handled send restarts the fetch and clears the failure count;
                            // a null result leaves both alone and the loop fetches again.
                            if (sendToServer(data)) {
                                dataSource.startFetch();
                                deviceFailCount = 0;
                            }
                        }
                    } catch (DeviceException e) {
                        e.printStackTrace();
                        // Device errors keep the loop alive; with no handled send in between, the
                        // fourth one ends it.
                        deviceFailCount++;
                        canContinue = true;
                    }

                    // The loop ends on an empty batch, the fourth device error since the last
                    // success, cancel(), a rejected token, or lost connectivity.
                    if (!canContinue || deviceFailCount >= 4 || cancelled || authRejected || !DeviceAndParseUtils.isNetworkConnected(activity)) {
                        break;
                    }
                }

                // A cancel is kept only if the source still had unread data, so isCancelled
                // reports false when everything had been read anyway.
                cancelled  = cancelled && !dataSource.wasAllDataRead();
                logDebug("new mCancel =" + cancelled);
                logDebug("deviceFailCount =" + deviceFailCount);

                if (callback != null) {
                    // Success depends only on device errors. One DeviceException followed by an
                    // empty fetch gives count 1 and false; a cancel, token rejection or network
                    // loss with count 0 gives true.
                    final boolean success = deviceFailCount == 0 ;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete(success);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Read by every batch's upload task, so set these before sendAll.
     */
    public void setDateRange(final long from, final long to) {
        this.fromDate = from;
        this.toDate = to;
    }
    public void setTagCounts(HashMap<String, Integer> tagCounts) {
        this.tagCounts  = tagCounts;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
