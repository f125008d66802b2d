/*
 * Runs classic Bluetooth device discovery on the default adapter and reports found devices,
 * discovery restarts and adapter on/off changes to a ScanListener. The constructor registers a
 * broadcast receiver for those three actions, and unregister() removes it. startScan sets the
 * discovering flag and starts discovery; each discovery-finished broadcast restarts it while the
 * flag is set, and stopScan clears the flag and cancels. Static helpers name bond and GATT status
 * codes for logs, and refreshServices briefly opens a GATT connection to invoke the hidden refresh
 * method.
 */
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

public class BluetoothScanner {
    /**
     * Shared by every log call here, including the default listener.
     */
    private static final String logTag = "b";
    /**
     * getDefaultAdapter returns null on devices without Bluetooth; startScan, stopScan and
     * isBluetoothEnabled check for that.
     */
    private final BluetoothAdapter adapter;
    private final Context context;
    /**
     * Set by startScan and cleared by stopScan; the receiver reads it when a discovery run
     * finishes.
     */
    private boolean discovering = false;
    private final ScanListener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored.
            if (intent.getAction() == null) {
                return;
            }
            if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                // The device from EXTRA_DEVICE goes straight to the listener without filtering, so
                // the same device can be reported again.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                listener.onDeviceFound(device);
            } else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                Log.v(logTag, "restart");
                // Keep discovering until stopScan() is called
                if (discovering) {
                    adapter.startDiscovery();
                    listener.onScanRestarted();
                }
            } else if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // STATE_OFF is the default. Every state but STATE_ON, including the turning-on and
                // turning-off transitions, is reported as onDisabled().
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF) == BluetoothAdapter.STATE_ON) {
                    listener.onEnabled();
                } else {
                    listener.onDisabled();
                }
            }
        }
    };

    /**
     * Each callback is invoked from the receiver's onReceive.
     */
    public interface ScanListener {
        void onEnabled();

        void onScanRestarted();

        void onDisabled();

        void onDeviceFound(BluetoothDevice device);
    }

    public BluetoothScanner(Context context) {
        // The default listener only logs each event.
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

    public BluetoothScanner(Context context, ScanListener listener) {
        this.context = context;
        adapter = BluetoothAdapter.getDefaultAdapter();
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The receiver stays registered until unregister() is called; the context is kept for that
        // and for refreshServices and requestEnable.
        context.registerReceiver(receiver, filter);
    }

    /**
     * A bond state other than BOND_NONE, BOND_BONDING and BOND_BONDED is shown raw.
     */
    public static String bondStateName(BluetoothDevice device) {
        int bondState = device.getBondState();
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
                return "none";
            case BluetoothDevice.BOND_BONDING:
                return "bonding";
            case BluetoothDevice.BOND_BONDED:
                return "bonded";
            default:
                return "Unknown (" + bondState + ")";
        }
    }

    public static String gattStatusName(int status) {
        // Maps a status code to a readable name for logs. 133 is matched as a literal labelled
        // GATT_ERROR, and any other unlisted code such as 999 gives "Unknown (999)".
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "Success";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "GATT_INVALID_OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case 133:
                return "GATT_ERROR";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "GATT_CONNECTION_CONGESTED";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT_FAILURE";
            default:
                return "Unknown (" + status + ")";
        }
    }

    public BluetoothDevice getDevice(String btAddress) {
        // Android's getRemoteDevice throws IllegalArgumentException for a malformed address.
        return adapter.getRemoteDevice(btAddress);
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean refreshServices(BluetoothDevice device) {
        // Tries refresh up to 3 times, sleeping 100 ms after each false result, and returns true
        // on the first success. It blocks for about 300 ms before returning false. Reflection or
        // interrupt failures are wrapped in a RuntimeException, and the finally block disconnects
        // and closes the connection in every case.
        BluetoothGatt gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
        });
        Object[] noArgs = new Object[0];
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
        // The user's answer is not returned here. The state-change broadcast later reports
        // onEnabled once the adapter is on.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        context.startActivity(enableBtIntent);
    }

    public void startScan() {
        if (adapter != null) {
            // The flag is set before starting so that the first discovery-finished broadcast
            // triggers a restart.
            discovering = true;
            adapter.startDiscovery();
        }
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
    }

    public void stopScan() {
        // The flag is cleared before cancelling, so the discovery-finished broadcast that follows
        // does not restart discovery.
        discovering = false;
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }
}
