/*
 * Talks to one BLE service that has a control characteristic and a packet characteristic, on top
 * of a base device class. When the service is found, setupService looks up both characteristics by
 * UUID and turns on notifications for the control one only. Commands go to the control
 * characteristic as an opcode byte plus up to two argument bytes, written with response. Image and
 * size data go to the packet characteristic, written without response.
 */
package dfu;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import app.ble.BaseBleDevice;
import app.config.DeviceConfig;
import app.errors.DeviceException;

import java.util.UUID;

public class ControlPointCharacteristic extends BaseBleDevice {
  private static final String TAG = BaseBleDevice.class.getSimpleName();
  private static final UUID SERVICE_UUID = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
  private static final UUID CONTROL_UUID = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
  private static final UUID PACKET_UUID = UUID.fromString("00001532-1212-EFDE-1523-785FEABCD123");

  private BluetoothGattCharacteristic controlCharacteristic;
  private BluetoothGattCharacteristic packetCharacteristic;

  public ControlPointCharacteristic(DeviceConfig ctx) {
    super(ctx);
  }

  public void writePacket(byte... b) throws DeviceException {
    writeWithoutResponse(packetCharacteristic, b);
  }

  @Override
  public void writeBytes(byte[] b) {
    // Always throws, so generic byte writes are refused and callers must use the control or packet
    // methods.
    throw new RuntimeException("Use writeControl or writeVersion");
  }

  @Override
  protected UUID getServiceUuid() {
    return SERVICE_UUID;
  }

  @Override
  protected void setupService(BluetoothGattService service) throws DeviceException {
    controlCharacteristic = service.getCharacteristic(CONTROL_UUID);
    Log.d(TAG, "Control characteristic: " + describeCharacteristic(controlCharacteristic));
    packetCharacteristic = service.getCharacteristic(PACKET_UUID);
    Log.d(TAG, "Packet characteristic: " + describeCharacteristic(packetCharacteristic));
    // Only the control characteristic is subscribed; the packet characteristic is only ever
    // written here.
    enableNotifications(controlCharacteristic);
  }

  public void writeControlCommand(OpCode cmd) throws DeviceException {
    writeWithResponse(controlCharacteristic, new byte[]{cmd.code});
  }

  public void writeControlCommandWithArg(OpCode cmd, byte data) throws DeviceException {
    writeWithResponse(controlCharacteristic, new byte[]{cmd.code, data});
  }

  public void writeControlCommandWithArgs(OpCode cmd, byte data1, byte data2) throws DeviceException {
    writeWithResponse(controlCharacteristic, new byte[]{cmd.code, data1, data2});
  }
}
