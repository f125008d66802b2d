/*
 * Devices that can be rebooted by command.
 */
package app.tracking.device;

import app.errors.DeviceException;

public interface Resettable {
  void reboot() throws DeviceException;
}
