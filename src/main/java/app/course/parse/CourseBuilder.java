/*
 * Parses one course record out of a course pack. readCourse first reads the plain header through
 * readHeader, with string lengths taken from the pack header. It then builds one
 * DeviceKeyDecryptor and walks a single pointer from the header's absolute data offset through the
 * encrypted sections, in their fixed order. Before every record it seeks the shared DataSource to
 * that pointer, checked against the validation limit. Tee, target, green and hole-view records go
 * to their own parsers. Polygon blocks are decrypted and decoded here. Every decryption is given
 * the pointer's distance from the data start.
 */
package app.course.parse;

import golf.Course;
import golf.CourseHeader;
import golf.Green;
import golf.Hole;
import golf.HoleVue;
import golf.PackHeader;
import golf.Polygon;
import golf.Target;
import golf.Tee;
import golf.course.BaseReader;
import golf.course.FormatException;
import golf.course.ValidationRules;
import golf.io.DataSource;
import geo.DeviceKeyDecryptor;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one course record: the plain course header, then the course data that starts at the
 * header's absolute offset, each part decrypted at its position relative to that start: tees,
 * per-hole target counts and targets, greens, hole views and green polygons.
 */
public class CourseBuilder extends BaseReader {
    private final DataSource source;
    private final PackHeader header;
    private final boolean smoothCurves;
    private final List<String> descriptions;

    public CourseBuilder(DataSource source, PackHeader header, boolean smoothCurves, List<String> descriptions) {
        this.source = source;
        this.header = header;
        this.smoothCurves = smoothCurves;
        this.descriptions = descriptions;
    }

    /**
     * Stores the stream in the inherited input field before any of the inherited readAscii and
     * readUtf8 calls. Every string and the image are read with the per-field lengths the pack
     * header declares, so every course in a pack has the same header size.
     */
    private CourseHeader readHeader(long offset, DataInput in) throws IOException {
        this.input = in;
        CourseHeader ch = new CourseHeader(offset);
        ch.setLatitude(in.readInt());
        ch.setLongitude(in.readInt());
        ch.setRegionId(in.readUnsignedShort());
        ch.setSubRegionId(in.readUnsignedShort());
        ch.setZoneId(in.readUnsignedShort());
        ch.setFacilityId(in.readInt());
        ch.setCourseId(in.readInt());
        ch.setCourseVersionId(in.readInt());
        ch.setCourseLocale(readAscii(8));
        ch.setFacilityName(readAscii(header.getFacilityNameLength()));
        ch.setFacilityNameLocalized(readUtf8(header.getFacilityNameLocalizedLength()));
        ch.setCourseName(readAscii(header.getCourseNameLength()));
        ch.setCourseNameLocalized(readUtf8(header.getCourseNameLocalizedLength()));
        ch.setShortFacilityName(readAscii(header.getFacilityShortNameLength()));
        ch.setShortFacilityNameLocalized(readUtf8(header.getFacilityShortNameLocalizedLength()));
        ch.setShortCourseName(readAscii(header.getCourseShortNameLength()));
        ch.setShortCourseNameLocalized(readUtf8(header.getCourseShortNameLocalizedLength()));
        ch.setCourseAddress(readAscii(header.getCourseAddressLength()));
        ch.setCourseAddressLocalized(readUtf8(header.getCourseAddressLocalizedLength()));
        ch.setCourseCity(readAscii(header.getCourseCityLength()));
        ch.setCourseCityLocalized(readUtf8(header.getCourseCityLocalizedLength()));
        ch.setState(readAscii(header.getCourseStateLength()));
        ch.setStateLocalized(readUtf8(header.getCourseStateLocalizedLength()));
        ch.setCourseCountry(readAscii(header.getCourseCountryLength()));
        ch.setCourseCountryLocalized(readUtf8(header.getCourseCountryLocalizedLength()));
        ch.setCourseDescription(readAscii(header.getCourseDescrLength()));
        ch.setCourseDescriptionLocalized(readUtf8(header.getCourseDescrLocalizedLength()));
        ch.setPostalCode(readAscii(header.getCoursePostCodeLength()));
        ch.setWebsite(readAscii(header.getCourseWebSiteLength()));
        ch.setPhone(readAscii(header.getCoursePhoneNumberLength()));
        byte[] image = new byte[(int) header.getCourseImageLength()];
        in.readFully(image);
        ch.setCourseImage(image);
        ch.setYardsPerLatitude(in.readInt());
        ch.setYardsPerLongitude(in.readInt());
        ch.setDrivingRangeHoleNumber(in.readByte());
        ch.setZoneLabelType(in.readUnsignedByte());
        ch.setKeyIndex(in.readUnsignedByte());
        ch.setRelativeOffset(in.readInt());
        ch.setFlags(in.readUnsignedByte());
        // checksum and a reserved byte
        in.skipBytes(5);
        ch.setNextCoursePointer(in.readInt());
        ch.setDualGreenCoursePointer(in.readInt());
        // The hole count comes from the pack header, not from the course record.
        ch.setHoleCount(header.getNumberOfHoles());
        return ch;
    }

