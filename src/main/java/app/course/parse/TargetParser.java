/*
 * Decodes one fixed-size encrypted target record: a type byte, latitude and longitude offsets from
 * the course origin, then a description field whose width the pack header sets for all targets.
 * The block is decrypted by its distance from the course data offset, and its fields are read from
 * the decrypted copy.
 */
package app.course.parse;

import golf.CourseHeader;
import golf.PackHeader;
import golf.Target;
import golf.course.BaseReader;
import golf.course.FormatException;
import golf.course.ValidationRules;
import geo.DeviceKeyDecryptor;
import geo.LocationUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

public class TargetParser extends BaseReader {
    private final int fieldType;
    private PackHeader header;
    private DeviceKeyDecryptor decrypter;
    private int blockSize;
    private long dataOffset;
    private double originLatitude;
    private double originLongitude;

    public TargetParser(PackHeader header, CourseHeader courseHeader, DeviceKeyDecryptor decrypter) {
        this.header = header;
        this.decrypter = decrypter;
        // Five fixed bytes (a type byte plus two shorts) come before a description field of
        // getTargetDescrOffsetLength bytes, so a width of 2 gives a 7-byte block.
        this.blockSize = header.getTargetDescrOffsetLength() + 5;
        this.fieldType = this.header.getTargetDescrOffsetLength();
        this.dataOffset = courseHeader.getAbsoluteOffset();
        this.originLatitude = courseHeader.getLatitude();
        this.originLongitude = courseHeader.getLongitude();
    }

    public Target parse(long recordOffset, DataInput input, ValidationRules rules) throws FormatException {
        Target target = new Target(recordOffset);
        try {
            input.readFully(buffer, 0, blockSize);
            byte[] recordData = decrypter.decrypt(buffer, blockSize, recordOffset - dataOffset);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(recordData);
            this.input = new DataInputStream(byteStream);
            target.setTargetType(this.input.readByte());
            // The signed short offsets are converted by microToDegrees and added to the course
            // origin.
            target.setLatitude(originLatitude + LocationUtils.microToDegrees(this.input.readShort()));
            target.setLongitude(originLongitude + LocationUtils.microToDegrees(this.input.readShort()));
            // Widths 0, 2 and 4 mean the description is absent or given as an unsigned short or
            // int offset. Any other width holds the description text itself, read with readAscii
            // over that many bytes.
            switch (fieldType) {
                case 0:
                    target.setDescriptionOffset(0);
                    target.setDescription("");
                    break;
                case 2:
                    target.setDescriptionOffset(this.input.readUnsignedShort());
                    break;
                case 4:
                    target.setDescriptionOffset(this.input.readInt());
                    break;
                default:
                    target.setDescription(readAscii(fieldType));
                    break;
            }
            byteStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new FormatException("Error during parse single Target", e);
        }
        return target;
    }
}
