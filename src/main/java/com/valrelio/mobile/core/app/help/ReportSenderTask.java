/*
 * Sends an issue report to the server in two steps. doInBackground gathers the user name, the app
 * version and device details, and builds a SendLogTask from them and the issue text. onPostExecute
 * then runs that task with its own error handler and result callback. A progress dialog, shown in
 * onPreExecute when the activity is still alive, is closed on error, on result or on cancel. A
 * confirmation alert can follow when the task was built with that option.
 */
package com.valrelio.mobile.core.app.help;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.Toast;

import app.dialog.MessageDialog;
import app.dialog.ProgressDialogFragment;
import app.util3.DeviceInfoBuilder;

import com.valrelio.mobile.core.preferences.UserSettings;
import com.valrelio.skycaddie.R;

import server.SendLogTask;
import server.ServerTask;

public class ReportSenderTask extends AsyncTask<String, Void, Boolean> {

    private final Activity activity;
    private SendLogTask reportSender;
    private ProgressDialogFragment progressDialog;
    private final DeviceInfoBuilder deviceInfoBuilder;

    private boolean showAlertOnSent;

    /**
     * This constructor never shows the confirmation alert after sending.
     */
    ReportSenderTask(Activity activity) {
        this.activity = activity;
        showAlertOnSent = false;

        deviceInfoBuilder = new DeviceInfoBuilder();
    }

    public ReportSenderTask(Activity activity, boolean showAlertOnSent) {
        this.activity = activity;
        this.showAlertOnSent = showAlertOnSent;

        deviceInfoBuilder = new DeviceInfoBuilder();
    }

    @Override
    protected Boolean doInBackground(String... issuesPlainText) {
        UserSettings userSettings = UserSettings.getInstance();
        // If no settings instance exists, a placeholder name is used.
        String username = userSettings == null
                ? "<unknown>"
                : userSettings.username;
        String packageVersion = "";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // For example, versionName 2.3 with versionCode 45 gives "2.3 (45)". If the lookup
            // fails, the version stays empty.
            packageVersion = info.versionName + " (" + info.versionCode + ")";

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        deviceInfoBuilder.collect();
        reportSender = new SendLogTask(activity, deviceInfoBuilder
                .build(username, packageVersion).toString(), issuesPlainText[0]);
        // The result is always true. onPostExecute does not read it.
        return Boolean.TRUE;
    }

    @Override
    protected void onCancelled(Boolean result) {
        super.onCancelled(result);
        dismissProgress();
    }

    /**
     * No dialog exists when the activity was already finishing in onPreExecute.
     * dismissAllowingStateLoss avoids an exception when this runs after the activity saved its
     * state.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The report is only sent here. Errors close the progress dialog and show a toast.
        reportSender.setErrorHandler(new ServerTask.ErrorHandler() {
            @Override
            public boolean onError(Throwable error) {
                dismissProgress();
                Toast.makeText(activity, "Error during send report", Toast.LENGTH_LONG).show();
                return true;
            }
        });
        reportSender.execute(new ServerTask.ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                try {
                    dismissProgress();
                    // The alert appears only when requested and while the activity is not
                    // destroyed. Any exception while closing or showing dialogs is swallowed, so a
                    // late result cannot crash the app.
                    if (showAlertOnSent && !activity.isDestroyed()) {
                        MessageDialog.newInstance(activity.getString(R.string.alert_report_sent)).show(activity.getFragmentManager(), "alert_submitted");
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    protected void onPreExecute() {
        // For a finishing or destroyed activity no dialog is shown. dismissProgress then finds the
        // field null.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        progressDialog = ProgressDialogFragment.newInstance(
                "Sending report...");
        progressDialog.show(activity.getFragmentManager(),
                "send_progress");
    }

}
