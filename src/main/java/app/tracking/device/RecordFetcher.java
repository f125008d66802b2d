/*
 * Downloads stored shot records from a game tracker. fetchRecords sends the download request and
 * reads records until the reader returns null, then saves the reader's record value so
 * wasAllDataRead can report on it. startFetch sends 0x8B with 0x01. Both return quietly when the
 * port is closed.
 */
package app.tracking.device;

import app.ble.BaseDevice;
import app.errors.DeviceException;
import app.location.LocationProvider;
import app.model.ShotRecord;
import draviria.DraviRia;

import java.util.ArrayList;
import java.util.List;

public class RecordFetcher {
    private final BaseDevice port;

    /**
     * Starts at 0, so wasAllDataRead is true before any fetch.
     */
    private int remaining;
    private final DraviRia reader;

    public RecordFetcher(BaseDevice device) {
        port = device;
        reader = new DraviRia(port);
    }

    private void sendFetch(byte message) throws DeviceException {
        synchronized (port) {
            if (!port.isOpen()) {
                return;
            }
            port.write((byte) 0x8B, message);
        }
    }

    public List<ShotRecord> fetchRecords() throws DeviceException {
        List<ShotRecord> records = new ArrayList<>();

        synchronized (port) {
            if (!port.isOpen()) {
                // A closed port gives null, while a fetch that reads no records gives an empty
                // list.
                return null;
            }

            if (port.logger == LocationProvider.LINXGT || port.logger == LocationProvider.LX4) { // GT and LX4 take a longer request
                port.write((byte) 0x84, (byte) 0x00, (byte) 0x64);
            } else {
                port.write((byte) 0x84);
            }

            // Reset before reading, so an exception during the loop leaves it at 0.
            remaining = 0;

            while (true) {
                ShotRecord record = reader.readRecord();
                if (record == null) {
                    break;
                }
                records.add(record);
            }
            remaining = reader.getRecordValue();
        }

        return records;
    }

    public void startFetch() throws DeviceException {
        sendFetch((byte) 0x01);
    }

    /**
     * Reports the record value from the last fetch: true when it is below 100.
     */
    public boolean wasAllDataRead() {
        return remaining < 100;
    }
}
