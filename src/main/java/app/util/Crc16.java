/*
 * Computes a CRC-16 checksum a byte at a time. Feed bytes in order with update, read the checksum
 * with getValue, and call reset to start a new one.
 */
package app.util;

// Reflected CRC-16 (polynomial 0xA001, initial value 0xFFFF)
public class Crc16 {
    private int crc;

    public Crc16() {
        reset();
    }

    public void update(byte b) {
        int i;
        int value = b;
        // The signed byte is made 0..255 before it is XORed into the running CRC.
        if (value < 0) {
            value += 256;
        }
        value ^= this.crc;
        // One shift per bit, low bit first; the value stays within 16 bits.
        for (i = 0; i < 8; i++) {
            int next = value >> 1;
            if ((value & 1) != 0) {
                next ^= 40961;
            }
            value = next;
        }
        this.crc = value;
    }

    public int getValue() {
        return this.crc;
    }

    public void reset() {
        this.crc = 65535;
    }
}
