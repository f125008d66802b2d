package app.config;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.ble.BaseDevice;
import app.ble.FileBasedDevice;
import app.ble.NordicUartDevice;
import app.location.LocationProvider;
import dfu.ControlPointCharacteristic;

/**
 * Builder for a device connection: collects the context, the Bluetooth device and its type, then
 * builds the matching BaseDevice (a track file for FILE, the Nordic UART service otherwise) or the
 * DFU device on the same address.
 */
public class DeviceConfig {
    private Context context;
    private BluetoothDevice device;
    private LocationProvider locationProvider = LocationProvider.UNKNOWN;

    public DeviceConfig withContext(Context context) {
        this.context = context;
        return this;
    }

    public DeviceConfig withDevice(BluetoothDevice device) {
        this.device = device;
        return this;
    }

    public DeviceConfig withDeviceType(LocationProvider locationProvider) {
        this.locationProvider = locationProvider;
        return this;
    }

    public BaseDevice build() {
        if (locationProvider == LocationProvider.FILE) {
            return new FileBasedDevice(this);
        }
        return new NordicUartDevice(this);
    }

    public ControlPointCharacteristic getDfuDevice() {
        return new ControlPointCharacteristic(this);
    }

    public Context getContext() {
        return context;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public LocationProvider getLocationProvider() {
        return locationProvider;
    }

    public String getDeviceName() {
        return device != null ? device.getName() : null;
    }

    public String getDeviceAddress() {
        return device != null ? device.getAddress() : null;
    }
}
