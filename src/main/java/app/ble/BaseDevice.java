package app.ble;

import app.config.DeviceConfig;
import app.errors.DeviceException;
import app.location.LocationProvider;

/**
 * This class handles device represents connection to particular BLE device and it allows to read and write data.
 */
public abstract class BaseDevice
{
    public final LocationProvider logger;
    public final String deviceName;
    public final String deviceAddress;

    protected BaseDevice(DeviceConfig config) {
        logger = config.getLocationProvider();
        deviceName = config.getDeviceName();
        deviceAddress = config.getDeviceAddress();
    }

    /**
     * @return completely received packet
     */
    public abstract byte[] readPacket() throws DeviceException;

    public abstract void open() throws DeviceException;

    public abstract boolean isOpen();

    public abstract void close();

    /**
     * Synchronized so that one exchange's write and read aren't interleaved with another exchange
     * on this object. The reply is the next queued packet.
     */
    public synchronized byte[] exchange(byte... command) throws DeviceException {
        write(command);
        return readPacket();
    }

    /**
     * The varargs form lets callers pass bytes one by one, e.g. write(0x01, 0x02).
     */
    public void write(byte...bytes) throws DeviceException {
        writeBytes(bytes);
    }

    public abstract void writeBytes(byte[] bytes) throws DeviceException;


}
