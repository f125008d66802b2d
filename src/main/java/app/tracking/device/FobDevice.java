/*
 * Drives a GT1/GT2 fob over a BaseDevice. Each command takes the port lock and does nothing if the
 * port is closed. readPosition and readLocation write a request byte and then read the reply
 * through a DraviRia reader while still holding the lock. Fob readings give their time as date and
 * time strings, which parseFobTime turns into UTC milliseconds.
 */
package app.tracking.device;

import android.text.TextUtils;
import android.util.Log;

import app.ble.BaseDevice;
import app.errors.DeviceException;
import app.model.LocationFix;
import app.model.ReaderInfo;
import app.model.ReaderStatus;
import app.model.ShotRecord;
import draviria.DraviRia;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class FobDevice implements LocationSource, DeviceSession, Resettable {

  private final BaseDevice port;
  private final DraviRia reader;

  public FobDevice(BaseDevice port) {
    this.port = port;
    this.reader = new DraviRia(port);
  }

  /**
   * Expects date as DDMMYY, with the year counted from 2000, and time as HHMMSS. A blank date or
   * "000000" gives 0, and so does any field that is not a number; that case is also logged.
   */
  public static long parseFobTime(String date, String time) {
    if (TextUtils.isEmpty(date.trim()) || date.equalsIgnoreCase("000000")) {
      return 0;
    }
    try {
      int year = 2000 + Integer.parseInt(date.substring(4));
      int month = Integer.parseInt(date.substring(2, 4));
      int day = Integer.parseInt(date.substring(0, 2));
      int hours = Integer.parseInt(time.substring(0, 2));
      int min = Integer.parseInt(time.substring(2, 4));
      int sec = Integer.parseInt(time.substring(4));

      TimeZone tz = TimeZone.getTimeZone("UTC");
      Calendar cal = new GregorianCalendar(tz);
      // Clearing first drops the milliseconds the calendar picked up from the current time;
      // otherwise the result would vary from call to call.
      cal.clear();
      cal.set(year, month - 1, day, hours, min, sec);
      return cal.getTimeInMillis();
    } catch (NumberFormatException e) {
      Log.w(
          "DateUtils",
          "Error during convert from FOB datetime (date:"
              + date
              + " time:"
              + time
              + ")"
              + "\nMessage: "
              + e.getMessage());
      return 0;
    }
  }

  @Override
  public void stop() throws DeviceException {
    synchronized (port) {
      if (!port.isOpen()) {
        return;
      }
      port.write((byte) 0x86);
    }
  }

  @Override
  public ReaderInfo readPosition() throws DeviceException {
    // Returns null when the port is closed. Otherwise it sends 0x81 and builds the info from the
    // status header that follows.
    ReaderStatus status;
    synchronized (port) {
      if (!port.isOpen()) {
        return null;
      }
      port.write((byte) 0x81);
      status = reader.readHeader();
    }
    return new ReaderInfo.ReaderInfoBuilder()
        .setEsn(status.esn)
        .setBattery(status.battery)
        .setFirmware(status.firmware)
        .build();
  }

  @Override
  public void setVolume(int volume) throws DeviceException {
    synchronized (port) {
      if (!port.isOpen()) {
        return;
      }
      // The (byte) cast sends only the low 8 bits of volume.
      port.write((byte) 0x82, (byte) volume);
    }
  }

  @Override
  public boolean isSupported() {
    return true;
  }

  @Override
  public LocationFix readLocation() throws DeviceException {
    ShotRecord record;
    synchronized (port) {
      if (!port.isOpen()) {
        return null;
      }
      port.write((byte) 0x8A);
      record = reader.readRecord();
    }
    // A record with no date or not marked valid yields null, just as a missing record does.
    if (record == null || record.date == null || !record.valid) {
      return null;
    }

    return new LocationFix.LocationFixBuilder()
        .setLat(record.lat)
        .setLon(record.lon)
        .setFix((byte) record.fix)
        .setBattery(record.battery)
        .setTime(parseFobTime(record.date, record.time))
        .setProvider(port.logger.displayName())
        .build();
  }

    /**
     * Restarts the unit in its bootloader for a firmware update (0x8C).
     */
    @Override
    public void switchToOta() throws DeviceException {
        synchronized (port) {
            if (!port.isOpen()) {
                return;
            }
            port.write((byte) 0x8C);
        }
    }

    @Override
    public void reboot() throws DeviceException {
        synchronized (port) {
            if (!port.isOpen()) {
                return;
            }
            // Implements Resettable by sending the single byte 0x83.
            port.write((byte) 0x83);
        }
    }
}