    /**
     * Every section read goes through here, so a pointer at or past the limit is reported to the
     * rules' listener and stops the parse with FormatException before anything is read from the
     * source.
     */
    private void seek(long ptr, ValidationRules rules) throws FormatException, IOException {
        if (!rules.isBelowLimit(ptr)) {
            rules.getListener().onError("Course data pointer " + ptr + " is beyond the course end");
            throw new FormatException("Course data pointer " + ptr + " is beyond the course end");
        }
        source.seek(ptr);
    }

    /**
     * Reads size bytes from in and decrypts them at their position within the course data. For
     * example, a block at ptr = dataOffset + 40 is decrypted as position 40.
     */
    private byte[] readBlock(long ptr, int size, DeviceKeyDecryptor decrypter, long dataOffset, DataInput in) throws IOException {
        byte[] block = new byte[size];
        in.readFully(block);
        return decrypter.decrypt(block, size, ptr - dataOffset);
    }

    /**
     * Polygon block: a count byte (0xFF: none), then per polygon a point count, the count of
     * points its border follows, and the points as byte pairs.
     */
    private List<Polygon> readPolygons(byte[] data) throws IOException {
        List<Polygon> polygons = new ArrayList<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // A count of 0 also yields an empty list, with no further bytes read.
        int count = in.readUnsignedByte();
        if (count == 0xFF) return polygons;
        for (int i = 0; i < count; i++) {
            int pointCount = in.readUnsignedByte();
            Polygon polygon = new Polygon(pointCount, in.readUnsignedByte());
            for (int k = 0; k < pointCount; k++) {
                // Coordinates are read as signed bytes, so each lies in -128..127.
                polygon.addPoint(in.readByte(), in.readByte());
            }
            polygons.add(polygon);
        }
        return polygons;
    }

