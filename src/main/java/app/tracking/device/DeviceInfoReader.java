/*
 * Picks a control profile by logger type and acts as the profile for the Linx family itself. To
 * read device info it takes a framed payload from a DeviceInputStream and parses comma-separated
 * key=value pairs, trying up to three times. To read a location it exchanges 0xD3 with the port
 * and decodes a 20-byte little-endian packet into a CourseLocationFix. Each port access holds the
 * port lock.
 */
package app.tracking.device;

import app.ble.BaseDevice;
import app.errors.DeviceException;
import app.errors.ErrorDetailException;
import app.location.LocationProvider;
import app.model.CourseLocationFix;
import app.model.LocationFix;
import app.model.ReaderInfo;
import app.util.ByteBuffer2;
import draviria.DeviceInputStream;

import java.io.IOException;
import java.util.BitSet;
import java.util.HashMap;

public class DeviceInfoReader implements LocationSource, DeviceSession {

  private final BaseDevice port;

  public DeviceInfoReader(BaseDevice port) {
    this.port = port;
  }

  /**
   * The info and control profile for the port's logger: a replayed track for FILE, the fob
   * commands for GT1 and GT2, this reader for the Linx family. Other loggers have none.
   */
  public DeviceSession getInfo() throws ErrorDetailException {
    if (port.logger == LocationProvider.FILE) {
      return new OfflineReplayDevice(port);
    }
    if (port.logger.isAnyOf(LocationProvider.GT1, LocationProvider.GT2)) {
      return new FobDevice(port);
    }
    if (port.logger.isLinxFamily()) {
      return this;
    }
    // Any logger that is not FILE, GT1, GT2 or in the Linx family ends up here.
    throw new ErrorDetailException(port.logger, "Unsupported device type: " + port.logger);
  }

  /**
   * Every profile getInfo() returns also reads locations.
   */
  public LocationSource getLocationSource() throws ErrorDetailException {
    // The cast holds because OfflineReplayDevice, FobDevice and this class all implement
    // LocationSource; an unsupported logger has already thrown inside getInfo.
    return (LocationSource) getInfo();
  }

  /**
   * Stored shot records exist only on game trackers.
   */
  public RecordFetcher openRecordFetcher() throws ErrorDetailException {
    if (!port.logger.isGtFamily()) {
      throw new ErrorDetailException(port.logger, "Device is not a game tracker: " + port.logger);
    }
    return new RecordFetcher(port);
  }

  /**
   * Only LINXGT takes the club table.
   */
  public CommandSender openCommandSender() throws ErrorDetailException {
    if (port.logger != LocationProvider.LINXGT) {
      throw new ErrorDetailException(port.logger, "Device does not take commands: " + port.logger);
    }
    return new CommandSender(port);
  }

  /**
   * Returns null if any item has no '='. An empty payload splits into one empty item, so it also
   * gives null. Keys are lowercased and the value is everything after the first '=', so
   * "0x02=A,0x0B=87" gives {"0x02": "A", "0x0b": "87"}. A repeated key keeps its last value.
   */
  private HashMap<String, String> parseDeviceInfo(byte[] data) {
    HashMap<String, String> map = new HashMap<String, String>();
    String deviceInfo = new String(data);
    String[] items = deviceInfo.split(",");
    if (items.length == 0) {
      return null;
    }
    for (String item : items) {
      int eqPos = item.indexOf("=");
      if (eqPos < 0) {
        return null;
      }
      String propName = item.substring(0, eqPos).toLowerCase();
      String propValue = item.substring(eqPos + 1);
      map.put(propName, propValue);
    }
    return map;
  }

