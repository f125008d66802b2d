/*
 * Holds one pack's header values as read from the file: counts of holes, tees, targets, points,
 * pins, grids and zones, record sizes, the lengths of the course text fields, the bounding
 * latitudes and longitudes, and pack identity values. Besides plain accessors, it derives the
 * sizes of whole sections from those counts, so the relevant setters must have run before
 * getTargetDescriptionsSize, getTotalTeeSize or getIntelligreenDataSize is called. Each instance
 * keeps a final link to the MasterHeader it belongs to, given at construction.
 */
package golf;

import java.util.Date;

public class PackHeader extends OffsetRecord {
    /**
     * Set once in the constructor and never replaced; PackHeader keeps its own version, build and
     * timestamp below rather than reading them from here.
     */
    private final MasterHeader masterHeader;
    /**
     * Null until initTags runs.
     */
    private HeaderLayout tags;
    /**
     * A long, unlike the other lengths, which are int or byte.
     */
    private long courseImageLength;
    private int courseCount;
    private int courseDescrLength;
    private int courseDescrLocalizedLength;
    private int courseOffset;
    /**
     * The four bounds hold decimal values already divided by 1,000,000 in their setters; the raw
     * integers are not kept.
     */
    private double maximumLatitude;
    private double maximumLongitude;
    private double minimumLatitude;
    private double minimumLongitude;
    /**
     * A short, so at most 32767 targets; zero or a negative value makes getTargetDescriptionsSize
     * return 0.
     */
    private short numberOfCourseTargets;
    /**
     * A raw byte that is set and printed, with no getter.
     */
    private byte compression;
    /**
     * All byte-sized lengths and counts are signed, so a raw value of 200 comes back as -56 from
     * its getter and counts as below zero in the size arithmetic.
     */
    private byte coursePhoneNumberLength;
    private byte coursePostCodeLength;
    private byte courseWebSiteLength;
    private byte courseAddressLength;
    private byte courseAddressLocalizedLength;
    private byte courseCityLength;
    private byte courseCityLocalizedLength;
    private byte courseCountryLength;
    private byte courseCountryLocalizedLength;
    private byte courseNameLength;
    private byte courseNameLocalizedLength;
    private byte courseShortNameLength;
    private byte courseShortNameLocalizedLength;
    private byte courseStateLength;
    private byte courseStateLocalizedLength;
    private byte facilityNameLength;
    private byte facilityNameLocalizedLength;
    private byte facilityShortNameLength;
    private byte facilityShortNameLocalizedLength;
    private byte holeVuePointCountSize;
    /**
     * The multiplier for every term in getIntelligreenDataSize; together with
     * numberOfIntelligreenPoints it also decides hasPoints.
     */
    private byte intelligreenPointSize;
    /**
     * Stored, printed and returned; nothing in this class interprets it.
     */
    private byte keyIndex;
    /**
     * numberOfGrids, numberOfPins and numberOfZones each add pointSize × 2 per hole in
     * getIntelligreenDataSize, but only when there are at least two points.
     */
    private byte numberOfGrids;
    /**
     * Drives all three size methods: it is added once to the target-description size, added to
     * each tee's width, and multiplied into the point-data total.
     */
    private byte numberOfHoles;
    private byte numberOfIntelligreenPoints;
    private byte numberOfPins;
    /**
     * Multiplies the per-tee width in getTotalTeeSize, so zero makes that size 0.
     */
    private byte numberOfTeesPerHole;
    private byte numberOfZones;
    /**
     * Added to a fixed 5 for each target in getTargetDescriptionsSize.
     */
    private byte targetDescrOffsetLength;
    /**
     * Shorts, read back through getHoleVueSize and getIntelligreenProSize; neither enters the size
     * methods here.
     */
    private short holeVueSize;
    private short intelligreenProSize;

    /**
     * Pack-level copies of values that MasterHeader also holds. toString prints them, and only
     * timestamp has a getter.
     */
    private String formatVersion;
    private String packBuild;
    private String shortDescription;
    private long timestamp;

    /**
     * The offset goes to the OffsetRecord constructor and is returned by getOffset. Every count,
     * length and bound stays zero until its setter runs, so all three size methods return 0 on a
     * fresh header.
     */
    public PackHeader(MasterHeader masterHeader, long offset) {
        super(offset);
        this.masterHeader = masterHeader;
    }

