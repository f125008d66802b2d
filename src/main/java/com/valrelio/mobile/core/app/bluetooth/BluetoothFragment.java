package com.valrelio.mobile.core.app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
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
import com.valrelio.mobile.core.app.base.BaseFragment;
import com.valrelio.mobile.core.app.dialog.ConnectingDialog;
import com.valrelio.mobile.core.app.dialog.EnableBluetoothDialog;
import com.valrelio.mobile.core.device.DeviceScanner;
import com.valrelio.mobile.core.listener.TagEncoder;
import com.valrelio.mobile.core.task.DeviceLoader;
import com.valrelio.mobile.core.task.TagSyncTask;
import com.valrelio.sdk.DeviceType;
import com.valrelio.sdk.bluetooth.BluetoothController;
import com.valrelio.sdk.data.DeviceInfo;
import com.valrelio.sdk.data.ShotData;
import com.valrelio.sdk.device.GolfDevice;
import com.valrelio.sdk.exception.DeviceException;
import com.valrelio.sdk.exception.TransferException;
import com.valrelio.sdk.reader.DeviceDataReader;
import com.valrelio.skycaddie.R;

import java.util.HashMap;

public class BluetoothFragment extends BaseFragment implements BluetoothView {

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

    private Handler handler;
    GolfDevice myDevice;
    DevicePrefs deviceStore;
    BluetoothController btController;
    private ConnectingDialog connectingDialog;
    private TagSyncTask tagSendTask;
    String deviceTag;
    private SyncDataSink syncSink;
    boolean syncCancelled = false;

    private DeviceScanner scanner;

    PendingRequests pendingRequests = new PendingRequests();

    /**
     * Both maps are keyed by device address, as connectDevice removes by address.
     */
    final HashMap deviceMap = new HashMap<>();

    HashMap addressMap = new HashMap<>();

    ConnectTask connectTask;

    int retryCount = 0;

    CompoundButton.OnCheckedChangeListener autoShotListener = new AutoShotCheckListener(this);

