/*
 * Stores the decoded fields of one course header record. It is positioned by its OffsetRecord
 * offset plus a relative offset inside that record. Setters take values as read: coordinate
 * integers pass through LocationUtils.microToDegrees once and are kept only as doubles, and the
 * raw flag integer is wrapped in a CourseFlags. Getters expose a subset, including the
 * yards-per-latitude and yards-per-longitude scales that Green divides by when it turns
 * green-local offsets into positions. toString prints every field for logging.
 */
package golf;

import android.util.Log;

import geo.HexUtils;

import geo.LocationUtils;

/**
 * Course header records.
 */
public class CourseHeader extends OffsetRecord {
    /**
     * Log tag used only by toString's NullPointerException warning.
     */
    private static final String TAG = "d";

    /**
     * Holds the value returned by LocationUtils.microToDegrees. The integer passed to setLatitude
     * is not kept, and getLatitude returns this converted value.
     */
    private double latitude;
    private double longitude;

    /**
     * Of the region, subregion, zone, facility, course and version identifiers, only
     * courseVersionId has a getter; the rest are stored and printed by toString.
     */
    private int regionId;
    private int subRegionId;
    private int zoneId;
    private int facilityId;
    private int courseId;
    private int courseVersionId;

    /**
     * Locale, address, city, state, country, description, postal code, website and phone,
     * including the localized variants, are set and printed but have no getters here.
     */
    private String courseLocale;

    private String facilityName;
    private String facilityNameLocalized;

    private String courseName;
    private String courseNameLocalized;

    private String shortFacilityName;
    private String shortFacilityNameLocalized;

    private String shortCourseName;
    private String shortCourseNameLocalized;

    private String courseAddress;
    private String courseAddressLocalized;

    private String courseCity;
    private String courseCityLocalized;

    private String courseState;
    private String courseStateLocalized;

    private String courseCountry;
    private String courseCountryLocalized;

    private String courseDescription;
    private String courseDescriptionLocalized;

    private String coursePostalCode;

    private String courseWebsite;

    private String coursePhone;

    /**
     * Stored by reference from setCourseImage; toString shows only what HexUtils.hexPreview makes
     * of it.
     */
    private byte[] courseImage;

    /**
     * Green.toGeoPoint and Green.convertOffsets divide by these two values in double arithmetic. A
     * zero here therefore makes their latitude or longitude infinite or NaN instead of throwing.
     */
    private int yardsPerLatitude;
    private int yardsPerLongitude;
    /**
     * Kept as a signed byte. toString casts it to int, so a stored bit pattern above 127 prints as
     * a negative number.
     */
    private byte drivingRangeHoleNumber;
    /**
     * Of dualGreenCoursePointer, keyIndex and nextCoursePointer, only keyIndex can be read back,
     * through getKeyIndex.
     */
    private int dualGreenCoursePointer;
    private int keyIndex;
    private int nextCoursePointer;
    private int zoneLabelType;
    /**
     * Set on its own through setHoleCount; nothing here checks it against the size of a Course's
     * hole list.
     */
    private int holeCount;

    /**
     * Null until setFlags runs, so Course.isQuickVue throws before then. toString prints it as
     * null without calling into it.
     */
    private CourseFlags flags;

    /**
     * Added to the record offset by getAbsoluteOffset.
     */
    private int relativeOffset;

    /**
     * The file pointer becomes the OffsetRecord offset that getAbsoluteOffset builds on.
     */
    public CourseHeader(long filePtr) {
        super(filePtr);
    }

    /**
     * Builds a new CourseFlags on each call, so a later call replaces the earlier bits rather than
     * merging with them.
     */
    public void setFlags(int flags) {
        this.flags = new CourseFlags(flags);
    }

