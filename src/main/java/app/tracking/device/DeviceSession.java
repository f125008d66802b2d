package app.tracking.device;

import app.errors.DeviceException;
import app.model.ReaderInfo;

/**
 * Common control surface for a connected reader: stop, info, volume.
 */
public interface DeviceSession {
    void stop() throws DeviceException;

    ReaderInfo readPosition() throws DeviceException;

    void setVolume(int level) throws DeviceException;

    boolean isSupported();

    void switchToOta() throws DeviceException;
}
