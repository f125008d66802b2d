/*
 * Manages one BLE GATT connection for subclasses that name a service and set up its
 * characteristics. open() calls connectGatt and blocks on connectWaiter while the callback
 * discovers services, runs the subclass's setupService, and then signals or fails the latch.
 * Notification payloads are queued in receivedPackets under the readWaiter monitor, and readPacket
 * hands them out in arrival order. Writes go through writeCharacteristicWithRetry;
 * writeWithResponse also waits on writeWaiter until onCharacteristicWrite reports a matching
 * result. The gatt field and the connected flag together decide isOpen, and both close() and the
 * disconnect callback clear them.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import app.config.DeviceConfig;
import app.errors.DeviceException;
import app.util.BluetoothScanner;
import app.util.HexFormat;
import app.util.IndentWriter;
import app.util.ResultLatch;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Generic device designed to work with BLE which exposes GATT characteristic to receive notification and write commands.
 */
public abstract class BaseBleDevice extends BaseDevice {

    private final static String LOG_TAG = "BaseBleDevice";
    /**
     * Descriptor that enableNotifications writes with ENABLE_NOTIFICATION_VALUE; a characteristic
     * without it cannot be switched to notify.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * onServicesDiscovered signals this latch, or one of the callbacks fails it; open() waits on
     * it with the 60_000 timeout that its log message reports as 60000 ms.
     */
    private final ResultLatch connectWaiter = new ResultLatch(60_000);
    /**
     * Only writeWithResponse waits on this, with a 5_000 timeout, for the result of a confirmed
     * write.
     */
    private final WriteWaiter writeWaiter = new WriteWaiter(5_000);
    /**
     * readPacket waits on this with a 1000 timeout, but only when no packet is queued; its monitor
     * also guards receivedPackets.
     */
    private final ResultLatch readWaiter = new ResultLatch(1000);
    private final Context context;
    private final BluetoothDevice device;
    /**
     * First-in, first-out queue of notification payloads. onCharacteristicChanged appends to it
     * and readPacket polls it, both while holding the readWaiter monitor.
     */
    private final LinkedList<byte[]> receivedPackets = new LinkedList<>();
    /**
     * Set by the connectGatt call in open() and kept until close() or the disconnect callback
     * clears it; while it is non-null, open() refuses to run again.
     */
    private BluetoothGatt gatt;

