/*
 * Drives each device type through a BaseDevice port built by DeviceConfig, with a DeviceInfoReader
 * over it, and checks what the app decodes against values set on a StandInDevice. From the one
 * open port the reader hands out the info query, a location source, a RecordFetcher and a
 * CommandSender. Records stay on the unit until startFetch acknowledges them. A dropped link
 * closes the port until it is opened again.
 */
package app.tracking.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ble.BaseDevice;
import app.config.DeviceConfig;
import app.location.LocationProvider;
import app.model.CourseLocationFix;
import app.model.LocationFix;
import app.model.RawRecord;
import app.model.ReaderInfo;
import app.model.ShotRecord;
import harness.AppHarness;
import standin.device.StandInDevice;

/**
 * The device protocol as the app speaks it over the Nordic UART service, against the device
 * stand-in: framed info with its CRC, status blocks, record parsing and acknowledgement, the club
 * table packets, the position packet, and a dropped link.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceProtocolTest {

    /**
     * Each test turns on the shadow adapter before any port is built.
     */
    @Before
    public void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Builds a port for the unit's device and provider type, then opens it. A port that fails to
     * open fails the test here rather than in a later read.
     */
    private static BaseDevice open(StandInDevice unit, LocationProvider type) throws Exception {
        BaseDevice port = new DeviceConfig().withContext(AppHarness.context()).withDevice(unit.device)
                .withDeviceType(type).build();
        port.open();
        assertTrue(port.isOpen());
        return port;
    }

    @Test
    public void linxInfoIsFramedWithCrcAndPositionPacketIsParsed() throws Exception {
        StandInDevice unit = new StandInDevice("C0:11:22:33:44:01", "LINXGT 01", "LINXGT");
        // Values set before open are what the unit reports, and each is checked below.
        unit.esn = "LX0000000777";
        unit.firmware = "1.7";
        unit.battery = 64;
        unit.hole = 7;
        unit.courseDefId = 70001;
        unit.courseVersionId = 900;
        BaseDevice port = open(unit, LocationProvider.LINXGT);
        DeviceInfoReader reader = new DeviceInfoReader(port);

        // readPosition returns the decoded info with the unit's esn, battery and firmware.
        ReaderInfo info = reader.getInfo().readPosition();
        assertEquals("LX0000000777", info.esn);
        assertEquals(64, info.battery);
        assertEquals("1.7", info.firmware);

        // The LinxGT location source yields a CourseLocationFix, which carries the hole and course
        // fields beside the position.
        CourseLocationFix fix = (CourseLocationFix) reader.getLocationSource().readLocation();
        assertEquals(unit.lat, fix.lat, 1e-5);
        assertEquals(unit.lon, fix.lon, 1e-5);
        assertEquals(2, fix.fix);
        assertEquals(7, fix.holeNumber);
        assertEquals(70001, fix.courseDefId);
        assertEquals(900, fix.courseVersionId);
        // isOpen reflects the close at once.
        port.close();
        assertFalse(port.isOpen());
    }

    @Test
    public void gameTrackerStatusRecordsAndAcknowledgement() throws Exception {
        StandInDevice unit = new StandInDevice("C0:11:22:33:44:02", "GT2 02", "GT2");
        // Each shot takes a uid, a position, a time in milliseconds, and two numbers that the
        // LinxGT test reads back as hole and course id.
        unit.addShot(new StandInDevice.Shot("0A1B2C3D4E5F60", 51.5, -0.125, 1765801000000L, 4, 0));
        unit.addShot(new StandInDevice.Shot("0A1B2C3D4E5F61", -33.75, 151.25, 1765802000000L, 5, 0));
        BaseDevice port = open(unit, LocationProvider.GT2);
        DeviceInfoReader reader = new DeviceInfoReader(port);

        ReaderInfo info = reader.getInfo().readPosition();
        // This unit's esn, battery and firmware are not set in the test, so the esn, 87 and
        // "02.09" are its own defaults for GT2.
        assertEquals(unit.esn, info.esn);
        assertEquals(87, info.battery);
        assertEquals("02.09", info.firmware);

        RecordFetcher fetcher = reader.openRecordFetcher();
        List<ShotRecord> records = fetcher.fetchRecords();
        assertEquals(2, records.size());
        ShotRecord second = records.get(1);
        assertTrue(second.valid);
        assertEquals("0A1B2C3D4E5F61", second.uid);
        assertEquals(-33.75, second.lat, 1e-6);
        assertEquals(151.25, second.lon, 1e-6);
        // parseFobTime turns the record's date and time fields back into the millisecond time the
        // shot was given.
        assertEquals(1765802000000L, FobDevice.parseFobTime(second.date, second.time));
        // Not acknowledged: the unit keeps them and sends them again.
        assertEquals(2, fetcher.fetchRecords().size());
        // startFetch is the acknowledgement: after it the unit holds no shots and a fetch returns
        // none.
        fetcher.startFetch();
        assertEquals(0, fetcher.fetchRecords().size());
        assertEquals(0, unit.storedShots());

        LocationFix fix = reader.getLocationSource().readLocation();
        assertEquals(unit.lat, fix.lat, 1e-6);
        // The GT2 fix carries the unit's fix time unchanged.
        assertEquals(unit.fixTimeMs, fix.time);

        // A one-byte command after a longer one goes out alone.
        port.write((byte) 0x8F, (byte) 1);
        port.write((byte) 0x87);
        AppHarness.waitFor(() -> unit.commands.size() == 2, 5000);
        // The unit logs commands as hex strings in the order they were sent.
        assertEquals(Arrays.asList("8F01", "87"), unit.commands);
        port.close();
    }

    @Test
    public void linxGtRecordsCarryHoleAndCourseAndTakeTheClubTable() throws Exception {
        StandInDevice unit = new StandInDevice("C0:11:22:33:44:03", "LINXGT 03", "LINXGT");
        unit.addShot(new StandInDevice.Shot("04A1B2C3D4E5F6", 40.25, -74.5, 1765803000000L, 12, 123456));
        // A uid with a leading action code: the record splits it into clubOrAction "A-" and uid
        // "PowerOn".
        unit.addShot(new StandInDevice.Shot("A-PowerOn", 40.25, -74.5, 1765803100000L, 12, 123456));
        BaseDevice port = open(unit, LocationProvider.LINXGT);
        DeviceInfoReader reader = new DeviceInfoReader(port);

        RecordFetcher fetcher = reader.openRecordFetcher();
        List<ShotRecord> records = fetcher.fetchRecords();
        assertEquals(2, records.size());
        assertEquals("04A1B2C3D4E5F6", records.get(0).uid);
        assertEquals(12, records.get(0).hole);
        assertEquals(123456, records.get(0).courseId);
        assertEquals("PowerOn", records.get(1).uid);
        assertEquals("A-", records.get(1).clubOrAction);
        // The end block's count: fewer than the 100 asked for, so all was read.
        assertTrue(fetcher.wasAllDataRead());

        CommandSender sender = reader.openCommandSender();
        RawRecord driver = club(1, "04A1B2C3D4E5F6", "DR", 1765800000);
        RawRecord putter = club(14, "04A1B2C3D4E5F7", "PT", 1765800001);
        // The sender is started before the batch and stopped after it. The second batch argument
        // is null here.
        sender.start();
        sender.sendBatch(Arrays.asList(driver, putter), null);
        sender.stop();
        assertEquals(2, unit.announcedClubs());
        assertEquals(2, unit.clubTable.size());
        // Rows are numbered from 1 in batch order, so the putter, sent second, is row 2 and keeps
        // its code 14, label, tag and count.
        StandInDevice.ClubRow row = unit.clubTable.get(1);
        assertEquals(2, row.number);
        assertEquals(14, row.code);
        assertEquals("PT", row.label);
        assertEquals("04A1B2C3D4E5F7", row.tag);
        assertEquals(1765800001L, row.count);
        // Club table packets are not logged among the unit's commands.
        assertTrue(unit.commands.isEmpty());
        port.close();
    }

    @Test
    public void droppedLinkClosesThePort() throws Exception {
        StandInDevice unit = new StandInDevice("C0:11:22:33:44:04", "GT1 04", "GT1");
        BaseDevice port = open(unit, LocationProvider.GT1);
        unit.dropLink();
        // Polls every 20 ms for up to 5 seconds, since the port notices the drop some time after
        // it happens.
        long end = System.currentTimeMillis() + 5000;
        while (port.isOpen() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(port.isOpen());
        // A closed port sends nothing and reads nothing.
        assertEquals(null, new DeviceInfoReader(port).openRecordFetcher().fetchRecords());
        port.open();
        assertTrue(port.isOpen());
        // Reopening makes a second connection to the same unit.
        assertEquals(2, unit.connections);
    }

    /**
     * The tag goes into value, and the count is given as an int and read back as the row's count.
     */
    private static RawRecord club(int code, String tag, String label, int count) {
        RawRecord r = new RawRecord();
        r.code = code;
        r.value = tag;
        r.label = label;
        r.count = count;
        return r;
    }
}
