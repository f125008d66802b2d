/*
 * Replays the track points of a FileBasedDevice as live locations. The first readLocation call
 * anchors the track to the clock: it picks a starting point and stores the gap between the current
 * time and that point's time. Later calls subtract the gap, wrap times past the end, and return
 * the point found by a binary search over the time-sorted list. The control methods return fixed
 * info or do nothing.
 */
package app.tracking.device;

import app.ble.BaseDevice;
import app.ble.FileBasedDevice;
import app.model.LocationFix;
import app.model.ReaderInfo;
import app.track.TrackPoint;

import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class OfflineReplayDevice implements LocationSource, DeviceSession {

  /**
   * Set once, on the first readLocation call. It is the current time divided by 1000 minus the
   * starting point's getTimeMillis().
   */
  private long timeOffset = -1;
  private final List<TrackPoint> records;
  private final long lastRecordTime;
  private final long firstRecordTime;

  /**
   * Makes sure the anchor is computed only once per instance.
   */
  private boolean firstCall = true;
  private final NearestFinder<TrackPoint> finder;
  private final FileBasedDevice port;
  /**
   * Read from the port at construction; -1 means start at the first point rather than search.
   */
  private long startOffset;

  public OfflineReplayDevice(BaseDevice port) {
    this.port = (FileBasedDevice) port;
    this.records = this.port.getPoints();
    long _firstRecordTime = 0;
    long _lastRecordTime = 0;
    if (records.size() != 0) {
      _firstRecordTime = records.get(0).getTimeMillis();
      _lastRecordTime = records.get(records.size() - 1).getTimeMillis();
    }
    this.firstRecordTime = _firstRecordTime;
    this.lastRecordTime = _lastRecordTime;
    this.finder = new NearestFinder<TrackPoint>(this.records, TrackPoint.BY_TIME);
    this.startOffset = this.port.getElapsedMillis();
  }

  /**
   * X becomes latitude and Y becomes longitude. Replayed fixes always report fix 2.
   */
  private LocationFix toLocationEvent(TrackPoint record) {
    LocationFix.LocationFixBuilder eventBuilder = new LocationFix.LocationFixBuilder();
    eventBuilder
        .setLat(record.getX())
        .setLon(record.getY())
        .setFix((byte) 0x02)
        .setProvider(port.logger.displayName())
        .setTime(record.getTimeMillis());
    return eventBuilder.build();
  }

  /**
   * The probe point is built with targetTime so TrackPoint.BY_TIME can place it in the list.
   */
  private TrackPoint findRecord(long targetTime) {
    TrackPoint record = finder.findNearest(new TrackPoint(targetTime, 0.0, 0.0, -1));
    return record;
  }

  @Override
  public void stop() {
    // Clears the shared point list, so every later readLocation returns null.
    records.clear();
  }

  @Override
  public ReaderInfo readPosition() {
    // Returns fixed values: battery 100, the file device's address as ESN and firmware "1.0".
    return new ReaderInfo.ReaderInfoBuilder()
        .setBattery((byte) 100)
        .setEsn(port.deviceAddress)
        .setFirmware("1.0")
        .build();
  }

  @Override
  public void setVolume(int level) {
  }

  @Override
  public boolean isSupported() {
    return false;
  }

  @Override
  public void switchToOta() {
  }

  @Override
  public LocationFix readLocation() {
    if (records.size() == 0) {
      return null;
    }
    long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;
    if (firstCall) {
      firstCall = false;

      TrackPoint trackPoint = records.get(0);
      // Starts at the point the search returns for startOffset instead of the first point.
      if (this.startOffset != -1) {
        trackPoint = findRecord(this.startOffset);
      }
      timeOffset = currentTime - trackPoint.getTimeMillis();
      return toLocationEvent(trackPoint);
    }

    // continue looping for existing record
    currentTime -= timeOffset;
    // Wraps past the end back toward the start, e.g. first 100, last 200, t 250 gives 100 + (250 -
    // 199) = 151. A track spanning less than 2 s can't wrap this way and stays on its last point.
    if (currentTime > lastRecordTime && lastRecordTime - firstRecordTime > 1) {
      while (currentTime > lastRecordTime) {
        currentTime = firstRecordTime + (currentTime - (lastRecordTime - 1));
      }
    }

      // Returns the point found for the adjusted time, not an interpolated position.
      TrackPoint trackPoint = findRecord(currentTime);
      return toLocationEvent(trackPoint);
  }

    /**
     * Expects a list sorted by cmp and holding at least one element. An empty list makes
     * list.get(0) throw, which readLocation prevents by checking the size first.
     */
    private static class NearestFinder<T> {
        private List<T> list;
        private final Comparator<T> cmp;

        NearestFinder(List<T> list, Comparator<T> cmp) {
            this.list = list;
            this.cmp = cmp;
        }

        /**
         * Gives an exact match if there is one. Otherwise it gives the last element below key, or
         * the first element when key comes before all of them. For example, with times 100, 200
         * and 300 and key 250, it returns 200.
         */
        public T findNearest(T key) {
            // Corner cases
            if (cmp.compare(list.get(0), key) == 0) {
                return list.get(0);
            }
            if (
                    list.size() > 1 &&
                            cmp.compare(key, list.get(0)) > 0
                            && cmp.compare(list.get(1), key) > 0

            ) {
                return list.get(0);
            }
            int n = list.size();
            if (cmp.compare(list.get(n - 1), key) == 0) {
                return list.get(n - 1);
            }

            int start = 0, end = n - 1;
            while (start <= end) {
                int mid = (start + end) / 2;

                T midVal = list.get(mid);

                int compareRes = cmp.compare(midVal, key);
                if (compareRes == 0) {
                    return midVal;
                } else if (compareRes < 0) {
                    start = mid + 1;
                } else {
                    end = mid - 1;
                }
            }

            // When nothing matches, the loop ends with start = end + 1, so end points to the
            // element just below key. It is -1 when key precedes the list, and max clamps that to
            // 0.
            return list.get(Math.max(Math.min(start, end), 0));
        }
    }

}
