package app.course.parse;

import golf.PackHeader;

import java.io.DataInput;
import java.io.IOException;

/**
 * Size of a course header record, which depends on the field lengths of its pack header, and the
 * place of the next-course pointer in it (8 bytes before the end).
 */
public final class OffsetMath {
    /**
     * Latitude, longitude (4 + 4), region, sub-region and zone ids (2 each), facility, course and
     * course version ids (4 each) and an 8-byte locale come before the first name field.
     */
    private static final int LEADING_SIZE = 34;
    /**
     * After the course image: yards per degree of latitude and longitude (4 + 4), driving range
     * hole, zone label type, key index (1 each), course data offset (4), flags (1), checksum (4),
     * a reserved byte, next course pointer (4) and dual green course pointer (4).
     */
    private static final int TRAILING_SIZE = 29;

    private final int nextPointerPosition;

    public OffsetMath(PackHeader header) {
        this.nextPointerPosition = computeTotalLength(header) - 8;
    }

    public static int computeTotalLength(PackHeader header) {
        return LEADING_SIZE
                + header.getFacilityNameLength() + header.getFacilityNameLocalizedLength()
                + header.getCourseNameLength() + header.getCourseNameLocalizedLength()
                + header.getFacilityShortNameLength() + header.getFacilityShortNameLocalizedLength()
                + header.getCourseShortNameLength() + header.getCourseShortNameLocalizedLength()
                + header.getCourseAddressLength() + header.getCourseAddressLocalizedLength()
                + header.getCourseCityLength() + header.getCourseCityLocalizedLength()
                + header.getCourseStateLength() + header.getCourseStateLocalizedLength()
                + header.getCourseCountryLength() + header.getCourseCountryLocalizedLength()
                + header.getCourseDescrLength() + header.getCourseDescrLocalizedLength()
                + header.getCoursePostCodeLength() + header.getCourseWebSiteLength()
                + header.getCoursePhoneNumberLength()
                + (int) header.getCourseImageLength()
                + TRAILING_SIZE;
    }

    /**
     * Reads the next-course pointer (relative to the pack) of the course record that starts at the
     * input's position.
     */
    public int readOffset(DataInput input) throws IOException {
        input.skipBytes(nextPointerPosition);
        return input.readInt();
    }
}
