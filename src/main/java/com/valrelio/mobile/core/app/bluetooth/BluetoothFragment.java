/*
 * A screen that turns on bluetooth, lists nearby devices by type and manages the one device that
 * is saved as the user's own. The scanner reports each found device, which is listed once in the
 * game tracker or Linx section, and tapping a row saves that device and tells the session it
 * connected. The connection receiver then calls refreshDevice, which shows the device panel and
 * reads its info on a worker thread. SyncDataSink brings that info back to the UI thread, fetches
 * an auth token and starts sending shots, and when the sync is done message 101 restarts the scan
 * 60 seconds later. myDevice, deviceMap and connectingDialog are shared between the main thread
 * and these callbacks, and onActivityCreated must bind the views before anything touches them.
 */
package com.valrelio.mobile.core.app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.valrelio.mobile.core.SkyApp;
import activity.BaseFragment;
import app.ble.BaseDevice;
import app.bluetooth.ui.DeviceSettings;
import app.dialog.BtSyncDialog;
import app.dialog.MessageDialog;
import com.valrelio.mobile.core.app.dialog.EnableBluetoothDialog;
import app.errors.DeviceException;
import app.errors.ErrorDetailException;
import app.location.LocationProvider;
import app.model.ReaderInfo;
import app.model.ShotRecord;
import app.session.AuthTokenFetcher;
import app.session.AutoSwingSettings;
import server.SendCommandsTask;
import app.session.SendBulkTagsHelper;
import app.tracking.device.DeviceInfoReader;
import app.tracking.device.DeviceSession;
import app.tracking.device.RecordFetcher;
import app.util.BluetoothScanner;
import app.util3.CompletionCallback;
import app.util3.TextFormats;
import device.DeviceConnectionReceiver;
import com.valrelio.skycaddie.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class BluetoothFragment extends BaseFragment {

    @Bind(R.id.bluetooth_switch)
    Switch mBluetoothSwitch;

    @Bind(R.id.title_my_devices)
    TextView mMyDeviceTitle;

    @Bind(R.id.section_my_devices)
    LinearLayout mMyDeviceSection;

    @Bind(R.id.device_name)
    TextView mMyDeviceName;

    @Bind(R.id.battery_level)
    TextView mMyDeviceBattery;

    @Bind(R.id.volume_switch)
    Switch mMyDeviceVolume;

    @Bind(R.id.layout_volume)
    FrameLayout mLayoutVolume;

    @Bind(R.id.divider_volume)
    View mDividerVolume;

    @Bind(R.id.section_gt_devices)
    LinearLayout mGt1DevicesSection;

    @Bind(R.id.section_linx_devices)
    LinearLayout mLinxDevicesSection;

    @Bind(R.id.autoshot_switch)
    Switch mAutoShotSwitch;

    @Bind(R.id.layout_autoshot)
    FrameLayout mLayoutAutoshot;

    @Bind(R.id.divider_autoshot)
    View mDividerAutoshot;

    @Bind(R.id.layout_battery)
    FrameLayout mLayoutBattery;

    @Bind(R.id.divider_battery)
    View mDividerBattery;

    @Bind(R.id.firmware)
    TextView mMyDeviceFirmware;

    @Bind(R.id.firmware_section)
    LinearLayout mFirmwareSection;

    @Bind(R.id.divider_clear_data)
    View mDividerClearData;

    @Bind(R.id.layout_clear_data)
    FrameLayout mLayoutClearData;

    /**
     * Bound to the main thread's looper, because it is created in onActivityCreated. Message 101
     * is posted here to resume scanning, and the sync dialog receives this handler so that its
     * delay button can post 111.
     */
    private Handler handler;
    /**
     * The device shown in the panel. Listeners copy it into a local first, because a disconnect
     * can set it to null while they run.
     */
    BaseDevice myDevice;
    DeviceSettings deviceStore;
    BluetoothScanner btController;
    private BtSyncDialog connectingDialog;
    private SendBulkTagsHelper tagSendTask;
    /**
     * The auth token from AuthTokenFetcher, passed to SendBulkTagsHelper when shots are sent.
     */
    String deviceTag;
    private SyncDataSink syncSink;
    boolean syncCancelled = false;

    private DeviceConnectionReceiver scanner;

    /**
     * Maps a device address to its DeviceEntry. onDeviceFound checks it so that repeated scan
     * results for the same address add only one row.
     */
    final HashMap deviceMap = new HashMap<>();

    HashMap addressMap = new HashMap<>();

    int retryCount = 0;

    CompoundButton.OnCheckedChangeListener autoShotListener = new AutoShotCheckListener(this);

    CompoundButton.OnCheckedChangeListener volumeListener = new VolumeCheckListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Because the layout is inflated with a null parent, layout params on the XML root are not
        // applied.
        return inflater.inflate(R.layout.fragment_bluetooth_device, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This must run before any other step here, because resetSwitches, syncBluetoothSwitch and
        // bindListeners all use the bound views.
        ButterKnife.bind(this, getView());

        handler = new ResumeSyncHandler(this);
        deviceStore = new DeviceSettings(getActivity());
        syncSink = new SyncDataSink(this);

        btController = new BluetoothScanner(getActivity(), new ControllerListener(this));

        // Both switch setups run before bindListeners, so the initial setChecked calls do not send
        // a volume or auto-shot command, and they do not request enabling bluetooth.
        resetSwitches();
        syncBluetoothSwitch();

        bindListeners();

        btController.startScan();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a pending resume, so a scan is not restarted after the fragment is destroyed.
        handler.removeMessages(101);
        btController.unregister();
        btController.stopScan();
    }

    @Override
    public void onPause() {
        super.onPause();

        dismissConnectingDialog();

        // scanner is created in onResume, which always runs before onPause, so it is set by the
        // time this line runs.
        scanner.unregister();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (scanner != null) {
            scanner.register();
        } else {
            // The first resume creates the receiver, and later resumes only register it again
            // after onPause unregistered it.
            scanner = new BluetoothDeviceScanner(getActivity(), true);
        }
    }

    /**
     * Section for device type.
     */
    private LinearLayout sectionFor(LocationProvider deviceType) {
        LinearLayout section;
        // GT1 and GT2 go to the game tracker section and the six Linx types go to the Linx
        // section. Any other type gets null. A null deviceType would throw here, which is why
        // hasSection checks for null first.
        switch (deviceType) {
            case GT1:
            case GT2:
                section = mGt1DevicesSection;
                break;
            case LINX:
            case LINXGT:
            case SW2:
            case SR1:
            case LX3:
            case LX4:
                section = mLinxDevicesSection;
                break;
            default:
                section = null;
        }
        return section;
    }

    /**
     * Detaches a row from whatever view group holds it. A view that is null or has no parent is
     * left as it is.
     */
    private void removeFromParent(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewManager) view.getParent()).removeView(view);
        }
    }

    /**
     * Detaches the listener around setChecked, so a change made by code shows the state without
     * running the listener again. Without this, the listener would send the same setting back to
     * the device.
     */
    final void setCheckedSilently(Switch ch, CompoundButton.OnCheckedChangeListener listener, boolean isChecked) {
        ch.setOnCheckedChangeListener(null);
        ch.setChecked(isChecked);
        ch.setOnCheckedChangeListener(listener);
    }

    /**
     * Runs when a listed row is tapped. The steps stop discovery and any scheduled resume first,
     * so no scan runs during the connection.
     */
    private void connectDevice(DeviceEntry entry) {
        showConnectingDialog();

        // stop discovery
        btController.stopScan();

        // cancel the scheduled sync resume
        handler.removeMessages(101);

        // This is the address saved before this tap, which is still the old device's. Dropping it
        // from the map lets a later scan list that device again.
        String address = deviceStore.getDeviceAddress();
        deviceMap.remove(address);
        addressMap.remove(address);

        removeDeviceRow(entry);

        // remember the selected device and its type
        deviceStore.saveDevice(entry.device, entry.type);
        // The new device and its type must be saved before this call, because onConnected runs
        // after it.
        SkyApp.getSession().onConnected();
    }

    private boolean isMyDevice(BluetoothDevice device) {
        return deviceStore.getDeviceAddress().equals(device.getAddress());
    }

    /**
     * Adds a row under the section for the entry's type. A null entry is ignored, and a type with
     * no section throws.
     */
    private void addDeviceRow(DeviceEntry entry) {
        if (entry == null) {
            return;
        }
        LinearLayout section = sectionFor(entry.type);
        if (section == null) {
            throw new RuntimeException("No section found for device type " + entry.type);
        }

        ViewGroup container = (ViewGroup) getActivity()
                .getLayoutInflater()
                .inflate(R.layout.row_bluetooth_device, null);

        // A section's first row hides its top divider, so dividers appear only between rows. For
        // example, the second GT2 that is found shows its divider, but the first one does not.
        if (section.getChildCount() == 0) {
            container.findViewById(R.id.device_divider).setVisibility(View.GONE);
        }

        TextView devName = (TextView) container.findViewById(R.id.bt_name);
        devName.setText(entry.device.getName());

        TextView paired = (TextView) container.findViewById(R.id.bt_paired);
        paired.setText(R.string.not_paired);

        // The tag lets DeviceRowClickListener recover the entry, and the entry keeps its row so
        // removeDeviceRow can detach it later.
        container.setOnClickListener(new DeviceRowClickListener(this));
        container.setTag(entry);
        entry.setView(container);

        section.addView(container);
    }

    private static void logMessage(String msg) {
        Log.v("!!! BluetoothFragment", msg);
    }

    private boolean hasSection(LocationProvider deviceType) {
        return (deviceType != null) && (sectionFor(deviceType) != null);
    }

    private void showConnectingDialog() {
        // At most one dialog exists at a time. When the fragment is paused, detached or being
        // removed, nothing is shown and connectingDialog stays null, which startSendTags checks
        // for.
        if (connectingDialog == null) {
            if (isResumed() && !isDetached() && !isRemoving()) {
                logMessage("Start show connecting dialog");
                syncCancelled = false;

                // The dialog gets the handler, so its delay button can post 111 back here. Because
                // it cannot be cancelled, it closes only through dismissConnectingDialog.
                connectingDialog = BtSyncDialog.newInstance(getString(R.string.bt_connecting_message), handler);
                connectingDialog.setTargetFragment(this, 100);
                connectingDialog.setCancelable(false);
                connectingDialog.show(getFragmentManager(), "connecting");
            }
        }
    }

    /**
     * After the row is removed, the row that is now first hides its divider. For example, with
     * rows X and Y, removing X hides Y's divider.
     */
    final void removeDeviceRow(DeviceEntry entry) {
        LinearLayout section = sectionFor(entry.type);

        removeFromParent(entry.getView());
        entry.clearView();

        if (section != null && section.getChildCount() > 0) {
            section.getChildAt(0).findViewById(R.id.device_divider).setVisibility(View.GONE);
        }
    }

    final void dismissConnectingDialog() {
        if (connectingDialog != null) {
            logMessage("Dismiss connecting dialog");
            // Allowing state loss lets this run from onPause or from a late callback after the
            // state has been saved. Clearing the field lets the next show create a new dialog.
            connectingDialog.dismissAllowingStateLoss();
            connectingDialog = null;
        }
    }

    /**
     * Shows the device panel with the rows that fit the device's type, and opens the dialog,
     * because the device info read comes next.
     */
    private void showMyDevice() {
        showConnectingDialog();

        mMyDeviceTitle.setVisibility(View.VISIBLE);
        mMyDeviceSection.setVisibility(View.VISIBLE);
        mMyDeviceName.setText(myDevice.deviceName);

        // Only GT2 offers the auto-shot setting.
        if (myDevice.logger == LocationProvider.GT2) {
            mDividerAutoshot.setVisibility(View.VISIBLE);
            mLayoutAutoshot.setVisibility(View.VISIBLE);
        } else {
            mDividerAutoshot.setVisibility(View.GONE);
            mLayoutAutoshot.setVisibility(View.GONE);
        }

        // The battery row shows for any device outside the Linx family, and within that family
        // only for LINXGT and LX4.
        if (!myDevice.logger.isLinxFamily() || myDevice.logger == LocationProvider.LINXGT ||
                myDevice.logger == LocationProvider.LX4) {
            mLayoutBattery.setVisibility(View.VISIBLE);
            mDividerBattery.setVisibility(View.VISIBLE);
        } else {
            mLayoutBattery.setVisibility(View.GONE);
            mDividerBattery.setVisibility(View.GONE);
        }

        if (myDevice.logger.isGtFamily()) {
            // clear data is shown only for game tracker devices
            mDividerClearData.setVisibility(View.VISIBLE);
            mLayoutClearData.setVisibility(View.VISIBLE);
        } else {
            mDividerClearData.setVisibility(View.GONE);
            mLayoutClearData.setVisibility(View.GONE);
        }
    }

    /**
     * A repeated connection report for the same address is ignored, so the header and the device
     * info read run only once per device. When connected, the session's device is expected to be
     * non-null.
     */
    final void refreshDevice() {
        // A user who is not logged in has no device, so the panel is hidden.
        if (!SkyApp.isLoggedIn()) {
            hideMyDevice();
        } else {
            BaseDevice device = SkyApp.getSession().getDevice();

            if (myDevice != null && myDevice.deviceAddress.equals(device.deviceAddress)) {
                logMessage("we already have device connected call for current my device - ignore it");
            } else {
                myDevice = device;
                showMyDevice();
                // The device info read talks to the device, so it runs on its own thread. The
                // results come back through syncSink on the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        readDeviceInfo();
                    }
                }).start();
            }
        }
    }

    /**
     * Sends the device's stored shots, which only game tracker devices have. Other devices close
     * the dialog and resume the scan at once, without the 60 second delay.
     */
    final void startSendTags() {
        logMessage("Start read and send tags");

        if (!myDevice.logger.isGtFamily()) {
            logMessage("not game tracker device - no need send tags. resume bluetooth scan");
            dismissConnectingDialog();
            btController.startScan();

        } else {
            showConnectingDialog();

            if (connectingDialog == null) {
                // dialog was not displayed because of paused/detached fragment
                logMessage("No progress dialog present. Fragment paused/detached. Stop sending tags.");

                return;
            }

            logMessage("Update connecting message for game tracker device");

            // The second argument is true only for LINXGT.
            connectingDialog.showMessage(getString(R.string.sync_shots), myDevice.logger == LocationProvider.LINXGT);
            try {
                RecordFetcher shotData = new DeviceInfoReader(myDevice).openRecordFetcher();

                // Uses the token from deviceTag, so AuthTokenFetcher must have set it before this
                // runs. SyncCallback runs when sendAll completes.
                tagSendTask = new SendBulkTagsHelper(getActivity(), shotData, -1L, deviceTag);
                tagSendTask.sendAll(new SyncCallback(this));
            } catch (ErrorDetailException e) {
                e.printStackTrace();
                dismissConnectingDialog();
                btController.startScan();
            }
        }
    }

    final void scheduleResumeSync() {
        logMessage("scheduleResumeSync after read and send tags");

        // 60000 ms is 60 seconds, after which ResumeSyncHandler restarts the scan. connectDevice
        // and onDestroy remove this message if it is still pending.
        handler.sendEmptyMessageDelayed(101, 60000);
    }

    final void hideMyDevice() {
        mMyDeviceTitle.setVisibility(View.GONE);
        mMyDeviceSection.setVisibility(View.GONE);
        mMyDeviceName.setText("");
    }

    private void resetSwitches() {
        mMyDeviceTitle.setVisibility(View.GONE);
        mMyDeviceSection.setVisibility(View.GONE);
        // Both switches start checked. SyncDataSink later sets the auto-shot switch to the state
        // stored for the device.
        mMyDeviceVolume.setChecked(true);
        mAutoShotSwitch.setChecked(true);
    }

    private void syncBluetoothSwitch() {
        // While bluetooth is on, the switch is locked so it cannot be turned off from here. When
        // bluetooth is off, the dialog asks the user to enable it instead.
        if (btController.isBluetoothEnabled()) {
            mBluetoothSwitch.setChecked(true);
            mBluetoothSwitch.setEnabled(false);
        } else {
            mBluetoothSwitch.setChecked(false);
            showEnableBluetoothDialog();
        }
    }

    final void cancelSendTags() {
        logMessage("onDelayClicked - cancel send tags operation");
        syncCancelled = true;
        // Reached from the dialog's delay button through message 111, which the handler only
        // receives after the dialog is shown in startSendTags.
        tagSendTask.cancel();
    }

    private void showEnableBluetoothDialog() {
        // The dialog is skipped when the fragment is not resumed, because show on a stopped
        // fragment could fail after its state is saved.
        if (isResumed() && !isDetached() && !isRemoving()) {
            EnableBluetoothDialog.newInstance(
                    getActivity().getString(R.string.need_bluetooth_enabled_for_pair),
                    getActivity().getString(R.string.enable_bluetooth))
                    .show(getChildFragmentManager(), "enableBluetooth");
        }
    }

    final void onBluetoothEnabled() {
        mBluetoothSwitch.setChecked(true);
        mBluetoothSwitch.setEnabled(false);
        // The list is rebuilt from the new scan, so old entries and rows are cleared first.
        // Otherwise onDeviceFound would skip addresses that are still in deviceMap.
        deviceMap.clear();
        clearDeviceSections();

        // With a saved device address but no login, the session is asked to connect again to that
        // saved device.
        if (!SkyApp.isLoggedIn() && SkyApp.getSession() != null) {
            if (DeviceSettings.hasDeviceAddress(getActivity())) {
                SkyApp.getSession().onConnected();
            }
        }

        btController.startScan();
    }

    private void bindListeners() {
        mBluetoothSwitch.setOnCheckedChangeListener(new BluetoothToggleListener(this));
        mMyDeviceVolume.setOnCheckedChangeListener(volumeListener);
        mAutoShotSwitch.setOnCheckedChangeListener(autoShotListener);
        mMyDeviceFirmware.setOnClickListener(new FirmwareClickListener(this));
        // The clear-data row is not a bound field, so it is looked up in the view directly.
        getView().findViewById(R.id.clear_data).
                setOnClickListener(new ClearDataClickListener(this));
    }

    /**
     * Removes only the rows, and callers that need deviceMap emptied clear it themselves.
     */
    final void clearDeviceSections() {
        mLinxDevicesSection.removeAllViews();
        mGt1DevicesSection.removeAllViews();
    }

    /**
     * The message and title are passed as fragment arguments under the keys arg_message and
     * arg_title.
     */
    public MessageDialog newMessageDialog(String message, String title) {
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putString("arg_message", message);
        args.putString("arg_title", title);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Runs on a worker thread. Any device or detail error is reported as null info, which
     * SyncDataSink turns into closing the dialog and resuming the scan.
     */
    public void readDeviceInfo() {
        ReaderInfo info = null;
        try {
            DeviceSession session = new DeviceInfoReader(myDevice).getInfo();
            info = session.readPosition();
            syncSink.onDeviceInfo(info, session.isSupported());
        } catch (DeviceException | ErrorDetailException e) {
            e.printStackTrace();
            syncSink.onDeviceInfo(null, false);
        }

    }

    /**
     * Device type from the advertised name: the longest type name the name starts with, ignoring
     * case and separators, so "LINX_GT 12" is LINXGT. Null when none matches.
     */
    static LocationProvider typeOf(String deviceName) {
        if (deviceName == null) {
            return null;
        }
        // For example, "Lx4-100" becomes "LX4100", which starts with LX4. When several names
        // match, the longest one wins, so "LINXGT..." matches LINXGT and not LINX.
        String key = deviceName.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        LocationProvider found = null;
        for (LocationProvider type : LocationProvider.values()) {
            if (key.startsWith(type.name()) && (found == null || type.name().length() > found.name().length())) {
                found = type;
            }
        }
        return found;
    }

    /**
     * Each command is a hex string, two digits per byte.
     */
    static byte[] hexToBytes(String hex) {
        // Each pair of digits becomes one byte. For example, "0A1F" gives {10, 31} and "FF" gives
        // -1. With an odd length the last digit is dropped, so "0A1" gives {10}. A character that
        // is not hex throws NumberFormatException.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    /**
     * A found device, its type and the row that shows it. addDeviceRow sets the row and
     * removeDeviceRow clears it.
     */
    static final class DeviceEntry {
        final BluetoothDevice device;
        final LocationProvider type;
        private View view;

        DeviceEntry(BluetoothDevice device, LocationProvider type) {
            this.device = device;
            this.type = type;
        }

        void setView(View view) {
            this.view = view;
        }

        View getView() {
            return view;
        }

        void clearView() {
            view = null;
        }
    }

    /**
     * 101 resumes discovery after a sync; 111 is the sync dialog's delay button.
     */
    static final class ResumeSyncHandler extends Handler {
        private final BluetoothFragment fragment;

        ResumeSyncHandler(BluetoothFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            // Message 101 restarts discovery after a sync and 111 cancels the running send of
            // shots. Other message codes are ignored.
            if (msg.what == 101) {
                fragment.btController.startScan();
            } else if (msg.what == 111) {
                fragment.cancelSendTags();
            }
        }
    }

    /**
     * Shows what the device reported (the volume row only where the device takes a volume), stores
     * its ESN and firmware, then syncs its shots with the account's token. No info closes the
     * dialog and resumes discovery.
     */
    static final class SyncDataSink {
        private final BluetoothFragment fragment;

        SyncDataSink(BluetoothFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Called from the worker thread in readDeviceInfo. Does nothing once the fragment has no
         * activity.
         */
        void onDeviceInfo(final ReaderInfo info, final boolean hasVolume) {
            if (fragment.getActivity() == null) {
                return;
            }
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread, because the fragment may detach or the
                    // device may disconnect between posting and running.
                    if (fragment.getActivity() == null || fragment.myDevice == null) {
                        return;
                    }
                    if (info == null) {
                        fragment.dismissConnectingDialog();
                        fragment.btController.startScan();
                        return;
                    }
                    fragment.mMyDeviceBattery.setText(fragment.getString(R.string.battery_percent, info.battery));
                    fragment.mMyDeviceFirmware.setText(info.firmware);
                    fragment.mLayoutVolume.setVisibility(hasVolume ? View.VISIBLE : View.GONE);
                    fragment.mDividerVolume.setVisibility(hasVolume ? View.VISIBLE : View.GONE);
                    fragment.deviceStore.setDeviceEsn(info.esn);
                    // The version is saved without leading zeros, while the firmware row shows the
                    // text exactly as read.
                    fragment.deviceStore.setDeviceVersion(TextFormats.stripLeadingZeros(info.firmware));
                    AutoSwingSettings swing = new AutoSwingSettings(fragment.getActivity(), info.esn, fragment.myDevice.logger);
                    // The unit's auto-shot commands come from the server, fetched again once a day.
                    if (fragment.myDevice.logger == LocationProvider.GT2 && swing.isCommandExpired()) {
                        new SendCommandsTask(fragment.getActivity(), info.esn, info.firmware, fragment.myDevice.logger).execute(null);
                    }
                    // Sets the switch silently so the stored state is shown without sending the
                    // auto-shot commands again.
                    fragment.setCheckedSilently(fragment.mAutoShotSwitch, fragment.autoShotListener, swing.isSwingOn());
                    new AuthTokenFetcher(fragment.getActivity()).fetchAuthToken(new AuthTokenFetcher.AuthTokenCallback() {
                        @Override
                        public void onAuthToken(String token) {
                            fragment.deviceTag = token;
                            // Shots are sent only after the token arrives, because startSendTags
                            // passes deviceTag to the sender.
                            fragment.startSendTags();
                        }
                    });
                }
            });
        }
    }

    static final class ControllerListener implements BluetoothScanner.ScanListener {
        private final BluetoothFragment fragment;

        ControllerListener(BluetoothFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onEnabled() {
            fragment.onBluetoothEnabled();
        }

        @Override
        public void onScanRestarted() {
            logMessage("scan restarted");
        }

        @Override
        public void onDisabled() {
            // The switch is unlocked so the user can turn bluetooth back on.
            fragment.mBluetoothSwitch.setChecked(false);
            fragment.mBluetoothSwitch.setEnabled(true);
        }

        /**
         * A device of a type with a section is listed once; the connected device is not listed.
         */
        @Override
        public void onDeviceFound(BluetoothDevice device) {
            // A name with no matching type gives null, which hasSection rejects. The saved device
            // is skipped only while logged in, so when logged out it can be picked again.
            LocationProvider type = typeOf(device.getName());
            if (!fragment.hasSection(type) || fragment.deviceMap.containsKey(device.getAddress())
                    || (fragment.isMyDevice(device) && SkyApp.isLoggedIn())) {
                return;
            }
            DeviceEntry entry = new DeviceEntry(device, type);
            fragment.deviceMap.put(device.getAddress(), entry);
            fragment.addDeviceRow(entry);
        }
    }

    /**
     * Shows the connected device, or hides it once the device is gone. An inner class, because the
     * receiver may call onConnected from its own constructor.
     */
    final class BluetoothDeviceScanner extends DeviceConnectionReceiver {

        BluetoothDeviceScanner(Context context, boolean isConnected) {
            super(context, isConnected);
        }

        @Override
        public void onConnected() {
            // refreshDevice ignores repeated reports for the same address.
            refreshDevice();
        }

        @Override
        public void onDisconnected() {
            // Clearing myDevice lets the next connection to the same address show the device
            // again.
            myDevice = null;
            hideMyDevice();
        }
    }

    static final class DeviceRowClickListener implements View.OnClickListener {
        private final BluetoothFragment fragment;

        DeviceRowClickListener(BluetoothFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            // The tag is the DeviceEntry that addDeviceRow stored on the row.
            fragment.connectDevice((DeviceEntry) v.getTag());
        }
    }

    static final class BluetoothToggleListener implements CompoundButton.OnCheckedChangeListener {
        private final BluetoothFragment fragment;

        BluetoothToggleListener(BluetoothFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Turning the switch off does nothing, because the switch is locked while bluetooth is
            // on.
            if (isChecked) {
                fragment.btController.requestEnable();
            }
        }
    }

    /**
     * Volume on or off, sent to the device off the main thread.
     */
    static final class VolumeCheckListener implements CompoundButton.OnCheckedChangeListener {
        private final BluetoothFragment fragment;

        VolumeCheckListener(BluetoothFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
            final BaseDevice device = fragment.myDevice;
            if (device == null) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 1 turns the volume on and 0 turns it off. A failure is only logged, and
                        // the switch keeps the new state.
                        new DeviceInfoReader(device).getInfo().setVolume(isChecked ? 1 : 0);
                    } catch (DeviceException | ErrorDetailException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Saves the auto-swing state and sends that state's commands to the device.
     */
    static final class AutoShotCheckListener implements CompoundButton.OnCheckedChangeListener {
        private final BluetoothFragment fragment;

        AutoShotCheckListener(BluetoothFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final BaseDevice device = fragment.myDevice;
            if (device == null) {
                return;
            }
            AutoSwingSettings settings = new AutoSwingSettings(fragment.getActivity(),
                    DeviceSettings.readDeviceEsn(fragment.getActivity()), device.logger);
            // The new state is saved first, so getCommands returns the commands for that state.
            settings.setSwingOn(isChecked);
            final String[] commands = settings.getCommands();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Threads that lock the same device object wait for this loop, so each
                        // command set goes out in one piece. The first DeviceException stops the
                        // remaining commands.
                        synchronized (device) {
                            for (String command : commands) {
                                device.write(hexToBytes(command.trim()));
                            }
                        }
                    } catch (DeviceException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    static final class FirmwareClickListener implements View.OnClickListener {
        private final BluetoothFragment fragment;

        FirmwareClickListener(BluetoothFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            fragment.startActivity(new Intent(fragment.getActivity(), FirmwareActivity.class));
        }
    }

    /**
     * Reads and acknowledges every stored record without sending it anywhere, which empties the
     * game tracker's memory, then says so.
     */
    static final class ClearDataClickListener implements View.OnClickListener {
        private final BluetoothFragment fragment;

        ClearDataClickListener(BluetoothFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(View v) {
            final BaseDevice device = fragment.myDevice;
            if (device == null) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        RecordFetcher fetcher = new DeviceInfoReader(device).openRecordFetcher();
                        List<ShotRecord> records;
                        // Reads batches until there are none left. startFetch runs after each
                        // batch before the next read.
                        while ((records = fetcher.fetchRecords()) != null && !records.isEmpty()) {
                            fetcher.startFetch();
                        }
                    } catch (DeviceException | ErrorDetailException e) {
                        e.printStackTrace();
                        // On failure no message is shown.
                        return;
                    }
                    if (fragment.getActivity() != null) {
                        fragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Shown only while resumed, because the thread may finish after
                                // the user has left the screen.
                                if (fragment.isResumed()) {
                                    fragment.newMessageDialog(fragment.getString(R.string.device_data_cleared),
                                            fragment.getString(R.string.clear_data))
                                            .show(fragment.getFragmentManager(), "cleared");
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * After the shots are sent, or the sync was delayed, discovery resumes in 60 s.
     */
    static final class SyncCallback implements CompletionCallback<Boolean> {
        private final BluetoothFragment fragment;

        SyncCallback(BluetoothFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onComplete(Boolean sent) {
            // Both the sent and the delayed outcomes end here the same way: the dialog closes and
            // the 60 second resume is scheduled.
            fragment.dismissConnectingDialog();
            fragment.scheduleResumeSync();
        }
    }
}

