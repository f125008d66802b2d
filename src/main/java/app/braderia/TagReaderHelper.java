/*
 * Reads shot tag records from a connected tracking device and uploads them for the current round.
 * Once the tag map, the round ids and login are all present and a fetcher opens, unsaved tracked
 * shots are posted, a device name token is fetched and stored tags are bulk-sent. After that a
 * Timer polls the device through ScanTask. Each scan with records stops the timer and uploads on
 * the UI thread; polling restarts directly or through the SEND_SUCCESS local broadcast that the
 * helper sends to itself. Dialogs appear only while the fragment is resumed and the helper is not
 * destroyed.
 */
package app.braderia;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.valrelio.mobile.core.SkyApp;
import com.valrelio.skycaddie.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

import app.bluetooth.ui.DeviceSettings;
import app.dialog.BtSyncDialog;
import app.dialog.MessageDialog;
import app.errors.DeviceException;
import app.errors.ErrorDetailException;
import app.location.LocationProvider;
import app.model.ReaderInfo;
import app.model.ShotRecord;
import app.scorecard2.ScoreCheckTask;
import app.scorecard2.ScoreSyncTask;
import app.scorecard2.ShotUploadTask;
import app.session.AuthTokenFetcher;
import app.session.SendBulkTagsHelper;
import app.shot.ShotRoundTracker;
import app.shot.ShotTrackingSync;
import app.tracking.device.RecordFetcher;
import app.util3.CompletionCallback;
import app.util3.DeviceAndParseUtils;
import app.util3.FobDateUtils;
import app.util3.TextFormats;
import device.DeviceConnectionReceiver;
import app.tracking.device.DeviceInfoReader;
import server.ServerTask;

class TagReaderHelper {

    /**
     * Runs on the Timer's own thread every 2 s; a run that finds records stops the timer, and
     * restarting it is left to the branches below or to the SEND_SUCCESS receiver.
     */
    private class ScanTask extends TimerTask {
        /**
         * Set during one run when a record with an ordinary uid has latitude and longitude both
         * 0.0; reset before processing and read after sendTags to show the missing-location
         * dialog.
         */
        private boolean warning;

        // Returns true when the record should be sent to the server.
        private boolean processRecord(ShotRecord record) {
            log("Record: " + record.toString());
            String uid = record.uid;
            // An unknown tag maps to hole number 0.
            Integer number = TagReaderHelper.this.numbers.get(uid);
            if (number == null) {
                number = Integer.valueOf(0);
            }
            int intNumber = number.intValue();
            Location location = new Location("");
            location.setLatitude(record.lat);
            location.setLongitude(record.lon);
            // Exactly 0.0/0.0 is taken as no fix: such a shot is dropped and sets the warning,
            // unless its uid is the null or placeholder uid, which passes through with zero
            // coordinates.
            if (location.getLatitude() == 0.0D && location.getLongitude() == 0.0D && !ShotRecord.isNullUid(uid)
                    && !ShotRecord.isPlaceholderUid(uid)) {
                warning = true;
                return false;
            }
            // In offline mode the shot is only recorded in the local tracker and never uploaded;
            // the parsed device time is multiplied by 1000 because Date takes milliseconds, and
            // the current location from locationSource is stored with it.
            if (offlineMode) {
                long time = FobDateUtils.parseFobDateTime(record.date, record.time);
                tracker.addTrackedShot(location, intNumber, uid, new Date(time * 1000L), TagReaderHelper.this.locationSource.getLocation(),
                        record.clubOrAction);
                return false;
            }
            return true;
        }

