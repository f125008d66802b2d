/*
 * Reads the binary master header of a pack file from a DataInput into a MasterHeader. The header
 * holds fixed-width text fields, a timestamp, a pack count, a metadata pointer and then one 4-byte
 * pointer per pack. parseMasterHeader reports progress and problems to the ValidationRules
 * listener and drops empty pointer slots, so the stored count matches the pointers kept.
 * readMasterHeaderVersion and isValidVersion read and check the 16-byte version field on its own.
 */
package app.packs;

import golf.MasterHeader;

import golf.course.BaseReader;
import golf.course.ErrorListener;
import golf.course.FormatException;
import golf.course.ValidationRules;
import golf.course.VersionException;

import java.io.DataInput;
import java.io.IOException;

public class MasterHeaderReader extends BaseReader {
    public static boolean isValidVersion(String version) {
        return "Crowe_2.0".equalsIgnoreCase(version);
    }

    /**
     * Reads exactly 16 bytes, decodes them with the platform default charset and trims surrounding
     * whitespace and control characters. A stream that ends early surfaces as an IOException,
     * which is wrapped in FormatException.
     */
    public static String readMasterHeaderVersion(DataInput dataInput) throws FormatException {
        byte[] bytes = new byte[16];
        try {
            dataInput.readFully(bytes);
            return new String(bytes).trim();
        }
        catch (IOException e) {
            throw new FormatException("Error during read Master Header Version", (Throwable)e);
        }
    }

    public MasterHeader parseMasterHeader(long offset, DataInput dataInput, ValidationRules validationRules) throws FormatException {
        MasterHeader masterHeader = new MasterHeader(offset);
        // Assigned before the first readAscii call, so the inherited field refers to this stream
        // while the text fields are read.
        this.input = dataInput;
        try {
            // The widths passed to readAscii are 16, 12, 20 and 12, around an 8-byte timestamp; a
            // 2-byte unsigned count and a 4-byte metadata pointer follow.
            masterHeader.setFormatVersion(this.readAscii(16));
            masterHeader.setPackBuild(this.readAscii(12));
            masterHeader.setDeviceType(this.readAscii(20));
            masterHeader.setTimestamp(dataInput.readLong());
            masterHeader.setShortDescription(this.readAscii(12));
            masterHeader.setNumberOfPacks(dataInput.readUnsignedShort());
            masterHeader.setMetadataPointer(dataInput.readInt());
            if (!validationRules.isValidCount(masterHeader.getNumberOfPacks())) {
                validationRules.getListener().onError("Number of packs " + masterHeader.getNumberOfPacks() + " in MasterHeader exceeded packs threshold");
                throw new VersionException("Number of packs in  MasterHeader exceeded packs threshold");
            }
            validationRules.getListener().onWarning("Num of packs " + masterHeader.getNumberOfPacks());
            int i = 0;
            long prevPointer = 0L;
            // Pointers of 0 or -1 mark empty slots; the others must be strictly increasing
            while (i < masterHeader.getNumberOfPacks()) {
                long pointer;
                // readInt is signed, so an all-ones slot reads as -1. Every slot is consumed
                // whether or not it is skipped, so the loop always reads count*4 bytes.
                if ((pointer = (long)dataInput.readInt()) == 0L) {
                    validationRules.getListener().onWarning("Pack pointer is 0. Skipped.");
                } else if (pointer == -1L) {
                    validationRules.getListener().onWarning("Pack pointer is FFFFFF. Skipped.");
                } else {
                    // prevPointer starts at 0, so equal, decreasing or negative pointers abort the
                    // parse. For example, 100, 0, 250 keeps 100 and 250, while 300, 200 throws.
                    if (pointer <= prevPointer) {
                        validationRules.getListener().onError("Master Header: next pointer less then prev pointer.");
                        throw new VersionException("Master Header: next pointer less then prev pointer.");
                    }
                    masterHeader.addPackPointer(pointer);
                    prevPointer = pointer;
                }
                ++i;
            }
            // With the 100, 0, 250 example, the stored count drops from 3 to 2.
            if (masterHeader.getPackPointers().size() < masterHeader.getNumberOfPacks()) {
                validationRules.getListener().onWarning("Number of packs changed from " + masterHeader.getNumberOfPacks() + " to " + masterHeader.getPackPointers().size());
                masterHeader.setNumberOfPacks(masterHeader.getPackPointers().size());
            }
            return masterHeader;
        }
        catch (IOException e) {
            e.printStackTrace();
            validationRules.getListener().onInfo(e.getMessage());
            throw new FormatException("Error during parse Master Header", (Throwable)e);
        }
    }
}
