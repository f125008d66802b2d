/*
 * A stand-in for one of the maker's Bluetooth GPS units (GT1/GT2 game trackers, the Linx family),
 * which no build machine has. It plays the device's side of the protocol under Robolectric's
 * Bluetooth shadows: it answers connectGatt on its address (ShadowBluetoothDevice's connection
 * interceptor), offers the Nordic UART service in application mode and the legacy DFU service in
 * bootloader mode, confirms each write and answers it with notifications from its own thread, as
 * a radio link does. It keeps real state: serial, battery, firmware, volume, the position it
 * reports, stored shot records, the club table it was sent, the settings commands, DFU steps.
 */
package standin.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInDevice implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID UART_TX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID UART_RX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID DFU = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    static final UUID DFU_CONTROL = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    static final UUID DFU_PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The UART command byte that restarts the unit in its bootloader (FobDevice.switchToOta). */
    public static final int OTA_MODE = 0x8C;

    /** One stored shot record. */
    public static final class Shot {
        public final String uid;
        public final double lat;
        public final double lon;
        public final long timeMs;
        public final int hole;
        public final int courseId;

        public Shot(String uid, double lat, double lon, long timeMs, int hole, int courseId) {
            this.uid = uid;
            this.lat = lat;
            this.lon = lon;
            this.timeMs = timeMs;
            this.hole = hole;
            this.courseId = courseId;
        }
    }

    /** One row of the club table the app sent (0x91 data packet). */
    public static final class ClubRow {
        public final int number;
        public final int code;
        public final String label;
        public final String tag;
        public final long count;

        ClubRow(int number, int code, String label, String tag, long count) {
            this.number = number;
            this.code = code;
            this.label = label;
            this.tag = tag;
            this.count = count;
        }
    }

    public final String address;
    public final String name;
    /** The unit's type as LocationProvider names it (GT2, LINXGT, LINX...). */
    public final String type;
    public final BluetoothDevice device;

    public volatile String esn = "SG0000012345";
    public volatile int battery = 87;
    public volatile String firmware = "2.09";
    public volatile int volume = 1;
    public volatile double lat = 51.501234;
    public volatile double lon = -0.141234;
    public volatile int fix = 2;
    public volatile long fixTimeMs = 1765800000000L;
    public volatile int hole = 3;
    public volatile int courseDefId = 0;
    public volatile int courseVersionId = 0;

    public final List<Shot> records = new ArrayList<>();
    public final List<ClubRow> clubTable = new ArrayList<>();
    public final List<String> commands = new ArrayList<>();
    public final List<String> dfuSteps = new ArrayList<>();
    public volatile boolean autoSwing;
    public volatile boolean bootloader;
    public volatile byte[] applicationImage;
    public volatile int connections;

    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private int sentInLastFetch;
    private byte[] pendingPayload;
    private boolean clubTableOpen;
    private int clubTableSize;
    private int dfuImageSize;
    private int dfuReceiptEvery;
    private boolean dfuAwaitingSize;
    private boolean dfuReceiving;
    private ByteArrayOutputStream dfuImage = new ByteArrayOutputStream();
    private int dfuPackets;
    private BluetoothGatt linked;

    public StandInDevice(String address, String name, String type) {
        this.address = address;
        this.name = name;
        this.type = type;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this);
    }

    /** Discovery finds the unit: the adapter's broadcast for it. */
    public void advertise(Context context) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    public synchronized void addShot(Shot shot) {
        records.add(shot);
    }

    public synchronized int storedShots() {
        return records.size();
    }

    /** The unit drops its link (out of range, switched off): the app hears a disconnect. */
    public void dropLink() {
        final BluetoothGatt gatt = linked;
        if (gatt != null) {
            radio.execute(new Runnable() {
                @Override
                public void run() {
                    ShadowBluetoothGatt shadow = Shadow.extract(gatt);
                    shadow.notifyDisconnection(address);
                }
            });
        }
    }

    private boolean gameTracker() {
        return type.equals("GT1") || type.equals("GT2") || type.equals("LINXGT") || type.equals("LX4");
    }

    private boolean withCourse() {
        return type.equals("LINXGT") || type.equals("LX4");
    }

    @Override
    public void onNewGattConnection(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service;
        BluetoothGattCharacteristic notifying;
        if (bootloader) {
            service = new BluetoothGattService(DFU, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            notifying = characteristic(service, DFU_CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            characteristic(service, DFU_PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        } else {
            service = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            characteristic(service, UART_TX, BluetoothGattCharacteristic.PROPERTY_WRITE);
            notifying = characteristic(service, UART_RX, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        }
        notifying.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifying);
        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new Link(app, notifying));
        radio.execute(new Runnable() {
            @Override
            public void run() {
                if (!shadow.isClosed()) {
                    connections++;
                    linked = gatt;
                    gatt.connect();
                }
            }
        });
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(c);
        return c;
    }

    /**
     * The radio between app and unit: the stack's callbacks reach the app from the unit's thread;
     * a write is confirmed there and then answered.
     */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic notifying;

        Link(BluetoothGattCallback app, BluetoothGattCharacteristic notifying) {
            this.app = app;
            this.notifying = notifying;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && linked == gatt) {
                linked = null;
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic c, int status) {
            final byte[] value = c.getValue().clone();
            final boolean confirm = c.getWriteType() != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            radio.execute(new Runnable() {
                @Override
                public void run() {
                    if (confirm) {
                        // The status the stack passed in is ignored: a confirmed write is always
                        // reported to the app as GATT_SUCCESS. A real link can report a failed
                        // write.
                        app.onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS);
                    }
                    List<byte[]> replies = new ArrayList<>();
                    synchronized (StandInDevice.this) {
                        if (c.getUuid().equals(UART_TX)) {
                            onUartCommand(value, replies);
                        } else {
                            onDfuWrite(c.getUuid().equals(DFU_PACKET), value, replies);
                        }
                    }
                    for (byte[] reply : replies) {
                        notifying.setValue(reply);
                        app.onCharacteristicChanged(gatt, notifying);
                    }
                    if (value[0] == (byte) OTA_MODE && c.getUuid().equals(UART_TX)) {
                        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
                        shadow.notifyDisconnection(address);
                    }
                }
            });
        }
    }

    // ---- application mode: the UART commands ----

    private void onUartCommand(byte[] v, List<byte[]> out) {
        int cmd = v[0] & 0xFF;
        switch (cmd) {
            case 0xC1: // info header: length, CRC-16 and start of the key=value payload
                pendingPayload = ("0x02=" + esn + ",0x0b=" + battery + ",0x05=" + firmware).getBytes();
                out.add(ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                        .putShort((short) pendingPayload.length).putShort((short) crc16(pendingPayload)).putShort((short) 0).array());
                break;
            case 0xC2: // the payload in 20-byte packets
                for (int i = 0; i < pendingPayload.length; i += 20) {
                    out.add(Arrays.copyOfRange(pendingPayload, i, Math.min(pendingPayload.length, i + 20)));
                }
                break;
            case 0x81: // status: 'S' serial and battery, 'T' firmware
                out.add(block('S', pad(esn, 12) + String.format(Locale.US, "%02d", battery)));
                out.add(block('T', pad("", 12) + String.format(Locale.US, "%5s", firmware).replace(' ', '0')));
                break;
            case 0x82:
                volume = v[1];
                break;
            case 0x83:
                commands.add("reboot");
                break;
            case 0x86:
                commands.add("stop");
                break;
            case 0x8A: // the current fix, as a record
                addRecord(out, new Shot("", lat, lon, fixTimeMs, hole, courseDefId));
                break;
            case 0x84: // stored records, then the end block
                int n = Math.min(records.size(), 100);
                for (int i = 0; i < n; i++) {
                    addRecord(out, records.get(i));
                }
                sentInLastFetch = n;
                out.add(withCourse() ? block('9', (char) (n >> 8) + "" + (char) (n & 0xFF)) : block('G', ""));
                break;
            case 0x8B: // the app has what was sent: it is cleared
                if (v[1] == 1) {
                    records.subList(0, sentInLastFetch).clear();
                    sentInLastFetch = 0;
                }
                break;
            case 0x8F:
                autoSwing = v[1] == 1;
                commands.add(hex(v));
                break;
            case 0x90:
                clubTableOpen = v[1] == 1;
                if (clubTableOpen) {
                    clubTable.clear();
                }
                break;
            case 0x91:
                onClubPacket(v);
                break;
            case 0xD3: // the position packet of the Linx family
                ByteBuffer p = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
                p.put((byte) (fix == 0 ? 0 : 1)).putInt((int) Math.round(lat * 1e6)).putInt((int) Math.round(lon * 1e6))
                        .putInt((int) (fixTimeMs / 1000));
                p.put(u24(courseDefId)).put(u24(courseVersionId)).put((byte) ((fix == 2 ? 0x20 : 0) | (hole & 0x1F)));
                out.add(p.array());
                break;
            case OTA_MODE:
                bootloader = true;
                dfuSteps.add("bootloader");
                break;
            default:
                if (gameTracker()) {
                    commands.add(hex(v));
                }
        }
    }

    private void onClubPacket(byte[] v) {
        int xor = 0;
        for (int i = 0; i < 19; i++) {
            xor ^= v[i];
        }
        if (!clubTableOpen || (byte) xor != v[19]) {
            commands.add("bad club packet " + hex(v));
            return;
        }
        ByteBuffer b = ByteBuffer.wrap(v);
        int number = v[1] & 0xFF;
        if (number == 0) {
            clubTableSize = b.getShort(2);
            return;
        }
        String label = new String(v, 4, 3).replace("\0", "");
        clubTable.add(new ClubRow(number, b.getShort(2), label, hex(Arrays.copyOfRange(v, 7, 14)), b.getInt(14) & 0xFFFFFFFFL));
    }

    public synchronized int announcedClubs() {
        return clubTableSize;
    }

    /** A record as three 20-byte ASCII blocks '1', '2', '3', the last closed by an XOR in hex. */
    private void addRecord(List<byte[]> out, Shot s) {
        SimpleDateFormat date = new SimpleDateFormat("ddMMyy", Locale.US);
        SimpleDateFormat time = new SimpleDateFormat("HHmmss", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        byte[] p1 = block('1', date.format(new Date(s.timeMs)) + nmea(s.lon, 3, 'E', 'W') + fix);
        byte[] p2 = block('2', time.format(new Date(s.timeMs)) + nmea(s.lat, 2, 'N', 'S') + String.format(Locale.US, "%02d", Math.min(battery, 99)));
        byte[] p3;
        if (withCourse()) {
            p3 = new byte[20];
            p3[0] = '3';
            p3[1] = (byte) s.hole;
            System.arraycopy(u24(s.courseId), 0, p3, 2, 3);
            boolean action = s.uid.startsWith("A-");
            System.arraycopy((action ? "A- " : "C- ").getBytes(), 0, p3, 5, 3);
            byte[] uid = action ? pad(s.uid.substring(2), 7).getBytes() : unhex(s.uid);
            System.arraycopy(uid, 0, p3, 8, 7);
            System.arraycopy("1.1".getBytes(), 0, p3, 15, 3);
        } else {
            p3 = block('3', pad(s.uid, 14) + "1.1");
        }
        int xor = 0;
        for (int i = 0; i < 20; i++) {
            xor ^= p1[i] ^ p2[i];
        }
        for (int i = 0; i < 18; i++) {
            xor ^= p3[i];
        }
        System.arraycopy(String.format("%02X", xor & 0xFF).getBytes(), 0, p3, 18, 2);
        out.add(p1);
        out.add(p2);
        out.add(p3);
    }

    // ---- bootloader mode: legacy DFU ----

    private void onDfuWrite(boolean packet, byte[] v, List<byte[]> out) {
        if (!packet) {
            switch (v[0]) {
                case 1:
                    dfuSteps.add("start");
                    dfuAwaitingSize = true;
                    break;
                case 8:
                    dfuReceiptEvery = (v[1] & 0xFF) | ((v[2] & 0xFF) << 8);
                    dfuSteps.add("receipts every " + dfuReceiptEvery);
                    break;
                case 3:
                    dfuSteps.add("receive");
                    dfuReceiving = true;
                    dfuImage = new ByteArrayOutputStream();
                    dfuPackets = 0;
                    break;
                case 4:
                    dfuSteps.add("validate");
                    // The legacy Nordic DFU validate reply (0x10, 4, status) checks the received
                    // image against a CRC in a real bootloader and answers 5 on a mismatch; here
                    // the only check is that the received byte count equals the size announced at
                    // start, so any bytes of the right length validate with status 1.
                    out.add(new byte[]{0x10, 4, (byte) (dfuImage.size() == dfuImageSize ? 1 : 5)});
                    break;
                case 5:
                    dfuSteps.add("activate");
                    applicationImage = dfuImage.toByteArray();
                    // the unit runs the flashed release: its version heads the image, up to a NUL
                    int end = 0;
                    while (end < applicationImage.length && end < 8 && applicationImage[end] != 0) {
                        end++;
                    }
                    firmware = new String(applicationImage, 0, end, java.nio.charset.StandardCharsets.US_ASCII);
                    bootloader = false;
                    break;
                default:
                    // Any control op code other than 1, 3, 4, 5 and 8 gets status 3 (not
                    // supported) here. That includes init parameters (2), reset (6) and report
                    // received size (7), which a legacy DFU bootloader handles.
                    out.add(new byte[]{0x10, v[0], 3});
            }
            return;
        }
        if (dfuAwaitingSize) {
            dfuAwaitingSize = false;
            // In legacy DFU the start packet carries little-endian image sizes, with the
            // application size last. Only its last four bytes are read, so a SoftDevice or
            // bootloader size in front of it is ignored, as is whatever type byte came with op
            // code 1.
            dfuImageSize = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getInt(v.length - 4);
            dfuSteps.add("size " + dfuImageSize);
            out.add(new byte[]{0x10, 1, 1});
        } else if (dfuReceiving) {
            dfuImage.write(v, 0, v.length);
            dfuPackets++;
            // The transfer ends as soon as the buffered bytes reach the announced size. With a
            // size of 0, the first packet already completes it.
            if (dfuImage.size() >= dfuImageSize) {
                dfuReceiving = false;
                dfuSteps.add("received " + dfuImage.size());
                out.add(new byte[]{0x10, 3, 1});
            } else if (dfuReceiptEvery > 0 && dfuPackets % dfuReceiptEvery == 0) {
                out.add(ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x11).putInt(dfuImage.size()).array());
            }
        }
    }

    // ---- encodings ----

    /** CRC-16, reflected polynomial 0xA001 from 0xFFFF: what the unit puts in an info header. */
    public static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    private static byte[] block(char code, String text) {
        byte[] b = new byte[20];
        b[0] = (byte) code;
        for (int i = 0; i < text.length() && i < 19; i++) {
            b[i + 1] = (byte) text.charAt(i);
        }
        return b;
    }

    /** NMEA degrees and minutes: "5130.0740N" style, degrees zero-padded to the given width. */
    private static String nmea(double value, int degreeDigits, char positive, char negative) {
        double abs = Math.abs(value);
        int degrees = (int) abs;
        String s = String.format(Locale.US, "%0" + degreeDigits + "d%08.5f%c", degrees, (abs - degrees) * 60, value < 0 ? negative : positive);
        return s;
    }

    private static String pad(String s, int len) {
        StringBuilder b = new StringBuilder(s.length() > len ? s.substring(0, len) : s);
        while (b.length() < len) {
            b.append(' ');
        }
        return b.toString();
    }

    private static byte[] u24(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16)};
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x & 0xFF));
        }
        return s.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[7];
        for (int i = 0; i < 7 && i * 2 + 1 < s.length(); i++) {
            b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }
}
