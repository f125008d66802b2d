/*
 * Runs a firmware update on a background thread: it checks Bluetooth and the target, switches the
 * target to OTA mode, downloads the image from the given URL, then resolves the saved device
 * address and uploads the image with a DFU updater. Each stage reports a text message through
 * publishProgress, and a failure in the first three stages stops the chain before later ones. The
 * inner listener turns updater events into messages and refreshes the device's services when the
 * update completes.
 */
package app.bluetooth.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import app.ble.BaseDevice;
import app.errors.DeviceException;
import app.util.BluetoothScanner;
import app.util.StreamReader;
import dfu.DfuProgressListener;
import dfu.DfuUpdater;
import app.config.DeviceConfig;
import app.tracking.device.DeviceInfoReader;

/**
 * Uploads firmware using OtA Dfu to device
 */
public class FirmwareUpdateTask extends AsyncTask<Void, String, Void> {

    private final static String TAG = "g";
    private Context context;
    private final BaseDevice otaTarget;
    private final String firmwareUrl;
    private final BluetoothScanner bluetoothHelper;
    /**
     * Resolved in doInBackground before the upload; the progress listener and the uploader both
     * read it.
     */
    private BluetoothDevice device;

    public FirmwareUpdateTask(Context context, BaseDevice device, String firmwareUrl) {
        this.context = context;
        this.otaTarget = device;
        this.firmwareUrl = firmwareUrl;
        this.bluetoothHelper = new BluetoothScanner(context);
    }

    private class FirmwareUpdateListener implements DfuProgressListener {

        @Override
        public void onUpdateCompleted() {
            FirmwareUpdateTask.this.publishProgress("New firmware activated");
            // Relies on device having been set in doInBackground before the upload started.
            bluetoothHelper.refreshServices(device);
        }

        @Override
        public void onTransferCompleted() {
            FirmwareUpdateTask.this.publishProgress("Firmware uploaded. Activating.");
        }

        @Override
        public void onTransferStarted() {
            FirmwareUpdateTask.this.publishProgress("Firmware update started");
        }

        @Override
        public void onDeviceOpened() {
            FirmwareUpdateTask.this.publishProgress("Connecting to device");
        }

        @Override
        public void onPreparing() {
            FirmwareUpdateTask.this.publishProgress("Update setup on device");
        }

        @Override
        public void onProgress(byte percent) {
            FirmwareUpdateTask.this.publishProgress("Uploaded " + percent + "%");
        }
    }

    /**
     * @return true if need to continue
     */
    private boolean checkPrerequisites() {
        if (!bluetoothHelper.isBluetoothEnabled()) {
            publishProgress("Bluetooth is not available on your device");
            return false;
        }

        if (otaTarget == null) {
            publishProgress("Device is not available. Try again later.");
            return false;
        }
        return true;
    }

    private byte[] downloadFirmware() {
        publishProgress("Downloading firmware image");
        // Set only after the URL parses, so a malformed URL is reported with its own message and
        // any read failure with this one.
        String downloadFailed = null;
        try {
            URL url = new URL(firmwareUrl);
            downloadFailed = "Failed to download file";
            InputStream stream = url.openStream();
            byte[] fw;
            // The inner finally closes the stream even when reading fails; the IOException then
            // reaches the catch below.
            try {
                fw = StreamReader.readAll(stream);
            } finally {
                stream.close();
            }
            publishProgress("Firmware image downloaded");
            return fw;
        } catch (MalformedURLException e) {
            logError("Invalid firmware url: " + firmwareUrl, e);
        } catch (IOException e) {
            logError(downloadFailed, e);
        }

        return null;
    }


    /**
     * Uploads given firmware to device
     */
    private void uploadFirmware(byte[] firmware) {
        DeviceConfig config = new DeviceConfig()
                .withContext(context)
                .withDevice(device);

        // progress will be logged from the listener
        DfuUpdater dfuClient = new DfuUpdater(config);
        dfuClient.setListener(new FirmwareUpdateListener());

        try {
            // A failed upload is only reported; doInBackground still pauses and refreshes services
            // afterwards.
            dfuClient.update(firmware);
        } catch (DeviceException e) {
            logError("Error while uploading firmware to device", e);
        }
    }

    private void logError(String message, Exception e) {
        publishProgress(message);
        Log.e(TAG, message, e);
    }

    private void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private boolean switchToOtaMode() {
        publishProgress("Switching device to OTA mode");
        DeviceInfoReader dev = new DeviceInfoReader(otaTarget);
        boolean openedHere = false;
        try {
            if (!otaTarget.isOpen()) {
                otaTarget.open();
                openedHere = true;
            }
            // On success the target is closed whether or not it was open before; on failure it is
            // closed only if it was opened here.
            dev.getInfo().switchToOta();
            otaTarget.close();
            return true;
        } catch (Exception e) {
            logError("Failed to switch device to OTA mode", e);
            if (openedHere) {
                otaTarget.close();
            }
            return false;
        }
    }

    protected void cancelTask() {
        // Only unregisters the scanner; this call does not stop the running background work.
        bluetoothHelper.unregister();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (!checkPrerequisites()) return null;
        if (!switchToOtaMode()) return null;

        byte[] firmware = downloadFirmware();
        if (firmware == null) return null;

        // The device is looked up by the address saved in DeviceSettings, not taken from
        // otaTarget.
        device = bluetoothHelper.getDevice(DeviceSettings.readDeviceAddress(context));
        bluetoothHelper.refreshServices(device);

        // Five-second waits come before the upload and before the final service refresh.
        pause(5000);

        uploadFirmware(firmware);

        pause(5000);
        bluetoothHelper.refreshServices(device);
        return null;
    }
}
