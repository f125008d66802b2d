package app.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Runs Bluetooth discovery continuously and forwards broadcasts to a ScanListener. The receiver is
 * registered in the constructor and stays registered until unregister() is called.
 */
public class BluetoothScanner {
    private static final String logTag = "b";
    private final BluetoothAdapter adapter;
    private final Context context;
    private boolean discovering = false;
    private final ScanListener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null) {
                return;
            }
            // Devices are forwarded as they arrive, so the same device can be reported again after
            // each discovery restart.
            if (intent.getAction().equals("android.bluetooth.device.action.FOUND")) {
                BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                listener.onDeviceFound(device);
            } else if (intent.getAction().equals("android.bluetooth.adapter.action.DISCOVERY_FINISHED")) {
                Log.v(logTag, "restart");
                // Keep discovering until stopScan() is called
                if (discovering) {
                    adapter.startDiscovery();
                    listener.onScanRestarted();
                }
            } else if (intent.getAction().equalsIgnoreCase("android.bluetooth.adapter.action.STATE_CHANGED")) {
                // 12 is BluetoothAdapter.STATE_ON and 10 (STATE_OFF) is the default. Every other
                // state, including the turning-on and turning-off transitions, is reported as
                // onDisabled().
                if (intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 10) == 12) {
                    listener.onEnabled();
                } else {
                    listener.onDisabled();
                }
            }
        }
    };

    public interface ScanListener {
        void onEnabled();

        void onScanRestarted();

        void onDisabled();

        void onDeviceFound(BluetoothDevice device);
    }

    /**
     * Uses a listener that only logs each event.
     */
    public BluetoothScanner(Context context) {
        this(context, new ScanListener() {
            @Override
            public void onEnabled() {
                Log.i(logTag, "Bluetooth is enabled");
            }

            @Override
            public void onScanRestarted() {
                Log.i(logTag, "Scan Restarted");
            }

            @Override
            public void onDisabled() {
                Log.i(logTag, "Bluetooth is disabled");
            }

            @Override
            public void onDeviceFound(BluetoothDevice device) {
                Log.i(logTag, "Found a new device");
            }
        });
    }

    /**
     * The receiver is registered here, so every instance must be matched by an unregister() call
     * on the same context.
     */
    public BluetoothScanner(Context context, ScanListener listener) {
        this.context = context;
        adapter = BluetoothAdapter.getDefaultAdapter();
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.device.action.FOUND");
        filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        context.registerReceiver(receiver, filter);
    }

    /**
     * 10, 11 and 12 are BluetoothDevice.BOND_NONE, BOND_BONDING and BOND_BONDED. Any other value
     * is shown raw.
     */
    public static String bondStateName(BluetoothDevice device) {
        int bondState = device.getBondState();
        switch (bondState) {
            case 10:
                return "none";
            case 11:
                return "bonding";
            case 12:
                return "bonded";
            default:
                return "Unknown (" + bondState + ")";
        }
    }

    /**
     * Maps a GATT status code to a readable name. Unlisted codes come back as "Unknown (n)".
     */
    public static String gattStatusName(int status) {
        switch (status) {
            case 0:
                return "Success";
            case 2:
                return "GATT_READ_NOT_PERMITTED";
            case 3:
                return "GATT_WRITE_NOT_PERMITTED";
            case 5:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case 6:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case 7:
                return "GATT_INVALID_OFFSET";
            case 13:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case 15:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case 133:
                return "GATT_ERROR";
            case 143:
                return "GATT_CONNECTION_CONGESTED";
            case 257:
                return "GATT_FAILURE";
            default:
                return "Unknown (" + status + ")";
        }
    }

    public BluetoothDevice getDevice(String btAddress) {
        return adapter.getRemoteDevice(btAddress);
    }

    /**
     * Returns false when the device has no Bluetooth adapter.
     */
    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Opens a throwaway GATT connection only to call refresh(). It makes up to 3 attempts,
     * sleeping 100 ms after each failure, so a total failure sleeps for 300 ms.
     */
    public boolean refreshServices(BluetoothDevice device) {
        BluetoothGatt gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
        });
        Object[] noArgs = new Object[0];
        // Any failure, including an interrupted sleep, is rethrown as a RuntimeException.
        try {
            // BluetoothGatt.refresh() is hidden, so it is reached through reflection
            Method refresh = gatt.getClass().getMethod("refresh", new Class[0]);
            for (int i = 0; i < 3; i++) {
                if (((Boolean) refresh.invoke(gatt, noArgs)).booleanValue()) {
                    return true;
                }
                Thread.sleep(100);
            }
        } catch (Exception ex) {
            throw new RuntimeException("Reflection error while refreshing services", ex);
        } finally {
            gatt.disconnect();
            gatt.close();
        }
        Log.w(logTag, "Unable to refresh services");
        return false;
    }

    public void requestEnable() {
        Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
        context.startActivity(enableBtIntent);
    }

    public void startScan() {
        // Without an adapter the flag stays false, so no restart loop can begin.
        if (adapter != null) {
            discovering = true;
            adapter.startDiscovery();
        }
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
    }

    public void stopScan() {
        discovering = false;
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }
}
