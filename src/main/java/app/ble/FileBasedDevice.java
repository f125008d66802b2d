/*
 * Replays a recorded track instead of talking to hardware. open() treats deviceName as a file
 * path, parses it with GpxParser and sorts the points by time. Reads return empty packets and
 * writes are ignored.
 */
package app.ble;

import android.text.TextUtils;

import app.config.DeviceConfig;
import app.track.TrackPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Device that provides track points loaded from the file named by the device name.
 */
public class FileBasedDevice extends BaseDevice
{

    private List<TrackPoint> points = new ArrayList<>();
    private long elapsedMillis;
    private boolean opened = false;

    public FileBasedDevice(DeviceConfig config) {
        super(config);
    }

    public List<TrackPoint> getPoints() {
        return points;
    }

    public long getElapsedMillis() {
        return elapsedMillis;
    }

    @Override
    public byte[] readPacket() {
        return new byte[0];
    }

    @Override
    public void writeBytes(byte[] bytes) {

    }

    @Override
    public void open() {
        if (TextUtils.isEmpty(deviceName)) {
            throw new IllegalStateException("Need init device before open");
        }

        // A missing or unreadable file yields an empty list, so open() still succeeds and the
        // device reports open.
        points = GpxParser.parseGpx(deviceName);
        Collections.sort(points, TrackPoint.BY_TIME);
        opened = true;
    }

    @Override
    public boolean isOpen() {
        return opened;
    }

    @Override
    public void close() {
        // Clears the list in place, so a list obtained earlier from getPoints() becomes empty too.
        points.clear();
        opened = false;
    }
}