    /**
     * Returns the same MasterHeader object passed to the constructor, not a copy.
     */
    public MasterHeader getMasterHeader() {
        return this.masterHeader;
    }

    public short getHoleVueSize() {
        return this.holeVueSize;
    }

    public void setNumberOfGrids(byte newsize) {
        this.numberOfGrids = newsize;
    }

    public byte getIntelligreenPointSize() {
        return this.intelligreenPointSize;
    }

    public void setNumberOfHoles(byte newHoles) {
        this.numberOfHoles = newHoles;
    }

    public short getIntelligreenProSize() {
        return this.intelligreenProSize;
    }

    public void setNumberOfIntelligreenPoints(byte newSize) {
        this.numberOfIntelligreenPoints = newSize;
    }

    public void setNumberOfPins(byte numberOfPins) {
        this.numberOfPins = numberOfPins;
    }

    public short getNumberOfCourseTargets() {
        return this.numberOfCourseTargets;
    }

    public void setNumberOfTeesPerHole(byte numberOfTeesPerHole) {
        this.numberOfTeesPerHole = numberOfTeesPerHole;
    }

    public byte getNumberOfGrids() {
        return this.numberOfGrids;
    }

    public void setNumberOfZones(byte numberOfZones) {
        this.numberOfZones = numberOfZones;
    }

    public byte getNumberOfHoles() {
        return this.numberOfHoles;
    }

    public void setPackBuild(String packBuild2) {
        this.packBuild = packBuild2;
    }

    public byte getNumberOfIntelligreenPoints() {
        return this.numberOfIntelligreenPoints;
    }

    public void setShortDescription(String shortDescription2) {
        this.shortDescription = shortDescription2;
    }

    public byte getNumberOfPins() {
        return this.numberOfPins;
    }

    public void setTargetDescrOffsetLength(byte targetDescrOffsetLength2) {
        this.targetDescrOffsetLength = targetDescrOffsetLength2;
    }

