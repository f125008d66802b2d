/*
 * Sends a table of records and start/stop commands to a BaseDevice. sendBatch writes one header
 * packet and then one 20-byte data packet per record, all while holding the port lock, so no other
 * writer can slip bytes between them. start and stop each send a two-byte command: headerCode
 * followed by a sub-code. Every 20-byte packet ends with an XOR of its first 19 bytes. That XOR
 * comes from a single shared XorChecksum, which is reset before each packet.
 */
package app.tracking.device;

import android.text.TextUtils;

import app.ble.BaseDevice;
import app.ble.NordicUartDevice;
import app.errors.DeviceException;
import app.model.RawRecord;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class CommandSender {
    private final BaseDevice port;
    /**
     * Reused for every packet; both build methods reset it before use, so no state carries over
     * from the previous packet.
     */
    private final XorChecksum checksum = new XorChecksum();

    byte headerCode = (byte) 0x90;
    byte dataCode = (byte) 0x91;
    byte stopCode = (byte) 0;
    byte startCode = (byte) 1;

    /**
     * Pads a 1- or 2-byte label with zeros to 3 bytes, e.g. "A" becomes {'A', 0, 0}. Longer labels
     * come back unchanged, and an empty label gives an empty array. The label is encoded with the
     * platform default charset.
     */
    private byte[] toIdBytes(String label) {
        byte[] idBytes = label.getBytes();
        if(idBytes.length == 1) {
            return new byte[]{idBytes[0], 0, 0};
        } else if (idBytes.length == 2) {
            return new byte[]{idBytes[0], idBytes[1], 0};
        } else {
            return idBytes;
        }
    }

    /**
     * Header layout: byte 0 is dataCode and byte 1 is 0. Data packets are numbered from 1, so this
     * byte tells the header apart. Bytes 2-3 hold the record count as 16 bits and bytes 4-5 the
     * code. The label starts at byte 6, and every byte up to the checksum at 19 stays zero.
     */
    private byte[] buildHeader(int numShots, RawRecord record) {
        byte[] packet = new byte[20];
        Arrays.fill(packet, (byte) 0x00);
        ByteBuffer buffer = ByteBuffer.wrap(packet);

        buffer.put(dataCode);
        buffer.put((byte) 0x00);
        buffer.putShort((short) numShots);
        buffer.putShort((short) record.code);
        buffer.put(toIdBytes(record.label));
        ((Buffer) buffer).position(19);

        // The XOR covers bytes 0-18, and the low 8 bits of the result are written into byte 19.
        checksum.reset();
        checksum.update(packet, 19);
        buffer.put((byte) checksum.getValue());

        return packet;
    }

    /**
     * Builds one data packet; the (byte) cast keeps only the low 8 bits of packetNum.
     */
    private byte[] buildPacket(int packetNum, RawRecord record) {
        byte[] packet = new byte[20];
        Arrays.fill(packet, (byte) 0x00);
        ByteBuffer buffer = ByteBuffer.wrap(packet);

        // byte (0) data command type
        buffer.put(dataCode);
        // byte (1) packet number
        buffer.put((byte) packetNum);
        // bytes (2-3) code
        buffer.putShort((short) record.code);
        // bytes (4-6) 3-byte label
        buffer.put(toIdBytes(record.label));
        // bytes (7-13) 7-byte hex value
        buffer.put(CommandSender.parseHexBytes(record.value));
        // bytes (14-17) count
        buffer.putInt(record.count);
        // byte (18) unused
        buffer.put((byte) 0x00);

        checksum.reset();
        checksum.update(packet, 19);
        buffer.put((byte) checksum.getValue());

        return packet;
    }

    /**
     * Always returns 7 bytes. A null or blank value gives all zeros. Otherwise the value is
     * right-padded with '0' and cut to 14 hex digits, e.g. "A1B2" becomes "A1B20000000000" and
     * then A1 B2 00 00 00 00 00.
     */
    private static byte[] parseHexBytes(String value) {
        if (value == null || TextUtils.isEmpty(value.trim())) {
            return new byte[] { 0, 0, 0, 0, 0, 0, 0 };
        }
        // Fourteen '0' characters bring any non-blank string to at least 14 characters before the
        // cut below.
        if (value.length() < 14) {
            value += "00000000000000";
        }
        if (value.length() > 14) {
            value = value.substring(0, 14);
        }
        int len = value.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(value.charAt(i), 16) << 4)
                    + Character.digit(value.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Locks the port so a command never lands in the middle of a batch that sendBatch is writing.
     */
    private void sendCommand(byte subCommand) throws DeviceException {
        synchronized (port) {
            port.write(headerCode, subCommand);
        }
    }

    public CommandSender(BaseDevice port) {
        this.port = port;
    }

    public void stop() throws DeviceException {
        this.sendCommand(stopCode);
    }

    /**
     * A null or empty list sends nothing. The header takes its code and label from headerRecord if
     * one is given, otherwise from the first record.
     */
    public void sendBatch(List<RawRecord> records, RawRecord headerRecord) throws DeviceException {
        if (records == null || records.size() == 0) {
            return;
        }
        int numShots = records.size();
        synchronized (port) {
            port.writeBytes(this.buildHeader(numShots, headerRecord != null ? headerRecord : records.get(0)));
            // The header is written before the write delay is lowered. Only the data packets go
            // out with the 50 ms delay.
            NordicUartDevice.setWriteDelayMs(50);
            try{
                int packetNum = 1;
                for (RawRecord flag : records) {
                    port.writeBytes(this.buildPacket(packetNum++, flag));
                }
            } finally {
                // Runs in finally, so the 200 ms delay comes back even when a write throws partway
                // through the batch.
                NordicUartDevice.setWriteDelayMs(200);
            }
        }
    }

    public void start() throws DeviceException {
        this.sendCommand(startCode);
    }

    // XOR over the leading bytes of a packet
    private class XorChecksum {
        /**
         * Bytes are sign-extended to int before the XOR, so upper bits may be set here. Only the
         * low 8 bits reach the packet, through the (byte) cast.
         */
        private int value;

        public XorChecksum() {
            this.reset();
        }

        public void update(byte[] data, int len) {
            for (int i = 0; i < len; i++)
                this.value = this.value ^ data[i];
        }

        public int getValue() {
            return this.value;
        }

        public void reset() {
            this.value = 0x00;
        }
    }

}
