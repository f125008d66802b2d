/*
 * Compares the device's stored firmware version with the latest one the server reports, and lets
 * the user start an update. onCreate binds the views, reads the device type, version and
 * identifier from DeviceSettings, and registers a receiver that captures the session's device once
 * it connects. It then draws the views and sends the firmware request, whose callback fills the
 * latest version, download URL and notes and redraws. The update button runs FirmwareDownloadTask
 * with the captured device and URL, and onDestroy cancels the request and unregisters a receiver
 * that is still registered.
 */
package com.valrelio.mobile.core.app.bluetooth;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelio.mobile.core.SkyApp;
import activity.BaseActivity;
import app.api2.ApiRequest;
import app.ble.BaseDevice;
import app.bluetooth.ui.DeviceSettings;
import app.bluetooth.ui.FirmwareUpdateTask;
import app.location.LocationProvider;
import app.request.SimpleParcelableRequest;
import device.DeviceConnectionReceiver;
import server.ServerTask;
import com.valrelio.skycaddie.R;

import app.dispatch.ActionListener;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareActivity extends BaseActivity {

	TextView currentVersionView;
	TextView latestVersionView;
	TextView releaseNotesView;
	LinearLayout updateAvailableLayout;
	TextView progressTextView;
	Button updateButton;
	private String downloadUrl;
	private String releaseNotes;
	private String latestVersion;
	private String currentVersion;
	private String deviceIdentifier;
	private LocationProvider deviceInfo;
	private ApiRequest firmwareRequest;

	private BaseDevice connectedDevice;

	private DeviceConnectionReceiver connectionReceiver;

	private ActionListener messageDialogHelper;

	private void requestFirmwareInfo() {

		firmwareRequest = new ApiRequest(this, deviceIdentifier,
				currentVersion, deviceInfo);

		firmwareRequest.setErrorHandler(new ServerTask.ErrorHandler() {

			@Override
			public boolean onError(final Throwable error) {
				// Network failures are shown to the user as a message dialog built from the
				// err_network string.
				showError(R.string.err_network);
				return false;
			}
		});

		// These are cleared before sending, so values from an earlier request cannot survive a
		// failed or partial response.
		latestVersion = null;
		downloadUrl = null;
		releaseNotes = null;

		firmwareRequest.execute(new ServerTask.ResultCallback<JSONObject>() {

			@Override
			public void onResult(final JSONObject result) {

				// getString throws on the first missing key, and fields read before it keep their
				// new values. For example, if app_version and download_url are present but notes
				// is missing, the button is still enabled.
				try {
					latestVersion = result.getString("app_version");
					downloadUrl = result.getString("download_url");
					releaseNotes = result.getString("notes");

				} catch (JSONException e) {
					showError(R.string.err_invalid_data);
					Log.w(logTag, "Server response contains invalid data: "
							+ result.toString(), e);
				}
				// Runs after both a parse success and a parse failure, so the screen shows
				// whatever was parsed.
				updateViews();
			}
		});

	}

	/**
	 * Wraps the resolved string and dispatches it to the ActionListener. onCreate creates that
	 * listener before the request is sent.
	 */
	private void showError(final int messageResId) {

		SimpleParcelableRequest msg = new SimpleParcelableRequest(
				getString(messageResId));
		msg.accept(messageDialogHelper);
	}

	/**
	 * Derives all view state from the fields. The button is enabled only with a non-empty URL, and
	 * the panel shows only when a latest version exists and differs from the current one. Example:
	 * current "1.2" and latest "1.3" shows the panel with the update text; latest "1.2" hides the
	 * panel and shows up_to_date.
	 */
	private synchronized void updateViews() {

		releaseNotesView.setText(releaseNotes);
		currentVersionView.setText(currentVersion);
		latestVersionView.setText(latestVersion);

		updateButton.setEnabled(!TextUtils.isEmpty(downloadUrl));

		final boolean updateExists = !TextUtils.isEmpty(latestVersion);
		final boolean upToDate = currentVersion.equals(latestVersion);

		updateAvailableLayout
				.setVisibility(updateExists && !upToDate ? View.VISIBLE
						: View.GONE);

		// With no latest version, the progress text is left as it was.
		if (updateExists) {
			progressTextView
					.setText(upToDate ? R.string.up_to_date
							: R.string.you_can_update_firmware);
		}

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firmware);

		currentVersionView = (TextView) findViewById(R.id.current_version);
		latestVersionView = (TextView) findViewById(R.id.latest_version);

		releaseNotesView = (TextView) findViewById(R.id.release_notes);

		updateAvailableLayout = (LinearLayout) findViewById(R.id.update_available);
		progressTextView = (TextView) findViewById(R.id.progres_text);
		updateButton = (Button) findViewById(R.id.update_button);

		findViewById(R.id.update_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						startFirmwareUpdate();
					}
				});

		messageDialogHelper = new ActionListener(this, true);

		// These reads come before updateViews and requestFirmwareInfo, which both use these
		// values.
		deviceInfo = DeviceSettings.readDeviceType(this);
		currentVersion = DeviceSettings.readDeviceVersion(this);
		deviceIdentifier = DeviceSettings.readDeviceEsn(this);

		// On the first connection the receiver unregisters itself and nulls its field, so
		// onDestroy will not unregister it again. connectedDevice is set only here.
		connectionReceiver = new DeviceConnectionReceiver(this, true) {

			@Override
			public void onConnected() {
				unregister();
				connectionReceiver = null;

				connectedDevice = SkyApp.getSession().getDevice();
			}

			@Override
			public void onDisconnected() {

			}
		};
		updateViews();
		requestFirmwareInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (firmwareRequest != null)
			firmwareRequest.cancel();
		if (connectionReceiver != null) {
			connectionReceiver.unregister();
			connectionReceiver = null;
		}
	}

	public void startFirmwareUpdate() {

		// Each click builds a new task with the connectedDevice and downloadUrl held at that
		// moment.
		new FirmwareDownloadTask().execute();
	}

	/**
	 * Hides the update panel while the task runs, shows it again when it finishes, and copies
	 * progress strings into the progress text.
	 */
	private class FirmwareDownloadTask extends FirmwareUpdateTask {

		FirmwareDownloadTask() {
			super(FirmwareActivity.this, connectedDevice, downloadUrl);
		}

		@Override
		protected void onPreExecute() {
			updateAvailableLayout.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Void result) {
			updateAvailableLayout.setVisibility(View.VISIBLE);
			cancelTask();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Only the first string of each progress batch is shown.
			final String text = values[0];
			FirmwareActivity.this.progressTextView.setText(text);
		}
	}

}