    public Course readCourse(long offset, DataInput in, ValidationRules rules) throws FormatException, IOException {
        Course course = new Course(offset);
        CourseHeader ch = readHeader(offset, in);
        course.setHeader(ch);

        // The key is picked from the device type, the pack's key index and this course's key
        // index. All sections of the course share this one decrypter.
        DeviceKeyDecryptor decrypter = new DeviceKeyDecryptor(header.getMasterHeader().getDeviceType(), header.getKeyIndex(), ch.getKeyIndex());
        long dataOffset = ch.getAbsoluteOffset();
        long ptr = dataOffset;
        int holeCount = header.getNumberOfHoles();

        // Tees
        TeeParser teeParser = new TeeParser(decrypter, holeCount, dataOffset);
        List<Tee> tees = new ArrayList<>();
        for (int i = 0; i < header.getNumberOfTeesPerHole(); i++) {
            seek(ptr, rules);
            tees.add(teeParser.parse(ptr, in, rules));
            // Each tee record is stepped over as holeCount + 28 bytes. With 18 holes, the tees
            // start 46 bytes apart.
            ptr += holeCount + 28;
        }
        course.setZones(tees);

        // Targets: one count byte per hole, then the target records in hole order
        seek(ptr, rules);
        // The count block is decrypted like the records. It holds one unsigned count per hole,
        // read below with & 0xFF so that values above 127 stay positive.
        byte[] targetCounts = readBlock(ptr, holeCount, decrypter, dataOffset, in);
        ptr += holeCount;
        TargetParser targetParser = new TargetParser(header, ch, decrypter);
        // Every target record has a fixed size: 5 bytes plus the description-offset field. With a
        // 2-byte field and 100 course targets, targetsEnd = ptr + 700.
        int targetSize = header.getTargetDescrOffsetLength() + 5;
        long targetsEnd = ptr + (long) header.getNumberOfCourseTargets() * targetSize;
        List<Hole> holes = new ArrayList<>();
        for (int h = 0; h < holeCount; h++) {
            List<Target> targets = new ArrayList<>();
            // The walk also stops at targetsEnd, so counts that add up to more than the pack's
            // target total cannot read past the target section. Holes reached after that point get
            // empty target lists.
            for (int k = 0; k < (targetCounts[h] & 0xFF) && ptr < targetsEnd; k++) {
                seek(ptr, rules);
                Target target = targetParser.parse(ptr, in, rules);
                int index = target.getDescriptionOffset();
                // A description is attached only when the pack has description offsets and the
                // offset indexes into the supplied list. Otherwise the target keeps none.
                if (header.getTargetDescrOffsetLength() != 0 && index >= 0 && index < descriptions.size()) {
                    target.setDescription(descriptions.get(index));
                }
                targets.add(target);
                ptr += targetSize;
            }
            Hole hole = new Hole();
            hole.setTargets(targets);
            holes.add(hole);
        }
        // The pointer jumps to the section end computed from the pack total, not to where the
        // per-hole walk stopped.
        ptr = targetsEnd;

        // Greens
        List<Green> greens = new ArrayList<>();
        // Green records exist only when the pack has points. Without them, greens stays empty and
        // no hole gets a point visitor.
        if (header.hasPoints()) {
            GreenParser greenParser = new GreenParser(header, ch, decrypter, smoothCurves);
            for (int h = 0; h < holeCount; h++) {
                seek(ptr, rules);
                Green green = greenParser.parse(ptr, in, rules);
                holes.get(h).setPointVisitor(green);
                greens.add(green);
                // The step comes from the parser's computed record size, not from a size stored in
                // the header.
                ptr += greenParser.computeDataSize();
            }
        }

        // Hole views, one slot of getHoleVueSize() bytes per hole
        if (header.getHoleVueSize() > 0) {
            HoleVueParser holeVueParser = new HoleVueParser(ch, decrypter);
            for (int h = 0; h < holeCount; h++) {
                seek(ptr, rules);
                HoleVue holeVue = holeVueParser.parse(ptr, in, rules);
                holes.get(h).setHoleVue(holeVue);
                ptr += header.getHoleVueSize();
            }
        }

        // Green polygons, one block of getIntelligreenProSize() bytes per hole
        if (header.getIntelligreenProSize() > 0) {
            for (int h = 0; h < holeCount; h++) {
                seek(ptr, rules);
                byte[] block = readBlock(ptr, header.getIntelligreenProSize(), decrypter, dataOffset, in);
                // The green of the same hole is passed along when greens were read. Since greens
                // is then filled for every hole, greens.get(h) is in range; otherwise null is
                // passed.
                holes.get(h).setPolygons(readPolygons(block), greens.isEmpty() ? null : greens.get(h), ch);
                ptr += header.getIntelligreenProSize();
            }
        }

        course.setHoles(holes);
        return course;
    }
}