    public void setRelativeOffset(int relativeOffset) {
        this.relativeOffset = relativeOffset;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public void setCourseImage(byte[] courseImage) {
        this.courseImage = courseImage;
    }

    public void setCourseLocale(String courseLocale) {
        this.courseLocale = courseLocale;
    }

    /**
     * Converts immediately, so the header never holds the raw integer.
     */
    public void setLatitude(int latitude) {
        this.latitude = LocationUtils.microToDegrees(latitude);
    }

    /**
     * Same one-time conversion as setLatitude, for longitude.
     */
    public void setLongitude(int longitude) {
        this.longitude = LocationUtils.microToDegrees(longitude);
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public void setCourseNameLocalized(String courseNameLocalized) {
        this.courseNameLocalized = courseNameLocalized;
    }

    public void setPhone(String coursePhone) {
        this.coursePhone = coursePhone;
    }

    public void setPostalCode(String coursePostalCode) {
        this.coursePostalCode = coursePostalCode;
    }

    public void setState(String courseState) {
        this.courseState = courseState;
    }

    public void setStateLocalized(String courseStateLocalized) {
        this.courseStateLocalized = courseStateLocalized;
    }

    public void setCourseVersionId(int courseVersionId) {
        this.courseVersionId = courseVersionId;
    }

    public void setWebsite(String courseWebsite) {
        this.courseWebsite = courseWebsite;
    }

    /**
     * A value passed here is returned unchanged by getDrivingRangeHoleNumber, including its sign.
     */
    public void setDrivingRangeHoleNumber(byte drivingRangeHoleNumber) {
        this.drivingRangeHoleNumber = drivingRangeHoleNumber;
    }

    public void setDualGreenCoursePointer(int dualGreenCoursePointer) {
        this.dualGreenCoursePointer = dualGreenCoursePointer;
    }

    public void setFacilityId(int facilityId) {
        this.facilityId = facilityId;
    }

    public void setFacilityName(String facilityName) {
        this.facilityName = facilityName;
    }

    public void setFacilityNameLocalized(String facilityNameLocalized) {
        this.facilityNameLocalized = facilityNameLocalized;
    }

    public void setKeyIndex(int keyIndex) {
        this.keyIndex = keyIndex;
    }

    public void setNextCoursePointer(int nextCoursePointer) {
        this.nextCoursePointer = nextCoursePointer;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public void setShortCourseName(String shortCourseName) {
        this.shortCourseName = shortCourseName;
    }

    public void setShortCourseNameLocalized(String shortCourseNameLocalized) {
        this.shortCourseNameLocalized = shortCourseNameLocalized;
    }

    public void setShortFacilityName(String shortFacilityName) {
        this.shortFacilityName = shortFacilityName;
    }

    public void setShortFacilityNameLocalized(String shortFacilityNameLocalized) {
        this.shortFacilityNameLocalized = shortFacilityNameLocalized;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public void setSubRegionId(int subRegionId) {
        this.subRegionId = subRegionId;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setYardsPerLatitude(int yardsPerLatitude) {
        this.yardsPerLatitude = yardsPerLatitude;
    }

    public String getCourseName() {
        return this.courseName;
    }

    public void setYardsPerLongitude(int yardsPerLongitude) {
        this.yardsPerLongitude = yardsPerLongitude;
    }

    public String getCourseNameLocalized() {
        return this.courseNameLocalized;
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }

    /**
     * Returns the absolute offset of this header: the record offset plus
     * the relative offset.
     *
     * @return This record's absolute offset
     */
    public long getAbsoluteOffset() {
        // The int is widened to long before adding. For example, offset 1000 and relative offset
        // 24 give 1024.
        return this.offset + this.relativeOffset;
    }

    public void setZoneLabelType(int zoneLabelType) {
        this.zoneLabelType = zoneLabelType;
    }

    public int getCourseVersionId() {
        return this.courseVersionId;
    }

    public int getHoleCount() {
        return this.holeCount;
    }

    /**
     * Only stored; setHoles on a Course does not update it.
     */
    public void setHoleCount(int holeCount) {
        this.holeCount = holeCount;
    }

    public byte getDrivingRangeHoleNumber() {
        return this.drivingRangeHoleNumber;
    }

    public String getFacilityName() {
        return this.facilityName;
    }

    public String getFacilityNameLocalized() {
        return this.facilityNameLocalized;
    }

    public CourseFlags getFlags() {
        return this.flags;
    }

    public int getKeyIndex() {
        return this.keyIndex;
    }

    public String getShortCourseName() {
        return this.shortCourseName;
    }

    public String getShortCourseNameLocalized() {
        return this.shortCourseNameLocalized;
    }

    public String getShortFacilityName() {
        return this.shortFacilityName;
    }

    public String getShortFacilityNameLocalized() {
        return this.shortFacilityNameLocalized;
    }

    public int getYardsPerLatitude() {
        return this.yardsPerLatitude;
    }

    public int getYardsPerLongitude() {
        return this.yardsPerLongitude;
    }

    public void setCourseAddress(String courseAddress) {
        this.courseAddress = courseAddress;
    }

    public void setCourseAddressLocalized(String courseAddressLocalized) {
        this.courseAddressLocalized = courseAddressLocalized;
    }

    public void setCourseCity(String courseCity) {
        this.courseCity = courseCity;
    }

    public void setCourseCityLocalized(String courseCityLocalized) {
        this.courseCityLocalized = courseCityLocalized;
    }

    public void setCourseCountry(String courseCountry) {
        this.courseCountry = courseCountry;
    }

    public void setCourseCountryLocalized(String courseCountryLocalized) {
        this.courseCountryLocalized = courseCountryLocalized;
    }

    public void setCourseDescription(String courseDescription) {
        this.courseDescription = courseDescription;
    }

    public void setCourseDescriptionLocalized(String courseDescriptionLocalized) {
        this.courseDescriptionLocalized = courseDescriptionLocalized;
    }

    /**
     * Joins every field with CRLF line breaks. Plain string concatenation prints null fields as
     * null, so the catch only matters for a NullPointerException raised inside the
     * HexUtils.hexPreview call.
     */
    @Override
    public String toString() {
        try {
            return "CourseHeader"
                    + "\r\n{"
                    + "\r\nCourseLocationLatitude=" + latitude + ","
                    + "\r\nCourseLocationLongitude=" + longitude + ","
                    + "\r\nRegionID=" + regionId + ","
                    + "\r\nSubRegionID=" + subRegionId + ","
                    + "\r\nZoneID=" + zoneId + ","
                    + "\r\nFacilityID=" + facilityId + ","
                    + "\r\nCourseID=" + courseId + ","
                    + "\r\nCourseVersionID=" + courseVersionId + ","
                    + "\r\nCourseLocale='" + courseLocale + '\'' + ","
                    + "\r\nFacilityName='" + facilityName + '\'' + ","
                    + "\r\nFacilityNameLocalized='" + facilityNameLocalized + '\'' + ","
                    + "\r\nCourseName='" + courseName + '\'' + ","
                    + "\r\nCourseNameLocalized='" + courseNameLocalized + '\'' + ","
                    + "\r\nShortFacilityName='" + shortFacilityName + '\'' + ","
                    + "\r\nShortFacilityNameLocalized='" + shortFacilityNameLocalized + '\'' + ","
                    + "\r\nShortCourseName='" + shortCourseName + '\'' + ","
                    + "\r\nShortCourseNameLocalized='" + shortCourseNameLocalized + '\'' + ","
                    + "\r\nCourseAddress='" + courseAddress + '\'' + ","
                    + "\r\nCourseAddressLocalized='" + courseAddressLocalized + '\'' + ","
                    + "\r\nCourseCity='" + courseCity + '\'' + ","
                    + "\r\nCourseCityLocalized='" + courseCityLocalized + '\'' + ","
                    + "\r\nCourseState='" + courseState + '\'' + ","
                    + "\r\nCourseStateLocalized='" + courseStateLocalized + '\'' + ","
                    + "\r\nCourseCountry='" + courseCountry + '\'' + ","
                    + "\r\nCourseCountryLocalized='" + courseCountryLocalized + '\'' + ","
                    + "\r\nCourseDescription='" + courseDescription + '\'' + ","
                    + "\r\nCourseDescriptionLocalized='" + courseDescriptionLocalized + '\'' + ","
                    + "\r\nCoursePostalCode='" + coursePostalCode + '\'' + ","
                    + "\r\nCourseWebsite='" + courseWebsite + '\'' + ","
                    + "\r\nCoursePhone='" + coursePhone + '\'' + ","
                    + "\r\nCourseImage=" + HexUtils.hexPreview(courseImage) + ","
                    + "\r\nYardsPerLatitude=" + yardsPerLatitude + ","
                    + "\r\nYardsPerLongitude=" + yardsPerLongitude + ","
                    + "\r\nDrivingRangeHoleNumber=" + ((int) drivingRangeHoleNumber) + ","
                    + "\r\nDualGreenCoursePointer=" + dualGreenCoursePointer + ","
                    + "\r\nKeyIndex=" + keyIndex + ","
                    + "\r\nNextCoursePointer=" + nextCoursePointer + ","
                    + "\r\nZoneLabelType=" + zoneLabelType + ","
                    + "\r\nFlags=" + flags
                    + "\r\n}";
        } catch (NullPointerException e) {
            // Logs the exception with its stack trace and returns a placeholder, so logging a
            // partly filled header does not throw.
            Log.w(TAG, "Cannot tostring a course header because of NPE", e);
            return "<NPE>";
        }
    }
}