    CompoundButton.OnCheckedChangeListener volumeListener = new VolumeCheckListener(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not applied here; the
        // fragment framework attaches the view.
        return inflater.inflate(R.layout.fragment_bluetooth_device, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Binding waits until here because getView() is only available after onCreateView returns.
        ButterKnife.bind(this, getView());

        handler = new ResumeSyncHandler(this);
        deviceStore = new DevicePrefs(getActivity());
        syncSink = new SyncDataSink(this);

        btController = new BluetoothController(getActivity(), new ControllerListener(this));

        // Runs before bindListeners, so these initial setChecked calls reach no listener.
        resetSwitches();
        syncBluetoothSwitch();

        bindListeners();

        btController.startDiscovery();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending resume-sync message so it is not delivered after the fragment is
        // destroyed.
        handler.removeMessages(101);
        btController.release();
        btController.stopDiscovery();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (connectTask != null) {
            connectTask.cancel(true);
        }
        dismissConnectingDialog();

        // scanner is created in onResume, which always precedes onPause, so it is set here.
        scanner.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The scanner is created on the first resume and reused on every later one.
        if (scanner != null) {
            scanner.resume();
        } else {
            scanner = new BluetoothDeviceScanner(this, getActivity(), true);
        }
    }

    /**
     * Section for device type.
     */
    private LinearLayout sectionFor(DeviceType deviceType) {
        LinearLayout section;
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

    private void removeFromParent(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewManager) view.getParent()).removeView(view);
        }
    }

    /**
     * Detaches the listener while the state changes, so setting the switch from code does not run
     * the user-toggle handler. The given listener is reattached afterwards, so callers must pass
     * the one that belongs to that switch.
     */
    final void setCheckedSilently(Switch ch, CompoundButton.OnCheckedChangeListener listener, boolean isChecked) {
        ch.setOnCheckedChangeListener(null);
        ch.setChecked(isChecked);
        ch.setOnCheckedChangeListener(listener);
    }

    /**
     * Holds the device's monitor for the whole batch, so other code that locks the same device
     * cannot send between tags. Each tag is followed by a 500 ms pause. An interrupt only logs and
     * the loop carries on. A null or empty array sends nothing.
     */
    private void sendTags(GolfDevice device, String[] tags) throws DeviceException {
        if ((tags != null) && (tags.length > 0)) {
            synchronized (device) {
                for (String tag : tags) {
                    device.send(TagEncoder.encode(tag));
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Order matters: the dialog appears first, then discovery stops and the pending resume-sync
     * message (101) is dropped so neither restarts scanning mid-connect. The previously saved
     * address is read and removed from both maps before saveDevice overwrites it. connect() takes
     * no device, so the save must come first.
     */
    private void connectDevice(DeviceEntry entry) {
        showConnectingDialog();

        // stop discovery
        btController.stopDiscovery();

        // cancel the scheduled sync resume
        handler.removeMessages(101);

        String address = deviceStore.getAddress();
        deviceMap.remove(address);
        addressMap.remove(address);

        removeDeviceRow(entry);

        // remember the selected device and its type
        deviceStore.saveDevice(entry.device, entry.type);
        SkyApp.getDeviceManager().connect();
    }

    private boolean isMyDevice(BluetoothDevice device) {
        // The stored address must be non-null for this call.
        return deviceStore.getAddress().equals(device.getAddress());
    }

    /**
     * A null entry is ignored, but a type with no section throws. The first row in a section hides
     * its divider so no line sits above the top row.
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

        if (section.getChildCount() == 0) {
            container.findViewById(R.id.device_divider).setVisibility(View.GONE);
        }

        TextView devName = (TextView) container.findViewById(R.id.bt_name);
        devName.setText(entry.device.getName());

        TextView paired = (TextView) container.findViewById(R.id.bt_paired);
        paired.setText(R.string.not_paired);

        container.setOnClickListener(new DeviceRowClickListener(this));
        container.setTag(entry);
        entry.setView(container);

        section.addView(container);
    }

    private static void logMessage(String msg) {
        Log.v("!!! BluetoothFragment", msg);
    }

    private boolean hasSection(DeviceType deviceType) {
        return (deviceType != null) && (sectionFor(deviceType) != null);
    }

    /**
     * Only one dialog exists at a time. If the fragment is not resumed or is being removed,
     * nothing is shown and connectingDialog stays null, which startSendTags checks. The dialog
     * cannot be cancelled by the user, so it closes only through dismissConnectingDialog.
     */
    private void showConnectingDialog() {
        if (connectingDialog == null) {
            if (isResumed() && !isDetached() && !isRemoving()) {
                logMessage("Start show connecting dialog");
                syncCancelled = false;

                connectingDialog = ConnectingDialog.newInstance(getString(R.string.bt_connecting_message), handler);
                connectingDialog.setTargetFragment(this, 100);
                connectingDialog.setCancelable(false);
                connectingDialog.show(getFragmentManager(), "connecting");
            }
        }
    }

    /**
     * Once the row is removed, whichever row is now first hides its divider, matching
     * addDeviceRow. An entry of a type with no section is tolerated here.
     */
    final void removeDeviceRow(DeviceEntry entry) {
        LinearLayout section = sectionFor(entry.type);

        removeFromParent(entry.getView());
        entry.clearView();

        if (section != null && section.getChildCount() > 0) {
            section.getChildAt(0).findViewById(R.id.device_divider).setVisibility(View.GONE);
        }
    }

    /**
     * Allows state loss because this runs from onPause and from callbacks that may arrive after
     * state is saved. Clearing the field lets the next show create a fresh dialog.
     */
    final void dismissConnectingDialog() {
        if (connectingDialog != null) {
            logMessage("Dismiss connecting dialog");
            connectingDialog.dismissAllowingStateLoss();
            connectingDialog = null;
        }
    }

    private void showMyDevice() {
        showConnectingDialog();

        mMyDeviceTitle.setVisibility(View.VISIBLE);
        mMyDeviceSection.setVisibility(View.VISIBLE);
        mMyDeviceName.setText(myDevice.name);

        if (myDevice.type == DeviceType.GT2) {
            mDividerAutoshot.setVisibility(View.VISIBLE);
            mLayoutAutoshot.setVisibility(View.VISIBLE);
        } else {
            mDividerAutoshot.setVisibility(View.GONE);
            mLayoutAutoshot.setVisibility(View.GONE);
        }

        // The battery row shows for every type outside the Linx family, and for LINXGT and LX4
        // inside it.
        if (!myDevice.type.isLinxFamily() || myDevice.type == DeviceType.LINXGT ||
                myDevice.type == DeviceType.LX4) {
            mLayoutBattery.setVisibility(View.VISIBLE);
            mDividerBattery.setVisibility(View.VISIBLE);
        } else {
            mLayoutBattery.setVisibility(View.GONE);
            mDividerBattery.setVisibility(View.GONE);
        }

        if (myDevice.type.isGameTracker()) {
            // clear data is shown only for game tracker devices
            mDividerClearData.setVisibility(View.VISIBLE);
            mLayoutClearData.setVisibility(View.VISIBLE);
        } else {
            mDividerClearData.setVisibility(View.GONE);
            mLayoutClearData.setVisibility(View.GONE);
        }
    }

    /**
     * A repeated connection report for the same address is ignored, so the header and DeviceLoader
     * run only once per device. When connected, the manager's device is expected to be non-null.
     */
    final void refreshDevice() {
        if (!SkyApp.isDeviceConnected()) {
            hideMyDevice();
        } else {
            GolfDevice device = SkyApp.getDeviceManager().getDevice();

            if (myDevice != null && myDevice.address.equals(device.address)) {
                logMessage("we already have device connected call for current my device - ignore it");
            } else {
                myDevice = device;
                showMyDevice();
                new DeviceLoader(getActivity()).load(new DeviceLoadCallback(this));
            }
        }
    }

    final void startSendTags() {
        logMessage("Start read and send tags");

        // Only game trackers sync shots and tags. Every other path closes the dialog and restarts
        // discovery.
        if (!myDevice.type.isGameTracker()) {
            logMessage("not game tracker device - no need send tags. resume bluetooth scan");
            dismissConnectingDialog();
            btController.startDiscovery();

        } else {
            showConnectingDialog();

            if (connectingDialog == null) {
                // dialog was not displayed because of paused/detached fragment
                logMessage("No progress dialog present. Fragment paused/detached. Stop sending tags.");

                return;
            }

            logMessage("Update connecting message for game tracker device");

            connectingDialog.updateMessage(getString(R.string.sync_shots), myDevice.type == DeviceType.LINXGT);
            try {
                ShotData shotData = new DeviceDataReader(myDevice).readShots();

                tagSendTask = new TagSyncTask(getActivity(), shotData, -1L, deviceTag);
                tagSendTask.start(new SyncCallback(this));
            } catch (TransferException e) {
                e.printStackTrace();
                dismissConnectingDialog();
                btController.startDiscovery();
            }
        }
    }

    final void scheduleResumeSync() {
        logMessage("scheduleResumeSync after read and send tags");

        // Message 101 fires after 60 000 ms (60 s). connectDevice and onDestroy remove it.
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
        mMyDeviceVolume.setChecked(true);
        mAutoShotSwitch.setChecked(true);
    }

    private void syncBluetoothSwitch() {
        if (btController.isEnabled()) {
            mBluetoothSwitch.setChecked(true);
            // Once Bluetooth is on, the switch is locked, so it cannot be turned off from this
            // screen.
            mBluetoothSwitch.setEnabled(false);
        } else {
            mBluetoothSwitch.setChecked(false);
            showEnableBluetoothDialog();
        }
    }

    /**
     * tagSendTask must have been started by startSendTags. The flag is set before cancel() and is
     * reset when the next connecting dialog is shown.
     */
    final void cancelSendTags() {
        logMessage("onDelayClicked - cancel send tags operation");
        syncCancelled = true;
        tagSendTask.cancel();
    }

    private void showEnableBluetoothDialog() {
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
        // The found devices and their rows are cleared because discovery starts again below. Only
        // when nothing is connected is the saved device reconnected.
        deviceMap.clear();
        clearDeviceSections();

        if (!SkyApp.isDeviceConnected() && SkyApp.getDeviceManager() != null) {
            if (DevicePrefs.hasSavedDevice(getActivity())) {
                SkyApp.getDeviceManager().connect();
            }
        }

        btController.startDiscovery();
    }

    private void bindListeners() {
        mBluetoothSwitch.setOnCheckedChangeListener(new BluetoothToggleListener(this));
        mMyDeviceVolume.setOnCheckedChangeListener(volumeListener);
        mAutoShotSwitch.setOnCheckedChangeListener(autoShotListener);
        mMyDeviceFirmware.setOnClickListener(new FirmwareClickListener(this));
        getView().findViewById(R.id.clear_data).
                setOnClickListener(new ClearDataClickListener(this));
    }

    final void clearDeviceSections() {
        mLinxDevicesSection.removeAllViews();
        mGt1DevicesSection.removeAllViews();
    }

    public MessageDialog newMessageDialog(String message, String title) {
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putString("arg_message", message);
        args.putString("arg_title", title);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void readDeviceInfo() {
        DeviceInfo info = null;
        try {
            info = new DeviceDataReader(myDevice).readDeviceInfo();
            syncSink.onDeviceInfo(info);
        } catch (TransferException e) {
            e.printStackTrace();
        }

    }
}