        @Override
        public void run() {
            // The field is read once into a local, so a disconnect that nulls device during this
            // run does not affect it.
            RecordFetcher current = device;
            if (!SkyApp.isLoggedIn() || current == null) {
                log("STOP reading timer - device not ready");
                stopReadingTimer();
                return;
            }
            // fetchRecords is not called without network, so nothing is read until a later tick;
            // the timer keeps running.
            if (!DeviceAndParseUtils.isNetworkConnected(activity)) {
                log("no internet - skip read data from device");
                return;
            }
            List records = null;
            // A DeviceException is only logged; records stays null and the run ends as if nothing
            // was new, with the timer still running.
            try {
                records = current.fetchRecords();
            } catch (DeviceException e) {
                log("DeviceInteractionException " + e.getMessage());
                e.printStackTrace();
            }
            if (records == null || records.size() == 0) {
                log("No new records");
                return;
            }
            boolean hasInvalid = false;
            warning = false;
            log("Start send new scanned record");
            // Stopping here means no new scan starts until this batch has been handled; restarting
            // is done directly or through SEND_SUCCESS.
            stopReadingTimer();
            List<ShotRecord> readyToSend = new ArrayList();
            Iterator it = records.iterator();
            while (it.hasNext()) {
                ShotRecord record = (ShotRecord) it.next();
                // Invalid records are never sent, but they make showSuccess false and lead to the
                // incorrect-records dialog.
                if (!record.valid) {
                    hasInvalid = true;
                } else {
                    // A record is queued only if its trimmed uid is not one of the four status
                    // names and processRecord returns true; the short-circuit means processRecord,
                    // with its offline storage and warning, never runs for status entries.
                    String uid = record.uid.trim();
                    log("uid=" + uid);
                    // Device status entries are not shots.
                    if (!(uid.equals("A-PowerOn") || uid.equals("A-1stSBAS") || uid.equals("I-GPS Location") || uid.equals("A-1stFix")
                            || !processRecord(record))) {
                        readyToSend.add(record);
                    }
                }
            }
            // Nothing to upload, which is always the case offline since processRecord returns
            // false there: a GT device gets the command and the timer restarts at once, while
            // other devices go through the broadcast, whose receiver sends the command and
            // restarts the timer.
            if (offlineMode || readyToSend.size() == 0) {
                log("demo course or no records for send");
                if (TagReaderHelper.this.isGameTrackingDevice()) {
                    sendSuccessCommand();
                    startReadingTimer();
                    return;
                } else {
                    TagReaderHelper.sendSuccessBroadcast();
                    return;
                }
            }
            // GT devices get the command before the upload; for other devices the SEND_SUCCESS
            // receiver sends it after a successful upload broadcasts.
            if (isGameTrackingDevice()) {
                sendSuccessCommand();
            }
            // showSuccess is false when any record was invalid, so the upload result does not
            // broadcast SEND_SUCCESS and showIncorrectRecordsDialog takes over.
            sendTags(readyToSend, !hasInvalid);
            if (hasInvalid) {
                showIncorrectRecordsDialog();
                return;
            }
            // Never shown together with the incorrect-records dialog because that branch returns
            // first; skipped while the fragment is paused.
            if (this.warning && fragment.isResumed()) {
                log("show dialog for missing location in scanned data");
                MessageDialog md = MessageDialog.newInstance(activity.getString(R.string.invalid_shot_message),
                        activity.getString(R.string.invalid_shot));
                FragmentManager fm = activity.getFragmentManager();
                md.show(fm, "invalidShot");
            }
        }
    }

    /**
     * Static with a weak reference, so a queued message such as the 60 s delayed DELAY_SEND does
     * not keep the helper reachable; messages arriving after it is collected are ignored.
     */
    private static class ReaderHandler extends Handler {
        private final WeakReference<TagReaderHelper> fragmentRef;

