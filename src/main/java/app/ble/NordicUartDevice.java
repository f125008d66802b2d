/*
 * Talks to a device over one GATT service. setupService keeps the TX characteristic for outgoing
 * bytes and enables notifications on the RX characteristic, so replies reach the base class's
 * packet queue for readPacket. Each writeBytes call first pauses for the shared write delay and
 * then makes a confirmed write on TX.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import app.config.DeviceConfig;
import app.errors.DeviceException;
import app.util.HexFormat;

import java.util.UUID;

/**
 * Class responsible for communication with single BLE device based on nordic application uart
 * GATT service.
 */
public class NordicUartDevice extends BaseBleDevice
{
    private final static String logTag = "b";

    private static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    private BluetoothGattCharacteristic txCharacteristic;
    /**
     * Static, so a change made through setWriteDelayMs applies to every instance; zero or a
     * negative value skips the pause.
     */
    private static long writeDelayMs = 200;

    public NordicUartDevice(DeviceConfig config) {
        super(config);
    }

    public static void setWriteDelayMs(long writeDelayMs_) {
        writeDelayMs = writeDelayMs_;
    }

    @Override
    public synchronized void writeBytes(byte[] bytes) throws DeviceException {
        if (writeDelayMs > 0) {
            try {
                Thread.sleep(writeDelayMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Log.d("BaseBleDevice", "SENDING: " + HexFormat.toHexString(bytes));

        writeWithResponse(txCharacteristic, bytes);
    }

    @Override
    protected UUID getServiceUuid() {
        return SERVICE_UUID;
    }

    @Override
    protected void setupService(BluetoothGattService service) throws DeviceException {
        // A missing TX characteristic is not rejected here; describeCharacteristic just logs it as
        // null.
        txCharacteristic = service.getCharacteristic(TX_UUID);
        Log.d(logTag, "TX characteristic: " + describeCharacteristic(txCharacteristic));

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(RX_UUID);
        Log.d(logTag, "RX characteristic: " + describeCharacteristic(characteristic));
        enableNotifications(characteristic);
    }
}
