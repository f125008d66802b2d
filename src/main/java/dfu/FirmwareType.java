/*
 * Firmware kinds with byte codes, one of which is sent as the START_DFU argument.
 */
package dfu;

public enum FirmwareType {
  SOFTDEVICE(1),
  BOOTLOADER(2),
  SDANDBL(3),
  APPLICATION(4);

  public final byte code;

  FirmwareType(int code) {
    this.code = (byte) code;
  }
}