        ReaderHandler(TagReaderHelper fragment) {
            this.fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == DELAY_SEND && this.fragmentRef.get() != null) {
                this.fragmentRef.get().readAndSendBulkTags();
            } else if (msg.what == 111 && this.fragmentRef.get() != null) {
                this.fragmentRef.get().onDelayClicked();
            }
        }
    }

    /**
     * Supplies the current location attached to each uploaded or locally tracked shot.
     */
    interface LocationSource {
        Location getLocation();
    }

    private static final int DELAY_SEND = 101;
    private Activity activity;
    private RecordFetcher device;
    private SendBulkTagsHelper bulkSender;
    /**
     * Set by onDelayClicked or setDelayRequested and reset whenever a progress dialog is created;
     * read when the bulk send completes to decide whether to reschedule it.
     */
    private boolean delayRequested = false;
    /**
     * Set once in onDestroy; afterwards dialogs are not shown and bulk-send completion is ignored.
     */
    private boolean destroyed = false;
    /**
     * True once a record fetcher has been opened in onDeviceConnected, false again on disconnect.
     */
    private boolean deviceReady = false;
    /**
     * Filled from the token fetched in loadDeviceName and passed to SendBulkTagsHelper.
     */
    private String deviceName;
    private final CroweMapFragment fragment;
    private final ReaderHandler handler;
    private DeviceConnectionReceiver readerConnection;
    private BtSyncDialog progressDialog;
    /**
     * Non-null exactly while polling is scheduled, which is how a second start gets ignored.
     */
    private Timer scanTimer;
    /**
     * -1 means no round yet; onDeviceConnected waits until setRound replaces it.
     */
    private long roundId = -1;
    private long courseId = -1;
    final ShotRoundTracker tracker;
    private long startTime;
    private final boolean offlineMode;
    private final LocationSource locationSource;
    /**
     * Tag to number map; stays null until loadTagNumbers runs with tag support, and while null
     * onDeviceConnected never opens the device.
     */
    private HashMap<String, Integer> numbers = null;
    private final boolean supportsTags;
    /**
     * Records a dismissal asked for while the fragment was paused, so onResume can perform it.
     */
    private boolean pendingDialog = false;
    private final BroadcastReceiver sendSuccessReceiver;

    /**
     * Both receivers are registered right here, so onDestroy must be called to unregister them.
     */
    TagReaderHelper(CroweMapFragment fragment, ShotRoundTracker tracker, boolean offlineMode, LocationSource locationSource) {
        this.fragment = fragment;
        this.activity = fragment.getActivity();
        this.tracker = tracker;
        this.offlineMode = offlineMode;
        this.locationSource = locationSource;
        handler = new ReaderHandler(this);
        // Needs a stored device address and a GT-family device type; fixed for the helper's
        // lifetime.
        supportsTags = DeviceSettings.hasDeviceAddress(activity) && DeviceSettings.readDeviceType(activity).isGtFamily();
        // Restarts polling after a successful upload or a skipped incorrect-records dialog; non-GT
        // devices get their command here rather than in ScanTask.
        sendSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                log("send success received");
                if (SkyApp.isLoggedIn()) {
                    if (!isGameTrackingDevice()) {
                        sendSuccessCommand();
                    }
                    startReadingTimer();
                }
            }
        };
        LocalBroadcastManager.getInstance(activity).registerReceiver(sendSuccessReceiver, new IntentFilter("TagReaderHelper.SEND_SUCCESS"));
        readerConnection = new DeviceConnectionReceiver(fragment.getActivity(), false) {
            @Override
            public void onConnected() {
                onDeviceConnected();
            }

            @Override
            public void onDisconnected() {
                // Clearing the fetcher makes the next ScanTask run stop the timer.
                log("TagReader disconnected");
                deviceReady = false;
                device = null;
            }
        };
    }

    /**
     * The token arrives asynchronously, and the bulk send starts only then, so deviceName is set
     * before SendBulkTagsHelper is built.
     */
    private void loadDeviceName() {
        AuthTokenFetcher fetcher = new AuthTokenFetcher(this.activity);
        fetcher.fetchAuthToken(new AuthTokenFetcher.AuthTokenCallback() {
            @Override
            public void onAuthToken(String token) {
                deviceName = token;
                readAndSendBulkTags();
            }
        });
    }

    /**
     * While paused the dismissal is deferred through pendingDialog; once destroyed the dialog is
     * left alone.
     */
    private void dismissProgress() {
        if (progressDialog != null && !fragment.isResumed()) {
            pendingDialog = true;
        } else if (progressDialog != null && !destroyed && fragment.isResumed()) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    /**
     * Reads the session's logger on each call; only GT1 and GT2 count, and any other logger,
     * LINXGT included, takes the non-GT path.
     */
    private boolean isGameTrackingDevice() {
        LocationProvider preferredScanner = SkyApp.getSession().getDevice().logger;
        return preferredScanner == LocationProvider.GT1 || preferredScanner == LocationProvider.GT2;
    }

    static void log(String message) {
        Log.v("!!! TagReaderHelper", message);
    }

    /**
     * Cancels the running bulk send; its completion callback then sees delayRequested with a
     * cancelled sender and schedules a retry in 60 s.
     */
    private void onDelayClicked() {
        log("onDelayClicked");
        delayRequested = true;
        this.bulkSender.cancel();
    }

    /**
     * Called from the connection receiver, loadTagNumbers and setRound; it proceeds only once
     * login, the tag map and the round id are all present, so the order of those calls does not
     * matter.
     */
    private void onDeviceConnected() {
        if (!SkyApp.isLoggedIn()) {
            log("onMyDeviceConnected: device not ready");
        } else if (this.numbers == null || this.roundId == -1) {
            log("onMyDeviceConnected: not loaded score and clubs cursor - exit");
        } else {
            DeviceInfoReader info = null;
            // Cleared first so a failed open leaves it null and the method exits.
            this.device = null;
            try {
                info = new DeviceInfoReader(SkyApp.getSession().getDevice());
                this.device = info.openRecordFetcher();
            } catch (ErrorDetailException e) {
                e.printStackTrace();
            }
            if (this.device == null) {
                log("onMyDeviceConnected: device is not game tracking - exit");
                return;
            }
            log("Connected to device: get game tracking profile");
            // Offline or without network the bulk sync is skipped and polling starts at once.
            if (this.offlineMode || !DeviceAndParseUtils.isNetworkConnected(this.activity)) {
                this.deviceReady = true;
                startReadingTimer();
            } else {
                showConnectingDialog();
                this.deviceReady = true;
                // The unsaved round is posted before the bulk send; the bulk send proceeds whether
                // or not the post succeeded, and only the unsaved flag depends on the result.
                if (this.tracker.isUnsaved()) {
                    postTrackingRequest(new CompletionCallback<Boolean>() {
                        @Override
                        public void onComplete(Boolean ok) {
                            if (ok) {
                                tracker.clearUnsaved();
                            }
                            loadDeviceName();
                        }
                    });
                } else {
                    loadDeviceName();
                }
            }
        }
    }

    /**
     * Also run 60 s after a delay through DELAY_SEND; a new SendBulkTagsHelper is built each time
     * from the device, round, course, start time and tag map.
     */
    private void readAndSendBulkTags() {
        showConnectingDialog();
        log("readAndSendBulkTags after connect to device");
        if (this.progressDialog != null) {
            this.progressDialog.showMessage(this.fragment.getString(R.string.sync_shots),
                    SkyApp.getSession().getDevice().logger == LocationProvider.LINXGT);
        }
        this.bulkSender = new SendBulkTagsHelper(this.activity, this.device, this.roundId, this.deviceName);
        this.bulkSender.setDateRange(this.courseId, this.startTime);
        this.bulkSender.setTagCounts(this.numbers);
        this.bulkSender.sendAll(new CompletionCallback<Boolean>() {
            @Override
            public void onComplete(Boolean success) {
                dismissProgress();
                if (!destroyed) {
                    // A user-requested delay: the retry is scheduled and polling is not restarted,
                    // so no scans run until the delayed bulk send finishes.
                    if (delayRequested && bulkSender.isCancelled()) {
                        log("send message for delay sync");
                        handler.sendEmptyMessageDelayed(TagReaderHelper.DELAY_SEND, 60000);
                        if (success && bulkSender.isAnySent()) {
                            log("reload tracked round after bulk send tags after connect to device");
                            reloadTrackedRound(false);
                            return;
                        }
                        return;
                    }
                    if (success && bulkSender.isAnySent()) {
                        log("reload tracked round after bulk send tags after connect to device");
                        reloadTrackedRound(false);
                    }
                    // A partial send shows the incorrect-records dialog instead of restarting
                    // polling; a failure while paused returns before the timer restarts.
                    if (bulkSender.isPartialSend()) {
                        showIncorrectRecordsDialog();
                    } else {
                        if (!success) {
                            TagReaderHelper.log("show message: Error during read and send tags to server");
                            if (!fragment.isResumed()) {
                                return;
                            }
                            MessageDialog.newInstance("Error during read and send tags to server")
                                    .show(activity.getFragmentManager(), "errorSendTags");
                        }
                        startReadingTimer();
                    }
                }
            }
        });
    }

    /**
     * Each record gets its hole number from the tag map, 0 when unknown, plus course, round and
     * current location; the upload is handed to the UI thread because this runs on the timer
     * thread.
     */
    private void sendTags(List<ShotRecord> readyToSend, boolean showSuccess) {
        JSONArray array = new JSONArray();
        for (ShotRecord record : readyToSend) {
            Integer holeNumber = this.numbers.get(record.uid);
            if (holeNumber == null) {
                holeNumber = Integer.valueOf(0);
            }
            ShotUploadTask.appendShotRecord(array, record, holeNumber.intValue(), this.courseId, this.roundId, this.locationSource.getLocation());
        }
        sendTagsOnUiThread(array, showSuccess);
    }

    /**
     * Static and sent through the application instance, so it works without a helper; any helper
     * with a registered receiver gets it.
     */
    static void sendSuccessBroadcast() {
        log("sendSuccessBroadcast()");
        LocalBroadcastManager.getInstance(SkyApp.getInstance()).sendBroadcast(new Intent("TagReaderHelper.SEND_SUCCESS"));
    }

    /**
     * Calls startFetch on the current fetcher; device errors are only logged.
     */
    private void sendSuccessCommand() {
        log("sendSuccessCommand()");
        try {
            RecordFetcher current = this.device;
            if (current != null) {
                current.startFetch();
            }
        } catch (DeviceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread; firmware with leading zeros stripped, the logger name and the ESN are
     * attached only when session settings exist.
     */
    final void sendTagsToServer(JSONArray array, final boolean showSuccess) {
        ShotUploadTask uploadTask = new ShotUploadTask(this.activity, array, this.roundId);
        ReaderInfo info = SkyApp.getSession().getSettings();
        if (info != null) {
            uploadTask.setCredentials(TextFormats.stripLeadingZeros(info.firmware),
                    SkyApp.getSession().getDevice().logger.toString(), info.esn);
        }
        uploadTask.setErrorHandler(new ServerTask.ErrorHandler() {
            // On failure the user sees a toast, the round is reloaded with the error dialog, and
            // polling restarts directly since no broadcast will follow.
            @Override
            public boolean onError(Throwable e) {
                log("Error during send tags to server. Message: " + e.getMessage());
                Toast.makeText(TagReaderHelper.this.activity, R.string.send_shots_server_problem, Toast.LENGTH_LONG).show();
                log("try reload shots from server (with progress dialog)");
                TagReaderHelper.this.reloadTrackedRound(true);
                startReadingTimer();
                return true;
            }
        });
        uploadTask.execute(new ServerTask.ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                dismissProgress();
                // Only a non-null result is handled; showSuccess decides whether SEND_SUCCESS
                // restarts polling.
                if (success != null) {
                    log("Status of send tags after scan: " + success);
                    if (success) {
                        log("reload tracked round after bulk send tags after scan");
                        reloadTrackedRound(false);
                    }
                    if (showSuccess) {
                        sendSuccessBroadcast();
                    }
                }
            }
        });
    }

    /**
     * While paused the dialog cannot be shown, so SEND_SUCCESS is broadcast directly and polling
     * resumes; after onDestroy nothing happens.
     */
    private void showIncorrectRecordsDialog() {
        if (!this.destroyed) {
            if (this.fragment.isResumed()) {
                log("we should show incorrect records dialog and send success after dialog dismissed");
                FragmentManager fm = this.activity.getFragmentManager();
                new IncorrectRecordsDialog().show(fm, "IncorrectData");
                return;
            }
            log("we should show incorrect records dialog - but cannot because UI paused");
            sendSuccessBroadcast();
        }
    }

    /**
     * A new dialog resets delayRequested so a delay from an earlier sync does not carry over; an
     * existing dialog is left as is.
     */
    private void showConnectingDialog() {
        if (this.progressDialog == null && this.fragment.isResumed() && !this.destroyed) {
            this.delayRequested = false;
            this.progressDialog = BtSyncDialog.newInstance(this.fragment.getString(R.string.bt_connecting_message), this.handler);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show(this.activity.getFragmentManager(), "connecting");
            log("progress dialog displayed");
        }
    }

    final void showSyncDialog() {
        if (this.progressDialog == null && this.fragment.isResumed() && !this.destroyed) {
            this.delayRequested = false;
            this.progressDialog = BtSyncDialog.newInstance(this.fragment.getString(R.string.sync_shots), this.handler);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show(this.activity.getFragmentManager(), "connecting");
        }
    }

    /**
     * Reached only from reloadTrackedRound after an upload error.
     */
    private void showErrorSendTagsDialog() {
        if (this.fragment.isResumed() && !this.destroyed) {
            MessageDialog.newInstance(this.activity.getString(R.string.alert_error_send_shots_reloaded))
                    .show(this.activity.getFragmentManager(), "errorSendTags");
        }
    }

    private void startReadingTimer() {
        if (this.scanTimer != null) {
            log("attempt start already started timer - ignore");
        } else if (!SkyApp.isLoggedIn() || this.device == null) {
            log("device is not ready - ignore start reading");
        } else {
            // A fresh Timer is needed on each start because a cancelled java.util.Timer cannot
            // schedule again; the first ScanTask run comes 2 s after this call.
            this.scanTimer = new Timer("TagScanning");
            this.scanTimer.schedule(new ScanTask(), 2000, 2000);
            log("Start reading timer");
        }
    }

    /**
     * Clearing the field lets the next startReadingTimer create a new timer; does nothing when
     * already stopped.
     */
    private void stopReadingTimer() {
        if (this.scanTimer != null) {
            log("STOP reading timer");
            this.scanTimer.cancel();
            this.scanTimer = null;
        }
    }

    boolean isDeviceReady() {
        return this.deviceReady;
    }

    void setDelayRequested(boolean delayRequested) {
        this.delayRequested = delayRequested;
    }

    boolean isDialogShown() {
        return this.progressDialog != null;
    }

    boolean hasTagSupport() {
        return this.supportsTags;
    }

    /**
     * Without tag support nothing happens and numbers stays null, so the device is never opened.
     */
    void loadTagNumbers(Cursor c) {
        if (this.supportsTags) {
            this.numbers = new HashMap();
            try {
                // Each row maps its tag column to its number column; a duplicate tag keeps the
                // last row's number, and an empty cursor gives an empty map. The cursor is closed
                // even if reading throws.
                if (c.moveToFirst()) {
                    int tagColumn = c.getColumnIndex("tag");
                    int numColumn = c.getColumnIndex("number");
                    do {
                        this.numbers.put(c.getString(tagColumn), Integer.valueOf(c.getInt(numColumn)));
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
            // Posting to a Handler on the calling thread's looper runs onDeviceConnected after the
            // current call returns rather than inside it.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onDeviceConnected();
                }
            });
        }
    }

    /**
     * Marks destroyed first so callbacks still in flight skip dialogs, then drops the pending
     * delayed retry, unregisters both receivers and stops polling.
     */
    public void onDestroy() {
        this.destroyed = true;
        log("onDestroy");
        this.handler.removeMessages(DELAY_SEND);
        if (this.readerConnection != null) {
            this.readerConnection.unregister();
        }
        stopReadingTimer();
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.sendSuccessReceiver);
    }

    void onPause() {
    }

    /**
     * Completes a dismissal deferred while paused.
     */
    public void onResume() {
        if (this.pendingDialog) {
            this.pendingDialog = false;
            dismissProgress();
        }
    }

    /**
     * Setting the ids retries the connect sequence, which waits for them.
     */
    void setRound(long roundId, long courseId) {
        this.roundId = roundId;
        this.courseId = courseId;
        onDeviceConnected();
    }

    /**
     * Runs only with network. With showProgress true the dialog is dismissed and the error dialog
     * shown once the check returns; an error just dismisses the progress dialog.
     */
    void reloadTrackedRound(boolean showProgress) {
        if (DeviceAndParseUtils.isNetworkConnected(this.activity)) {
            final boolean showErrorDialog = showProgress;
            ScoreCheckTask task = new ScoreCheckTask(this.activity, this.roundId, this.tracker.getScoreId());
            task.setErrorHandler(new ServerTask.ErrorHandler() {
                @Override
                public boolean onError(Throwable e) {
                    dismissProgress();
                    return true;
                }
            });
            task.execute(new ServerTask.ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean ok) {
                    if (showErrorDialog) {
                        dismissProgress();
                        showErrorSendTagsDialog();
                    }
                }
            });
        }
    }

    /**
     * runOnUiThread runs the runnable at once when already on the UI thread and posts it
     * otherwise.
     */
    void sendTagsOnUiThread(JSONArray array, boolean showSuccess) {
        this.activity.runOnUiThread(new SendTagsRunnable(this, array, showSuccess));
    }

    /**
     * The callback gets false when the round has no JSON or the request fails, else the server
     * result; for missing JSON it runs synchronously.
     */
    void postTrackingRequest(CompletionCallback<Boolean> callback) {
        ShotTrackingSync sync = new ShotTrackingSync(this.activity);
        JSONObject data = sync.toJson(this.tracker.getRound());
        if (data == null) {
            callback.onComplete(Boolean.valueOf(false));
            return;
        }
        final CompletionCallback<Boolean> completionCallback = callback;
        ScoreSyncTask task = new ScoreSyncTask(this.activity, data, this.tracker.getScoreId());
        task.setErrorHandler(new ServerTask.ErrorHandler() {
            @Override
            public boolean onError(Throwable e) {
                Log.e("!!!!!", "Error during post : " + e.getMessage());
                e.printStackTrace();
                completionCallback.onComplete(Boolean.valueOf(false));
                return false;
            }
        });
        task.execute(new ServerTask.ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean res) {
                completionCallback.onComplete(res);
            }
        });
    }

    /**
     * Stored as startTime and used with courseId for the bulk send's date range.
     */
    void setTimeOffset(long offset) {
        this.startTime = offset;
    }
}