    /**
     * Set to true only after open() sees the setup latch succeed, so a gatt that is connected but
     * not yet set up does not count as open.
     */
    private boolean connected = false;
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The payload is queued and the latch signalled under the same monitor readPacket
            // holds, so its empty check and its poll see a consistent queue.
            synchronized (readWaiter) {
                receivedPackets.add(characteristic.getValue());
                readWaiter.signal();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Matching the result to the awaited write is left to WriteWaiter and done under its
            // monitor.
            synchronized (writeWaiter) {
                writeWaiter.onWriteResult(characteristic, status);
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, int newState) {
            Log.i(LOG_TAG, "Connection status changed. Connection state: " + newState + ". Status: " + BluetoothScanner.gattStatusName(status));
            synchronized (connectWaiter) {
                // A disconnect with status 133 before the device is open fails the pending open and
                // returns early. open() then closes the gatt through close().
                if (newState == BluetoothProfile.STATE_DISCONNECTED && status == 133 && !connected) {
                  connectWaiter.setException(new DeviceException("Cannot connect: GATT_ERROR (timeout)"));
                    return;
                }
            }

            // Setup continues in onServicesDiscovered; open() stays blocked until that callback
            // signals or fails connectWaiter.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(LOG_TAG, "Connected to GATT server.");

                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(LOG_TAG, "Disconnected from GATT server callback. Close gatt.");

                // The field is cleared before closing, if it still holds g. g is closed rather than
                // the field, because close() may already have set the field to null.
                if (gatt == g) {
                    gatt = null;
                    connected = false;
                }
                try {
                    g.close();
                } catch (Exception ex) {
                    Log.w(LOG_TAG, "Ignored on close: " + ex);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            Log.i(LOG_TAG, "Discovered services, status: " + BluetoothScanner.gattStatusName(status));
            // A failed discovery fails the pending open; open() then closes the connection and
            // rethrows this DeviceException as it is.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                synchronized (connectWaiter) {
                    connectWaiter.setException(new DeviceException("onServicesDiscovered received (non success): " + BluetoothScanner.gattStatusName(status)));
                }
                return;
            }

            synchronized (connectWaiter) {
                try {
                    UUID serviceUuid = getServiceUuid();
                    BluetoothGattService service = g.getService(serviceUuid);
                    if (service == null) {
                        throw new DeviceException("Cannot find service with id " + serviceUuid);
                    }

                    Log.i(LOG_TAG, "Received service");

                    // The subclass looks up its characteristics and enables notifications here.
                    // Any Throwable from this call or from the missing-service check is stored on
                    // the latch by the catch below, instead of escaping the callback.
                    setupService(service);

                    Log.d(LOG_TAG, "BLE device is fully initialized");
                    connectWaiter.signal();
                } catch (Throwable ex) {
                    connectWaiter.setException(ex);
                }
            }
        }
    };

    public BaseBleDevice(DeviceConfig config) {
        super(config);

        context = config.getContext();
        device = config.getDevice();

    }

    /**
     * Returns e itself when it is already a DeviceException or a subclass of it, so its message is
     * kept. Anything else is wrapped, with msg as the message and e as the cause.
     */
    private DeviceException wrapException(String msg, Throwable e) {
        if (DeviceException.class.isAssignableFrom(e.getClass())) {
            return (DeviceException)e;
        }

        return new DeviceException(msg, e);
    }

    protected abstract UUID getServiceUuid();

    protected abstract void setupService(BluetoothGattService service) throws DeviceException;

    /**
     * Dumps characteristic to log
     */
    protected String describeCharacteristic(BluetoothGattCharacteristic characteristic) {
        IndentWriter writer = new IndentWriter();
        return buildCharacteristicDump(writer, characteristic).toString();
    }

    /**
     * A null characteristic gives a single indented line. Otherwise a Characteristic block holds
     * writeType, properties and the hex value, with a nested Descriptors block that lists each
     * descriptor's UUID.
     */
    private IndentWriter buildCharacteristicDump(IndentWriter writer, BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return writer.appendIndented("Characteristic is null");
        }

        writer
                .openNamedBlock("Characteristic: " + characteristic.getUuid())
                .writeField("writeType", characteristic.getWriteType())
                .writeField("properties", characteristic.getProperties())
                .writeField("value", HexFormat.toHexString(characteristic.getValue()))
                .openNamedBlock("Descriptors");

        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
            writer.writeField("uuid", descriptor.getUuid());
        }

        // The first closeBlock ends the Descriptors block and the second ends the Characteristic
        // block opened above.
        return writer.closeBlock().closeBlock();
    }

    /**
     * Meant to run inside setupService, while gatt is the connection being opened. It first
     * enables local delivery of changes, then writes the descriptor so the remote side sends them.
     * Each false return becomes a DeviceException, which fails the open.
     */
    protected void enableNotifications(BluetoothGattCharacteristic characteristic) throws DeviceException {
        boolean registered = gatt.setCharacteristicNotification(characteristic, true);
        if (!registered) {
            throw new DeviceException("Failed to set characteristic notifications");
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
        if (descriptor == null) {
            throw new DeviceException("Characteristic does not have necessary descriptor");
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean written = gatt.writeDescriptor(descriptor);
        if (!written) {
            throw new DeviceException("Failed write update notification descriptor");
        }
    }

    /**
     * If the thread is interrupted, the exception is only printed and the sleep ends early, so the
     * retry loop goes on.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads bytes into the characteristic value and asks the gatt to write it, without waiting for
     * a result. After three refused attempts it closes the device and returns normally, so callers
     * notice the failure only through isOpen().
     */
    protected synchronized void writeCharacteristicWithRetry(BluetoothGattCharacteristic characteristic, byte[] bytes) throws DeviceException {
        if (!isOpen()) {
            throw new DeviceException("The BLE device is not opened");
        }

        if (bytes.length == 1) {
            // Resetting the value to a fresh one-byte array makes it exactly one byte long. No
            // bytes from an earlier, longer value remain after the uint8 is written at offset 0.
            characteristic.setValue(new byte[1]);
            if (!characteristic.setValue(bytes[0], BluetoothGattCharacteristic.FORMAT_UINT8, 0)) {
                throw new DeviceException("Cannot set byte block for Tx characteristic");
            }
        } else {
            if (!characteristic.setValue(bytes)) {
                throw new DeviceException("Cannot set byte block for Tx characteristic");
            }
        }

        // try the write up to 3 times, closing the connection if all fail
        int maxRetry = 3;
        int retry = 0;
        while (retry < maxRetry) {
            // The field is read again on each attempt because close() or the disconnect callback
            // can set it to null, and a null gatt counts as a refused attempt. Example: two
            // refusals followed by a success cost two 100 ms sleeps and no close.
            BluetoothGatt currentGatt = gatt;
            if (currentGatt != null && currentGatt.writeCharacteristic(characteristic)) {
                break;
            }
            sleep(100);
            retry += 1;
        }
        // retry reaches 3 only when every attempt was refused, because a successful attempt breaks
        // out with retry at 2 or less.
        if (retry >= maxRetry) {
            Log.w(LOG_TAG, "Couldn't write characteristic within " + maxRetry + " tries. Close connection.");
            close();
        }
    }


    protected synchronized void writeWithoutResponse(BluetoothGattCharacteristic characteristic, byte[] bytes) throws DeviceException { // synced
        // With the no-response type nothing is awaited: the write counts as done once the gatt
        // accepts it.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        writeCharacteristicWithRetry(characteristic, bytes);
    }

    protected void writeWithResponse(BluetoothGattCharacteristic characteristic, byte[] bytes) throws DeviceException {
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // The writeWaiter monitor is held from issuing the write until awaitWrite records it as
        // pending. onCharacteristicWrite needs the same monitor, so it cannot handle the result
        // before the write is registered. If the retries failed and closed the device, the wait is
        // skipped and the method returns without an error.
        synchronized (writeWaiter) {
            writeCharacteristicWithRetry(characteristic, bytes);
            if (isOpen()) {
                writeWaiter.awaitWrite(characteristic);
            }
        }
    }

    /**
     * Matches one asynchronous write result to the single write awaited in writeWithResponse;
     * pendingCharacteristic is non-null only while that wait is active.
     */
    private class WriteWaiter extends ResultLatch {
        private BluetoothGattCharacteristic pendingCharacteristic;

        WriteWaiter(int timeout) {
            super(timeout);
        }

        void onWriteResult(BluetoothGattCharacteristic characteristic, int status) {
            // A result with no pending write is ignored. pending is cleared once the UUID matches, so
            // each result consumes at most one wait. A result for another UUID is dropped without
            // signalling.
            if (this.pendingCharacteristic == null) {
                return;
            }

            BluetoothGattCharacteristic pending = this.pendingCharacteristic;
            if (!pending.getUuid().equals(characteristic.getUuid())) {
                return;
            }
            this.pendingCharacteristic = null;
            // A success status is not enough: the value reported with the result must equal the
            // pending characteristic's value byte for byte, or the wait fails.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] expectedBytes = pending.getValue();
                byte[] receivedBytes = characteristic.getValue();
                if (!Arrays.equals(expectedBytes, receivedBytes)) {
                    setException(new DeviceException("Write operation is marked as success but data is not matching"));
                } else {
                    signal();
                }
            } else {
                setException(new DeviceException("Write is not success"));
            }
        }

        void awaitWrite(BluetoothGattCharacteristic characteristic) throws DeviceException {
            // Only one write can be awaited at a time.
            if (this.pendingCharacteristic != null) {
                throw new DeviceException("This wait is already activated");
            }
            this.pendingCharacteristic = characteristic;
            waitForSignal();
        }
    }

    public boolean isOpen() {
        return gatt != null && connected;
    }

    /**
     * Blocks until setup finishes, fails or times out. On failure or timeout it closes the
     * half-opened gatt before throwing, so gatt is null again and open() can be called again.
     */
    public void open() throws DeviceException {
        // A non-null gatt means the device is open or opening, so close() must come first.
        if (gatt != null) {
            throw new IllegalStateException("Please close this device before opening it again");
        }

        synchronized (connectWaiter) {
            Log.d(LOG_TAG, "Bond state: " + BluetoothScanner.bondStateName(device));
            if (gatt == null) {
                Log.d(LOG_TAG, "Open: create and connect gatt");
                // autoConnect false asks for a direct connection attempt; all further progress
                // arrives through gattCallback.
                gatt = device.connectGatt(context, false, gattCallback);
            } else {
                Log.d(LOG_TAG, "Open: re-connect existing gatt");
                gatt.connect();
            }

            Log.d(LOG_TAG, "Wait for open 60000 ms");

            connectWaiter.waitForSignal();
            int status = connectWaiter.getStatus();
            // 1: error, 2: timeout
            if (status == 1) {
                Log.d(LOG_TAG, "Opening error occurred. Closing.");
                close();
                throw wrapException("Error while opening device connection", connectWaiter.getException());

            } else if (status == 2) {
                Log.d(LOG_TAG, "Opening timeout occurred. Closing.");
                close();
                throw new DeviceException("Couldn't open device within reasonable time");
            }
        }
        // Reached when the latch status is neither error nor timeout, that is, after
        // onServicesDiscovered has signalled.
        connected = true;
        Log.i(LOG_TAG, "Device is open.");
    }

    /**
     * A second call finds gatt null and only logs. wasOpened is read before connected is cleared,
     * because isOpen() depends on that flag.
     */
    public synchronized void close() {
        final boolean wasOpened = isOpen();
        connected = false;
        if (gatt == null) {
            Log.i(LOG_TAG, "Device is already closed. Ignored.");
            return;
        }
        try {
            // A gatt that never finished opening is closed at once. An open one is only
            // disconnected, and onConnectionStateChange closes it when the disconnect arrives.
            // Setting the field to null afterwards makes that callback skip its own field update.
            if (!wasOpened) {
                Log.v(LOG_TAG, "Not opened device - call close for gatt");
                gatt.close();
            } else {
                Log.v(LOG_TAG, "Opened device - call disconnect() and call close() in disconnect callback");
                gatt.disconnect();
            }
        } catch (Exception ex) {
            Log.w(LOG_TAG, "Ignored on disconnect: " + ex);
        }
        gatt = null;
    }

    /**
     * Returns the next received packet, waiting for one if none is queued
     */
    public byte[] readPacket() throws DeviceException {
        // Waits only when the queue is empty; a queued packet is returned at once.
        synchronized (readWaiter) {
            if (receivedPackets.isEmpty()) {
                readWaiter.waitForSignal();
                // 1: error, 2: timeout
                switch (readWaiter.getStatus()) {
                    case 1:
                        throw wrapException("Error while reading data", readWaiter.getException());

                    case 2:
                        throw new DeviceException("Unable to get response within a reasonable time");
                }
            }
            byte[] result =  receivedPackets.poll();
            Log.d(LOG_TAG, "Got Packet: " + HexFormat.toHexString(result));
            return result;
        }
    }



}
