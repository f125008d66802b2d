/*
 * Runs a firmware update over the control and packet characteristics. update stores the image, and
 * runUpdate opens the device, runs startDfu, transferFirmware and validateAndActivate in that
 * order, then closes it. Each step writes commands and reads replies through the one shared
 * ResponseParser, so reordering the steps would pair replies with the wrong checks.
 */
package dfu;

import android.util.Log;

import app.config.DeviceConfig;
import app.errors.DeviceException;
import app.util.ByteBuffer2;

public class DfuUpdater {
  private static final String TAG = "e";

  private final ControlPointCharacteristic controller;
  private final ResponseParser responses;

  private byte[] firmware;
  private boolean inProgress;
  private DfuProgressListener listener;

  public DfuUpdater(DeviceConfig ctx) {
    controller = ctx.getDfuDevice();
    responses = new ResponseParser(controller);
  }

  /**
   * The first reply read here answers the RECEIVE_FIRMWARE command sent at the end of startDfu;
   * nothing is read after the activate command.
   */
  private void validateAndActivate() throws DeviceException {
    Log.d(TAG, "Getting receive firmware confirmation");
    responses.parse()
      .expectOperation(OpCode.RECEIVE_FIRMWARE)
      .verify();

    Log.d(TAG, "Requesting for validation");
    controller.writeControlCommand(OpCode.VALIDATE_FIRMWARE_IMAGE);

    Log.d(TAG, "Checking validation");
    responses.parse()
      .expectOperation(OpCode.VALIDATE_FIRMWARE_IMAGE)
      .verify();

    Log.d(TAG, "Activating the firmware");
    controller.writeControlCommand(OpCode.ACTIVATE_FIRMWARE_AND_RESET);
    notifyUploadComplete();
  }

  /**
   * Three little-endian 32-bit fields, with only the last set to the image length; a 1000-byte
   * image gives 00000000 00000000 E8030000.
   */
  private byte[] buildStartPacket() {
    ByteBuffer2 packet = new ByteBuffer2(12);
    packet.writeUint32LE(0, 0);
    packet.writeUint32LE(4, 0);
    packet.writeUint32LE(8, firmware.length);
    return packet.data;
  }

  /**
   * Used by the older start sequence: the image length alone, as one little-endian 32-bit value.
   */
  private byte[] buildSizePacket() {
    ByteBuffer2 packet = new ByteBuffer2(4);
    packet.writeUint32LE(0, firmware.length);
    return packet.data;
  }

  private synchronized void notifyDeviceOpened() {
    if (listener != null) {
      listener.onDeviceOpened();
    }
  }

  private void notifyUploadComplete() {
    if (listener != null) {
      listener.onUpdateCompleted();
    }
  }

  private synchronized void notifyPreparing() {
    if (listener != null) {
      listener.onPreparing();
    }
  }

  private synchronized void notifyTransferComplete() {
    if (listener != null) {
      listener.onTransferCompleted();
    }
  }

  private synchronized void notifyProgress(byte value) {
    if (listener != null) {
      listener.onProgress(value);
    }
  }

  private synchronized void notifyTransferStarted() {
    if (listener != null) {
      listener.onTransferStarted();
    }
  }

  private void startDfu() throws DeviceException {
    notifyPreparing();

    Log.d(TAG, "Sending 'START DFU' command");
    controller.writeControlCommandWithArg(OpCode.START_DFU, FirmwareType.APPLICATION.code);

    Log.d(TAG, "Sending image size " + firmware.length);
    controller.writePacket(buildStartPacket());

    // NOT_SUPPORTED is accepted so that the older sequence below can be tried instead of failing.
    responses.parse()
      .expectOperation(OpCode.START_DFU)
      .acceptStatuses(ResponseStatus.NOT_SUPPORTED)
      .verify();

    if (responses.getStatus() == ResponseStatus.NOT_SUPPORTED) {
      Log.d(TAG, "Sending old dfu command");
      controller.writeControlCommand(OpCode.START_DFU);

      Log.d(TAG, "Sending file size, old approach");
      controller.writePacket(buildSizePacket());

      responses.parse()
        .expectOperation(OpCode.START_DFU)
        .verify();
    }

    Log.d(TAG, "Initializing receipts");
    // The 10 matches BATCH_SIZE in transferFirmware, which reads a receipt after each tenth
    // packet, so keep the two equal.
    controller.writeControlCommandWithArgs(OpCode.REQ_PKT_RCPT_NOTIF, (byte) 10, (byte) 0);

    Log.d(TAG, "Sending receive firmware command");
    controller.writeControlCommand(OpCode.RECEIVE_FIRMWARE);

    Log.d(TAG, "Setup is completed");
  }

  private void runUpdate() throws DeviceException {
    Log.d(TAG, "Opening the device");
    notifyDeviceOpened();
    controller.open();
    Log.d(TAG, "Device is opened");
    // RuntimeExceptions, such as the InvalidParameterException from an unknown opcode or status,
    // are wrapped in DeviceException.
    try {
      startDfu();
      transferFirmware();
      validateAndActivate();

    } catch (DeviceException e) {
      Log.e(TAG, "Operation was interrupted", e);
      throw e;
    } catch (RuntimeException e) {
      Log.e(TAG, "Operation was interrupted", e);
      throw new DeviceException("Operation was interrupted", e);
    } finally {
      // The device is closed even after a failed step; step failures are logged and passed on to
      // the caller.
      controller.close();
    }
  }

  private void transferFirmware() throws DeviceException {
    // A 45-byte image goes out as 20, 20 and 5 bytes, with progress reported as 0, 44 and 88; 100
    // is never sent through onProgress.
    final int MTU = 20;
    final int BATCH_SIZE = 10;

    notifyTransferStarted();
    int prevProgress = -1;
    int batchCount = 0;
    int bytesSent = 0;
    // An empty image skips the loop, so the division never runs with zero.
    while (bytesSent < firmware.length) {
      int progress = 100 * bytesSent / firmware.length;
      if (prevProgress != progress) {
        notifyProgress((byte) progress);
        Log.d(TAG, "Upload firmware progress: " + progress);
        prevProgress = progress;
      }

      int packetSize = Math.min(MTU, firmware.length - bytesSent);

      byte[] packet = new byte[packetSize];
      System.arraycopy(firmware, bytesSent, packet, 0, packetSize);
      Log.d(TAG, "Writing block number " + batchCount + " starting from " + bytesSent);
      controller.writePacket(packet);

      bytesSent += packetSize;
      batchCount++;
      // Counts packets, not bytes: a 1000-byte image is 50 packets, with receipts read after
      // packets 10, 20, 30, 40 and 50.
      if (batchCount % BATCH_SIZE == 0) {
        responses.parse().verifyReceipt();
        Log.d(TAG, "Receipt: " + responses);
      }
    }
    notifyTransferComplete();
  }

  public synchronized void setListener(DfuProgressListener listener) {
    this.listener = listener;
  }

  /**
   * Synchronized, so a call from another thread waits; the inProgress check only trips on a
   * reentrant call from the same thread, such as one made from a listener callback.
   */
  public synchronized void update(byte[] hex) throws DeviceException {
    if (inProgress) {
      throw new RuntimeException("Cannot update file because current update is in progress now");
    }
    inProgress = true;
    try {
      this.firmware = hex;
      Log.d(TAG, "HEX image size is " + firmware.length);
      runUpdate();
    } finally {
      inProgress = false;
    }
  }
}
