/*
 * Reads and writes little-endian integers and ASCII fields at given offsets of a byte array. It
 * keeps the array it is given rather than a copy, so writes are visible to other holders of that
 * array. Offsets are not checked beyond the array's own bounds.
 */
package app.util;

public class ByteBuffer2 {
    public final byte[] data;

    public ByteBuffer2(int len) {
        this(new byte[len]);
    }

    public ByteBuffer2(byte[] data) {
        this.data = data;
    }

    public int byteAt(int index) {
        // The byte is sign-extended: 0xFF reads as -1.
        return this.data[index];
    }

    /**
     * The field is trimmed and parsed as decimal, so "  42 " gives 42; text that does not parse
     * gives 0.
     */
    public int readAsciiInt(int offset, int len) {
        try {
            return Integer.valueOf(readString(offset, len).trim()).intValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String readString(int offset, int len) {
        byte[] bytes = new byte[len];
        System.arraycopy(this.data, offset, bytes, 0, len);
        // Decoded with the platform default charset.
        return new String(bytes);
    }

    public int readUint16LE(int offset) {
        return ((this.data[offset + 1] & 0xff) << 8) | (this.data[offset] & 0xff);
    }

    /**
     * The result is an int, so values of 2^31 or more come out negative: bytes 01 00 00 80 give
     * 0x80000001.
     */
    public int readUint32LE(int offset) {
        return ((readUint16LE(offset + 2) & 0xffff) << 16) | (readUint16LE(offset) & 0xffff);
    }

    public int readUint24LE(int offset) {
        return ((this.data[offset + 2] & 0xff) << 16) | ((this.data[offset + 1] & 0xff) << 8) | (this.data[offset] & 0xff);
    }

    public void writeByte(int offset, int b) {
        this.data[offset] = (byte) b;
    }

    public void writeUint16LE(int offset, int value) {
        // For 0..65535 this splits low then high byte: 0x1234 writes 0x34 and then 0x12.
        writeByte(offset, value % 256);
        writeByte(offset + 1, value / 256);
    }

    public void writeUint32LE(int offset, int value) {
        writeUint16LE(offset, value & 0xffff);
        // The unsigned shift keeps the high half from being sign-extended.
        writeUint16LE(offset + 2, value >>> 16);
    }
}
