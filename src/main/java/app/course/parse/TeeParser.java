/*
 * Decodes one encrypted tee record of fixed length: flags, id, a 20-byte name, an RGB color and
 * one packed par/handicap byte per hole. The bytes are read into a reused buffer, decrypted by
 * their distance from dataOffset, and read from the decrypted copy.
 */
package app.course.parse;

import golf.Tee;
import golf.course.BaseReader;
import golf.course.FormatException;
import golf.course.ValidationRules;
import geo.DeviceKeyDecryptor;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

public class TeeParser extends BaseReader {
    private final DeviceKeyDecryptor decrypter;
    private final long dataOffset;
    private final int holeCount;
    private final int dataLength;
    private byte[] buffer;

    TeeParser(DeviceKeyDecryptor decrypter, int holeCount, long dataOffset) {
        this.decrypter = decrypter;
        this.dataOffset = dataOffset;
        // 28 fixed bytes (1 flags, 4 id, 20 name, 3 color) plus one byte per hole, so 18 holes
        // give 46 bytes.
        this.dataLength = holeCount + 28;
        this.holeCount = holeCount;
        // Allocated once and overwritten by each parse call.
        this.buffer = new byte[dataLength];
    }

    public Tee parse(long recordOffset, DataInput input, ValidationRules rules) throws FormatException {
        Tee tee = new Tee(recordOffset);
        try {
            input.readFully(buffer);
            byte[] data = decrypter.decrypt(buffer, dataLength, recordOffset - dataOffset);

            // A block that isAllOnes accepts is marked selected and returned with no other field
            // set.
            tee.setSelected(isAllOnes(data));
            if (tee.isSelected()) return tee;

            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            this.input = new DataInputStream(byteStream);

            tee.setFlags(this.input.readByte());
            tee.setId(this.input.readInt());
            tee.setName(readAscii(20));
            tee.setColorRed(this.input.readUnsignedByte());
            tee.setColorGreen(this.input.readUnsignedByte());
            tee.setColorBlue(this.input.readUnsignedByte());

            byte[] par = new byte[holeCount];
            byte[] handicap = new byte[holeCount];
            for (int i = 0; i < holeCount; i++) {
                byte b = this.input.readByte();
                if (b != (byte) 0xFF) {
                    // The top three bits hold par and the low five the handicap, so 0x85 gives par
                    // 4 and handicap 5.
                    par[i] = (byte) ((b & 0xE0) >> 5);
                    handicap[i] = (byte) (b & 0x1F);
                } else {
                    rules.getListener().onWarning("Hole " + i + " has incorrect par+handicap value");
                    par[i] = 0;
                    handicap[i] = 0;
                }
            }
            tee.setHandicap(handicap);
            tee.setPar(par);
        } catch (IOException e) {
            e.printStackTrace();
            throw new FormatException("Error during parse Tee", e);
        }
        return tee;
    }
}
