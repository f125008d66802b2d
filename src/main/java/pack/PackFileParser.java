/*
 * Reads the binary header of a course pack and the list of course positions that follows it.
 * readMasterHeader reads a 16-byte version string. readPackHeader reads one fixed 123-byte block
 * and parses its fields in file order into a PackHeader tied to the MasterHeader given to the
 * constructor. readCoursePointers then uses that header's offsets to seek through the pack and
 * collect the absolute position of each course. The header buffer is static, so every
 * readPackHeader call, on any instance, overwrites the bytes from the previous call.
 */
package pack;

import app.course.parse.OffsetMath;
import golf.io.DataSource;
import golf.MasterHeader;
import golf.PackHeader;
import golf.course.BaseReader;
import golf.course.FormatException;
import golf.course.ValidationRules;
import golf.course.VersionException;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PackFileParser extends BaseReader {
    /**
     * Holds the raw header block; readFully fills all 123 bytes or throws, so a shorter input
     * never reaches the field parsing.
     */
    private static byte[] packHeaderBytes = new byte[123];
    private static final byte[] masterHeader = new byte[16];
    private static ByteBuffer masterHeaderBuffer = ByteBuffer.wrap(masterHeader);

    /**
     * Passed into every PackHeader this parser builds.
     */
    private final MasterHeader source;

    public PackFileParser(MasterHeader source) {
        this.source = source;
    }

    /**
     * The comparison ignores case, so "crowe_2.0" also matches; a null version gives false.
     */
    public static boolean isSupportedVersion(String version) {
        return "Crowe_2.0".equalsIgnoreCase(version);
    }

    /**
     * Reads exactly 16 bytes and decodes them with the platform default charset. trim removes
     * leading and trailing characters at or below U+0020, which includes NUL padding. Any
     * IOException, including end of input before 16 bytes, is rethrown as FormatException.
     */
    public static String readMasterHeader(DataInput input) throws FormatException {
        byte[] source = new byte[16];
        try {
            input.readFully(source);
        } catch (IOException e) {
            throw new FormatException("Error during read Master Header Version", e);
        }
        return new String(source).trim();
    }

    /**
     * Returns absolute file positions. The first comes straight from the header; each later one is
     * read with OffsetMath at packOffset plus the last accepted relative offset. Example:
     * packOffset 1000 and courseOffset 200 give 1200 first; if the value read at 1200 is 450, 1450
     * is added and the next seek goes to 1450. A course count of zero or less gives an empty list.
     * Entries of 0 or -1 are skipped, so the list can be shorter than the course count.
     */
    public List<Long> readCoursePointers(PackHeader packHeader, DataSource dataSource, ValidationRules validationRules) throws VersionException, IOException {
        List<Long> list = new ArrayList<>();
        if (packHeader.getCourseCount() > 0) {
            long packOffset = packHeader.getOffset();
            int courseOffset = packHeader.getCourseOffset();
            list.add(courseOffset + packOffset);
            OffsetMath offsetMath = new OffsetMath(packHeader);
            DataInput input = dataSource.getInput();
            // i only advances when a pointer is accepted, so after a skipped 0 or -1 entry the
            // next pass seeks the same position again.
            int i = courseOffset;
            for (int i2 = 1; i2 < packHeader.getCourseCount(); i2++) {
                dataSource.seek(packOffset + i);
                int readOffset = offsetMath.readOffset(input);
                if (!(readOffset == 0 || readOffset == -1)) {
                    // Pointers may stay equal but must not go down; a smaller one is reported to
                    // the listener before the VersionException aborts the whole read.
                    if (readOffset >= i) {
                        i = readOffset;
                        list.add(readOffset + packOffset);
                    } else {
                        validationRules.getListener().onError("Next course pointer less then prev pointer.");
                        throw new VersionException("Next course pointer less then prev pointer.");
                    }
                }
            }
        }
        return list;
    }

    /**
     * Reads from the current position of input; packOffset is only stored in the PackHeader, not
     * used to seek. The reads below follow the on-disk field order, so changing their order shifts
     * every later field.
     */
    public PackHeader readPackHeader(long packOffset, DataInput input, ValidationRules validationRules) throws FormatException {
        PackHeader packHeader = new PackHeader(this.source, packOffset);
        try {
            input.readFully(packHeaderBytes);
            ByteArrayInputStream packIs = new ByteArrayInputStream(packHeaderBytes);
            // the inherited stream is what readAscii reads from
            DataInput dataInput = this.input = new DataInputStream(packIs);
            // readAscii consumes bytes from this.input, which is the same stream as dataInput, so
            // its reads and the dataInput reads advance one shared position.
            packHeader.setFormatVersion(readAscii(16));
            packHeader.setPackBuild(readAscii(12));
            packHeader.setTimestamp(dataInput.readLong());
            packHeader.setCourseCount(dataInput.readInt());
            packHeader.setShortDescription(readAscii(12));
            packHeader.setCourseOffset(dataInput.readInt());
            // Accepted when the course offset is positive, or when there are no courses at all. A
            // pack that has courses but an offset of zero or less is rejected.
            if (packHeader.getCourseOffset() > 0 || packHeader.getCourseCount() <= 0) {
                // readByte is signed, so stored counts above 127 come back negative.
                packHeader.setKeyIndex(dataInput.readByte());
                packHeader.setNumberOfHoles(dataInput.readByte());
                packHeader.setNumberOfTeesPerHole(dataInput.readByte());
                packHeader.setNumberOfCourseTargets(dataInput.readShort());
                packHeader.setNumberOfIntelligreenPoints(dataInput.readByte());
                packHeader.setNumberOfPins(dataInput.readByte());
                packHeader.setNumberOfGrids(dataInput.readByte());
                packHeader.setNumberOfZones(dataInput.readByte());
                packHeader.setHoleVueSize(dataInput.readShort());
                packHeader.setHoleVuePointCountSize(dataInput.readByte());
                packHeader.setTargetDescrOffsetLength(dataInput.readByte());
                packHeader.setIntelligreenPointSize(dataInput.readByte());
                packHeader.setIntelligreenProSize(dataInput.readShort());
                packHeader.setCompression(dataInput.readByte());
                packHeader.setFacilityNameLength(dataInput.readByte());
                packHeader.setFacilityNameLocalizedLength(dataInput.readByte());
                packHeader.setCourseNameLength(dataInput.readByte());
                packHeader.setCourseNameLocalizedLength(dataInput.readByte());
                packHeader.setFacilityShortNameLength(dataInput.readByte());
                packHeader.setFacilityShortNameLocalizedLength(dataInput.readByte());
                packHeader.setCourseShortNameLength(dataInput.readByte());
                packHeader.setCourseShortNameLocalizedLength(dataInput.readByte());
                packHeader.setCourseAddressLength(dataInput.readByte());
                packHeader.setCourseAddressLocalizedLength(dataInput.readByte());
                packHeader.setCourseCityLength(dataInput.readByte());
                packHeader.setCourseCityLocalizedLength(dataInput.readByte());
                packHeader.setCourseStateLength(dataInput.readByte());
                packHeader.setCourseStateLocalizedLength(dataInput.readByte());
                packHeader.setCourseCountryLength(dataInput.readByte());
                packHeader.setCourseCountryLocalizedLength(dataInput.readByte());
                // Description lengths are stored in 16-byte units: a stored 3 becomes 48.
                packHeader.setCourseDescrLength(dataInput.readByte() * 16);
                packHeader.setCourseDescrLocalizedLength(dataInput.readByte() * 16);
                packHeader.setCoursePostCodeLength(dataInput.readByte());
                packHeader.setCourseWebSiteLength(dataInput.readByte());
                packHeader.setCoursePhoneNumberLength(dataInput.readByte());
                // Image length is stored in 16384-byte units: a stored 2 becomes 32768.
                packHeader.setCourseImageLength(dataInput.readByte() * 16384);
                packHeader.setMinimumLatitude(dataInput.readInt());
                packHeader.setMaximumLatitude(dataInput.readInt());
                packHeader.setMinimumLongitude(dataInput.readInt());
                packHeader.setMaximumLongitude(dataInput.readInt());
                // Runs only after every field above has been set.
                packHeader.initTags();
                return packHeader;
            }
            validationRules.getListener().onError("Incorrect Course offset: " + packHeader.getCourseOffset());
            throw new VersionException("Incorrect Course offset: " + packHeader.getCourseOffset());
        } catch (IOException e) {
            e.printStackTrace();
            throw new FormatException("Error during parse Pack Header", e);
        }
    }
}