  /**
   * The stream is closed in finally before an IOException is wrapped, so a failed read does not
   * leave it open.
   */
  private byte[] readDeviceInfoBytes() throws DeviceException {
    synchronized (port) {
      DeviceInputStream sis =
          new DeviceInputStream.StreamBuilder()
              .setDevice(port)
              .setType((byte) 0xC1)
              .setCrcByte((byte) 0x0E)
              .setDataByte((byte) 0xC2)
              .build();

      try {
        try {
          byte[] data = sis.readPayload();
          return data;
        } finally {
          sis.close();
        }
      } catch (IOException e) {
        throw new DeviceException("Failed to read device info", e);
      }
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
    // Tries at most three times. A payload that fails to parse, or a battery value that fails to
    // convert, leads to another attempt. A DeviceException from the read itself is not retried; it
    // propagates at once.
    int i = 0;
    ReaderInfo deviceInfo = null;
    do {
      i++;
      byte[] rawData = readDeviceInfoBytes();
      HashMap<String, String> deviceInfoMap = parseDeviceInfo(rawData);
      if (deviceInfoMap != null) {
        try {
          deviceInfo =
              new ReaderInfo.ReaderInfoBuilder()
                  .setEsn(deviceInfoMap.get("0x02"))
                  .setBattery(Byte.valueOf(deviceInfoMap.get("0x0b")))
                  .setFirmware(deviceInfoMap.get("0x05"))
                  .build();

        } catch (NumberFormatException e) {
            // Byte.valueOf throws here when the "0x0b" key is missing or the value is out of the
            // -128..127 range, e.g. "200". The attempt still counts, and the loop tries again.
            e.printStackTrace();
        }
      }
    } while (i < 3 && deviceInfo == null);

    if (deviceInfo == null) {
      throw new DeviceException("Can not read and parse DeviceInfo");
    }
    return deviceInfo;
  }

  @Override
  public void setVolume(int volume) throws DeviceException {
    // This class always reports isSupported() false, and volume changes always fail for this
    // profile.
    throw new DeviceException("Cannot change volume for a linx device");
  }

  @Override
  public boolean isSupported() {
    return false;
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
  public LocationFix readLocation() throws DeviceException {
    return readLocationPacket();
  }

  public CourseLocationFix readLocationPacket() throws DeviceException {
    byte[] bytes;
    synchronized (port) {
        bytes = port.exchange((byte) 0xD3);
    }

    // A missing or short reply gives null, not an exception.
    if (bytes == null || bytes.length < 20) {
      return null;
    }
    // The mode byte must be 0-3. Mode 0 is accepted only from the LINX logger.
    if (bytes[0] != 0x00 && bytes[0] != 0x01 && bytes[0] != 0x02 && bytes[0] != 0x03) {
      return null;
    }
    if (!port.logger.equals(LocationProvider.LINX) && bytes[0] == 0x00) {
      return null;
    }

    ByteBuffer2 buffer = new ByteBuffer2(bytes);
    // The low 5 bits of byte 19 hold the hole number, and bit 5 picks the fix value. For example,
    // 0x32 has bit 5 set, so fix is 2 and the hole is 18.
    int flags = buffer.byteAt(19);
    int lat = buffer.readUint32LE(1);
    int lon = buffer.readUint32LE(5);

    byte fix;
    // A position of exactly 0,0 counts as no fix, whatever the flags say.
    if (lat == 0 && lon == 0) {
      fix = 0x00;
    } else {
      BitSet fixFlags = BitSet.valueOf(new long[] {flags});
      fix = fixFlags.get(5) ? (byte) 0x02 : (byte) 0x01;
    }

    CourseLocationFix.CourseLocationFixBuilder builder = new CourseLocationFix.CourseLocationFixBuilder();
    // Coordinates arrive as millionths of a degree, e.g. 47123456 becomes 47.123456.
    builder
            .setLat(lat / 1000000f)
            .setLon(lon / 1000000f)
            .setFix(fix)
            .setProvider(port.logger.displayName());
    // The remaining layout: byte 0 is the mode, bytes 9-12 the time, bytes 13-15 the course
    // definition id and bytes 16-18 the course version id.
    builder
            .setMode((byte) buffer.byteAt(0))
            .setCourseDefId(buffer.readUint24LE(13))
            .setCourseVersionId(buffer.readUint24LE(16))
            .setHoleNumber((byte) (flags & 0x1F))
            .setTime(buffer.readUint32LE(9));
    return builder.build();

  }
}