    public byte getNumberOfTeesPerHole() {
        return this.numberOfTeesPerHole;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public byte getNumberOfZones() {
        return this.numberOfZones;
    }

    /**
     * Builds a HeaderLayout from this header and stores it in tags; a second call replaces the
     * previous one.
     */
    public void initTags() {
        this.tags = new HeaderLayout(this);
    }

    /**
     * Each target takes targetDescrOffsetLength plus 5, and one extra unit is added per hole, so
     * an offset length of 2 with 10 targets and 18 holes gives 7 × 10 + 18 = 88. The arithmetic
     * runs in int and is widened afterwards. No targets, or a negative count, gives 0 without
     * adding the per-hole part.
     */
    public long getTargetDescriptionsSize() {
        if (this.numberOfCourseTargets < 1) {
            return 0;
        }
        return (long) ((this.targetDescrOffsetLength + 5) * this.numberOfCourseTargets + this.numberOfHoles);
    }

    public byte getTargetDescrOffsetLength() {
        return this.targetDescrOffsetLength;
    }

    /**
     * Each tee entry takes numberOfHoles plus 28, so 18 holes and 4 tees per hole give 46 × 4 =
     * 184, and zero tees give 0.
     */
    public long getTotalTeeSize() {
        return (long) ((this.numberOfHoles + 28) * this.numberOfTeesPerHole);
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Both values must be strictly positive; because they are signed bytes, a raw size or count of
     * 128 or more reads negative and makes this false.
     */
    public boolean hasPoints() {
        return this.intelligreenPointSize > 0 && this.numberOfIntelligreenPoints > 0;
    }

    public void setCompression(byte compression) {
        this.compression = compression;
    }

    public void setCourseAddressLength(byte courseAddressLength) {
        this.courseAddressLength = courseAddressLength;
    }

    public void setCourseAddressLocalizedLength(byte courseAddressLocalizedLength) {
        this.courseAddressLocalizedLength = courseAddressLocalizedLength;
    }

    public void setCourseCityLength(byte courseCityLength) {
        this.courseCityLength = courseCityLength;
    }

    public void setCourseCityLocalizedLength(byte courseCityLocalizedLength) {
        this.courseCityLocalizedLength = courseCityLocalizedLength;
    }

    public void setCourseCount(int courseCount) {
        this.courseCount = courseCount;
    }

    public void setCourseCountryLength(byte courseCountryLength) {
        this.courseCountryLength = courseCountryLength;
    }

    public void setCourseCountryLocalizedLength(byte courseCountryLocalizedLength) {
        this.courseCountryLocalizedLength = courseCountryLocalizedLength;
    }

    public void setCourseDescrLength(int courseDescrLength) {
        this.courseDescrLength = courseDescrLength;
    }

    public void setCourseDescrLocalizedLength(int courseDescrLocalizedLength) {
        this.courseDescrLocalizedLength = courseDescrLocalizedLength;
    }

    /**
     * Reads the offset field inherited from OffsetRecord.
     */
    @Override
    public long getOffset() {
        return this.offset;
    }

    public void setCourseImageLength(long courseImageLength) {
        this.courseImageLength = courseImageLength;
    }

    public byte getCourseAddressLength() {
        return this.courseAddressLength;
    }

    public void setCourseNameLength(byte courseNameLength) {
        this.courseNameLength = courseNameLength;
    }

    public byte getCourseAddressLocalizedLength() {
        return this.courseAddressLocalizedLength;
    }

    public void setCourseNameLocalizedLength(byte courseNameLocalizedLength) {
        this.courseNameLocalizedLength = courseNameLocalizedLength;
    }

    public byte getCourseCityLength() {
        return this.courseCityLength;
    }

    public void setCourseOffset(int newCourseOffset) {
        this.courseOffset = newCourseOffset;
    }

    public byte getCourseCityLocalizedLength() {
        return this.courseCityLocalizedLength;
    }

    public void setCoursePhoneNumberLength(byte coursePhoneNumberLength) {
        this.coursePhoneNumberLength = coursePhoneNumberLength;
    }

    public int getCourseCount() {
        return this.courseCount;
    }

    public void setCoursePostCodeLength(byte coursePostCodeLength) {
        this.coursePostCodeLength = coursePostCodeLength;
    }

    public byte getCourseCountryLength() {
        return this.courseCountryLength;
    }

    public void setCourseShortNameLength(byte courseShortNameLength) {
        this.courseShortNameLength = courseShortNameLength;
    }

    public byte getCourseCountryLocalizedLength() {
        return this.courseCountryLocalizedLength;
    }

    public void setCourseShortNameLocalizedLength(byte courseShortNameLocalizedLength) {
        this.courseShortNameLocalizedLength = courseShortNameLocalizedLength;
    }

    public int getCourseDescrLength() {
        return this.courseDescrLength;
    }

    public void setCourseStateLength(byte courseStateLength) {
        this.courseStateLength = courseStateLength;
    }

    public int getCourseDescrLocalizedLength() {
        return this.courseDescrLocalizedLength;
    }

    public void setCourseStateLocalizedLength(byte courseStateLocalizedLength) {
        this.courseStateLocalizedLength = courseStateLocalizedLength;
    }

    public long getCourseImageLength() {
        return this.courseImageLength;
    }

    public void setCourseWebSiteLength(byte courseWebSiteLength) {
        this.courseWebSiteLength = courseWebSiteLength;
    }

    public byte getCourseNameLength() {
        return this.courseNameLength;
    }

    public void setFacilityNameLength(byte facilityNameLength) {
        this.facilityNameLength = facilityNameLength;
    }

    public byte getCourseNameLocalizedLength() {
        return this.courseNameLocalizedLength;
    }

    public void setFacilityNameLocalizedLength(byte facilityNameLocalizedLength) {
        this.facilityNameLocalizedLength = facilityNameLocalizedLength;
    }

    public int getCourseOffset() {
        return this.courseOffset;
    }

    public void setFacilityShortNameLength(byte facilityShortNameLength) {
        this.facilityShortNameLength = facilityShortNameLength;
    }

    public byte getCoursePhoneNumberLength() {
        return this.coursePhoneNumberLength;
    }

    public void setFacilityShortNameLocalizedLength(byte facilityShortNameLocalizedLength) {
        this.facilityShortNameLocalizedLength = facilityShortNameLocalizedLength;
    }

    public byte getCoursePostCodeLength() {
        return this.coursePostCodeLength;
    }

    public void setFormatVersion(String fVersion) {
        this.formatVersion = fVersion;
    }

    public byte getCourseShortNameLength() {
        return this.courseShortNameLength;
    }

    public void setHoleVuePointCountSize(byte holeVuePointCountSize) {
        this.holeVuePointCountSize = holeVuePointCountSize;
    }

    public byte getCourseShortNameLocalizedLength() {
        return this.courseShortNameLocalizedLength;
    }

    public void setHoleVueSize(short holeVueSize) {
        this.holeVueSize = holeVueSize;
    }

    public byte getCourseStateLength() {
        return this.courseStateLength;
    }

    public void setIntelligreenPointSize(byte intelligreenPointSize) {
        this.intelligreenPointSize = intelligreenPointSize;
    }

    public byte getCourseStateLocalizedLength() {
        return this.courseStateLocalizedLength;
    }

    public void setIntelligreenProSize(short intelligreenProSize) {
        this.intelligreenProSize = intelligreenProSize;
    }

    @Override
    public String toString() {
        // The timestamp is taken as seconds, since Date expects milliseconds.
        Date ts = new Date(this.timestamp * 1000);
        StringBuilder sb = new StringBuilder();
        sb.append("PackHeader\r\n");
        sb.append("{\r\n");
        // Lists every field except masterHeader and tags, one per CRLF-terminated line, with the
        // bounds already in decimal form.
        sb.append(" Pack Offset=").append(this.offset).append(",\r\n");
        sb.append(" FormatVersion='").append(this.formatVersion).append("',\r\n");
        sb.append(" PackBuild='").append(this.packBuild).append("',\r\n");
        sb.append(" Timestamp=").append(ts).append(",\r\n");
        sb.append(" CourseCount=").append(this.courseCount).append(",\r\n");
        sb.append(" ShortDescription='").append(this.shortDescription).append("',\r\n");
        sb.append(" CourseOffset=").append(this.courseOffset).append(",\r\n");
        sb.append(" KeyIndex=").append(this.keyIndex).append(",\r\n");
        sb.append(" NumberOfHoles=").append(this.numberOfHoles).append(",\r\n");
        sb.append(" NumberOfTeesPerHole=").append(this.numberOfTeesPerHole).append(",\r\n");
        sb.append(" NumberOfCourseTargets=").append(this.numberOfCourseTargets).append(",\r\n");
        sb.append(" NumberOfIntelligreenPoints=").append(this.numberOfIntelligreenPoints).append(",\r\n");
        sb.append(" NumberOfPins=").append(this.numberOfPins).append(",\r\n");
        sb.append(" NumberOfGrids=").append(this.numberOfGrids).append(",\r\n");
        sb.append(" NumberOfZones=").append(this.numberOfZones).append(",\r\n");
        sb.append(" HoleVueSize=").append(this.holeVueSize).append(",\r\n");
        sb.append(" HoleVuePointCountSize=").append(this.holeVuePointCountSize).append(",\r\n");
        sb.append(" TargetDescrOffsetLength=").append(this.targetDescrOffsetLength).append(",\r\n");
        sb.append(" IntelligreenPointSize=").append(this.intelligreenPointSize).append(",\r\n");
        sb.append(" IntelligreenProSize=").append(this.intelligreenProSize).append(",\r\n");
        sb.append(" Compression=").append(this.compression).append(",\r\n");
        sb.append(" FacilityNameLength=").append(this.facilityNameLength).append(",\r\n");
        sb.append(" FacilityNameLocalizedLength=").append(this.facilityNameLocalizedLength).append(",\r\n");
        sb.append(" CourseNameLength=").append(this.courseNameLength).append(",\r\n");
        sb.append(" CourseNameLocalizedLength=").append(this.courseNameLocalizedLength).append(",\r\n");
        sb.append(" FacilityShortNameLength=").append(this.facilityShortNameLength).append(",\r\n");
        sb.append(" FacilityShortNameLocalizedLength=").append(this.facilityShortNameLocalizedLength).append(",\r\n");
        sb.append(" CourseShortNameLength=").append(this.courseShortNameLength).append(",\r\n");
        sb.append(" CourseShortNameLocalizedLength=").append(this.courseShortNameLocalizedLength).append(",\r\n");
        sb.append(" CourseAddressLength=").append(this.courseAddressLength).append(",\r\n");
        sb.append(" CourseAddressLocalizedLength=").append(this.courseAddressLocalizedLength).append(",\r\n");
        sb.append(" CourseCityLength=").append(this.courseCityLength).append(",\r\n");
        sb.append(" CourseCityLocalizedLength=").append(this.courseCityLocalizedLength).append(",\r\n");
        sb.append(" CourseStateLength=").append(this.courseStateLength).append(",\r\n");
        sb.append(" CourseStateLocalizedLength=").append(this.courseStateLocalizedLength).append(",\r\n");
        sb.append(" CourseCountryLength=").append(this.courseCountryLength).append(",\r\n");
        sb.append(" CourseCountryLocalizedLength=").append(this.courseCountryLocalizedLength).append(",\r\n");
        sb.append(" CourseDescrLength=").append(this.courseDescrLength).append(",\r\n");
        sb.append(" CourseDescrLocalizedLength=").append(this.courseDescrLocalizedLength).append(",\r\n");
        sb.append(" CoursePostCodeLength=").append(this.coursePostCodeLength).append(",\r\n");
        sb.append(" CourseWebSiteLength=").append(this.courseWebSiteLength).append(",\r\n");
        sb.append(" CoursePhoneNumberLength=").append(this.coursePhoneNumberLength).append(",\r\n");
        sb.append(" CourseImageLength=").append(this.courseImageLength).append(",\r\n");
        sb.append(" MinimumLatitude=").append(this.minimumLatitude).append(",\r\n");
        sb.append(" MaximumLatitude=").append(this.maximumLatitude).append(",\r\n");
        sb.append(" MinimumLongitude=").append(this.minimumLongitude).append(",\r\n");
        sb.append(" MaximumLongitude=").append(this.maximumLongitude).append("\r\n");
        sb.append("}");
        return sb.toString();
    }

    public byte getCourseWebSiteLength() {
        return this.courseWebSiteLength;
    }

    public void setKeyIndex(byte keyIndex2) {
        this.keyIndex = keyIndex2;
    }

    public byte getKeyIndex() {
        return this.keyIndex;
    }

    public byte getFacilityNameLength() {
        return this.facilityNameLength;
    }

    /**
     * Divides the raw integer by 1,000,000, so 51500000 is stored as 51.5 and -123456 as
     * -0.123456; the other three bound setters use the same rule.
     */
    public void setMaximumLatitude(int maximumLatitude2) {
        this.maximumLatitude = ((double) maximumLatitude2) / 1000000.0d;
    }

    public byte getFacilityNameLocalizedLength() {
        return this.facilityNameLocalizedLength;
    }

    public void setMaximumLongitude(int maximumLongitude2) {
        this.maximumLongitude = ((double) maximumLongitude2) / 1000000.0d;
    }

    public byte getFacilityShortNameLength() {
        return this.facilityShortNameLength;
    }

    public void setMinimumLatitude(int minimumLatitude2) {
        this.minimumLatitude = ((double) minimumLatitude2) / 1000000.0d;
    }

    public byte getFacilityShortNameLocalizedLength() {
        return this.facilityShortNameLocalizedLength;
    }

    public void setMinimumLongitude(int minimumLongitude2) {
        this.minimumLongitude = ((double) minimumLongitude2) / 1000000.0d;
    }

    /**
     * Returns 0 unless hasPoints holds; otherwise each hole gets a per-hole count plus a fixed 10,
     * and the total is that sum times numberOfHoles.
     */
    public long getIntelligreenDataSize() {
        int holeDataPerEntity;
        if (!hasPoints()) {
            return 0;
        }
        // A single point uses only the fixed pointSize × 6 part and ignores zones, pins and grids,
        // so size 4 with 18 holes gives (24 + 10) × 18 = 612.
        if (this.numberOfIntelligreenPoints < 2) {
            holeDataPerEntity = this.intelligreenPointSize * 3 * 2;
        } else {
            // Points beyond the first two, and each zone, pin and grid, add pointSize × 2, plus
            // the fixed pointSize × 6. For size 4, 5 points, 2 zones, 1 pin and 0 grids this is 24
            // + 16 + 8 + 0 + 24 = 72, and with 18 holes the result is (72 + 10) × 18 = 1476. The
            // arithmetic stays in int until the final widening.
            holeDataPerEntity = 0 + (((((this.numberOfIntelligreenPoints - 2) * this.intelligreenPointSize) * 2) + (this.numberOfZones * this.intelligreenPointSize * 2)) + (this.numberOfPins * this.intelligreenPointSize * 2)) + ((this.numberOfGrids * this.intelligreenPointSize) * 2) + (this.intelligreenPointSize * 3 * 2);
        }
        return (long) ((holeDataPerEntity + 10) * this.numberOfHoles);
    }

    /**
     * Stored as given; a value below 1 turns the target-description size to 0.
     */
    public void setNumberOfCourseTargets(short numberOfCourseTargets2) {
        this.numberOfCourseTargets = numberOfCourseTargets2;
    }

}
