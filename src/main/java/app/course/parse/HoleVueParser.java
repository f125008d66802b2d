/*
 * Decodes a hole view record: a 10-byte encrypted header holding position, rotation, scale and a
 * feature count, followed by that many variable-length features. Every block is decrypted
 * separately, keyed by its distance from the course data offset, so parse keeps a running pointer
 * of bytes consumed since recordOffset and passes recordOffset plus pointer to each read.
 * parseHole reads a 6-byte feature header, then calls parseVuePoint or parseHolePoint for each
 * further point, all from the caller's stream. parse stores rules before any feature is read
 * because parseHole uses it.
 */
package app.course.parse;

import golf.CourseHeader;
import golf.HoleVue;
import golf.HoleVueFeature;
import golf.Offset;
import golf.PointAttributes;
import golf.PolygonPoint;
import golf.TreePoint;
import golf.course.BaseReader;
import golf.course.FormatException;
import golf.course.ValidationRules;
import geo.DeviceKeyDecryptor;
import geo.LocationUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HoleVueParser extends BaseReader {
    private final CourseHeader courseInfo;
    private final DeviceKeyDecryptor decrypter;
    private final long dataOffset;
    private ValidationRules rules;

    HoleVueParser(CourseHeader courseHeader, DeviceKeyDecryptor decrypter) {
        this.courseInfo = courseHeader;
        this.decrypter = decrypter;
        this.dataOffset = courseInfo.getAbsoluteOffset();
    }

    // Not specified: first 8 bytes are 0xFF and the rest are 0
    private static boolean isSpecified(byte[] data) {
        int i = 0;
        for (byte b : data) {
            // The first 8 bytes are compared with 0xFF (-1 as a signed byte) and the later bytes
            // with 0; the first mismatch returns true.
            if (i < 8 ? b != -1 : b != 0) return true;
            i++;
        }
        return false;
    }

    /**
     * Returns the feature with its pointer set to the bytes it consumed: 6 for the header, plus 3
     * per extra tee/tree point or 2 per ordinal point. For example, an ordinal feature of 3 points
     * uses 6 + 6 = 12 bytes.
     */
    private HoleVueFeature parseHole(long recordOffset) throws IOException {
        HoleVueFeature feature = new HoleVueFeature();

        byte[] buffer = new byte[6];
        input.readFully(buffer);
        byte[] data = decrypter.decrypt(buffer, 6, recordOffset - dataOffset);

        feature.setType(data[0]);
        List<PolygonPoint> pointList = new ArrayList<>();
        long pointer = 6;
        // Types 0x40 and 0x41 hold a count in bytes 1-2, and their first point is packed into
        // bytes 3-5 of the header, so only count - 1 further 3-byte points follow.
        if (data[0] == 0x40 || data[0] == 0x41) {
            //Tee-Tree
            short pointCount = ByteBuffer.wrap(data, 1, 2).getShort();
            // A count rejected by isValidPackId is reported as a warning and no points are read,
            // so the pointer stays at 6.
            if (!rules.isValidPackId(pointCount)) {
                rules.getListener().onWarning("HoleVue Feature has 0 points. Skipped.");
            } else {
                TreePoint floatPoint = new TreePoint();
                floatPoint.setAttributes(new PointAttributes(data[3]));
                // Tree offsets are stored in units of ten; for any type other than 0x41 the offset
                // is also advanced.
                floatPoint.setOffset(new Offset((data[4] & 0xFF) * 10, (data[5] & 0xFF) * 10));
                if (feature.getType() != 0x41) floatPoint.getOffset().advance();
                pointList.add(floatPoint);

                for (int i = 0; i < pointCount - 1; i++) {
                    pointList.add(parseVuePoint(feature.getType(), recordOffset + pointer));
                    pointer += 3;
                }
            }
        } else {
            //Ordinal Feature
            int x = (data[3] & 0xF0) << 4 | data[1] & 0xFF;
            int y = (data[3] & 0x0F) << 8 | data[2] & 0xFF;
            Offset ref = new Offset(x, y);
            feature.setReference(ref);

            short pointCount = ByteBuffer.wrap(data, 4, 2).getShort();
            if (!rules.isValidPackId(pointCount)) {
                rules.getListener().onWarning("HoleVue Feature has 0 points. Skipped.");
            } else {
                // Each point is a delta from the previous one, starting at the reference, so the
                // chain must be read in order.
                for (int i = 0; i < pointCount; i++) {
                    PolygonPoint point = parseHolePoint(recordOffset + pointer, ref);
                    ref = point.getOffset();
                    pointList.add(point);
                    pointer += 2;
                }
            }
        }
        feature.setFeaturePoints(pointList);
        feature.setPointer(pointer);
        feature.setEnabled(true);
        return feature;
    }

    private PolygonPoint parseHolePoint(long recordOffset, Offset ref) throws IOException {
        PolygonPoint point = new PolygonPoint();

        byte[] buffer = new byte[2];
        input.readFully(buffer);
        byte[] data = decrypter.decrypt(buffer, 2, recordOffset - dataOffset);

        // The two bytes are passed as Java bytes without masking, unlike the tree points, and then
        // added to ref.
        Offset offset = new Offset(data[0], data[1]);
        offset.add(ref);
        point.setOffset(offset);

        return point;
    }

    private TreePoint parseVuePoint(int type, long recordOffset) throws IOException {
        TreePoint point = new TreePoint();
        byte[] buffer = new byte[3];
        input.readFully(buffer);
        byte[] data = decrypter.decrypt(buffer, 3, recordOffset - dataOffset);

        point.setAttributes(new PointAttributes(data[0]));
        // Same layout as bytes 3-5 of a tee/tree header: an attributes byte, then x and y in units
        // of ten.
        point.setOffset(new Offset((data[1] & 0xFF) * 10, (data[2] & 0xFF) * 10));
        if (type != (byte) 0x41) point.getOffset().advance();
        return point;
    }

    /**
     * Reads and decrypts the header, rejects a not-specified block, decodes and validates the
     * fields, then reads the features from the caller's stream.
     */
    public HoleVue parse(long recordOffset, DataInput input, ValidationRules rules) throws FormatException {
        this.rules = rules;
        HoleVue holeVue = new HoleVue(recordOffset);
        long pointer = 10;
        holeVue.setPointer(pointer);
        byte[] buf = new byte[10];
        try {
            input.readFully(buf);
            buf = decrypter.decrypt(buf, 10, recordOffset - dataOffset);

            // A not-specified header marks the result invalid and stops before any field is
            // decoded.
            if (!isSpecified(buf)) {
                rules.getListener().onWarning("Hole Vue pointer: " + recordOffset + " HoleVue section is marked as NOT SPECIFIED: " + Arrays.toString(buf));
                holeVue.setValid(false);
                return holeVue;
            }

            ByteArrayInputStream byteStream = new ByteArrayInputStream(buf);
            // Header fields are read from the decrypted copy; this.input is switched back to the
            // caller's stream before features are parsed.
            this.input = new DataInputStream(byteStream);
            short latitude = this.input.readShort();
            short longitude = this.input.readShort();
            holeVue.setLatitude(courseInfo.getLatitude() + LocationUtils.microToDegrees(latitude));
            holeVue.setLongitude(courseInfo.getLongitude() + LocationUtils.microToDegrees(longitude));
            // Rotation and scale factor are stored in hundredths, so 9000 reads as 90.0.
            holeVue.setRotation(this.input.readUnsignedShort() / 100f);
            holeVue.setScaleFactor(this.input.readUnsignedShort() / 100f);
            holeVue.setNumberOfFeatures(this.input.readUnsignedShort());
            byteStream.close();

            // If the rotation, scale factor or feature count fails its check, an error is reported
            // and the hole is returned without features and without setValid(true).
            if (!rules.isValidAngle(holeVue.getRotation())) {
                rules.getListener().onError("Rotation is incorrect: " + holeVue.getRotation());
                return holeVue;
            }
            if (!rules.isValidPercent(holeVue.getScaleFactor())) {
                rules.getListener().onError("ScaleFactor is incorrect: " + holeVue.getScaleFactor());
                return holeVue;
            }
            if (!rules.isValidCourseId(holeVue.getNumberOfFeatures())) {
                rules.getListener().onError("NumberOfFeatures is incorrect: " + holeVue.getNumberOfFeatures());
                return holeVue;
            }

            //Now parse features
            int featureCount = holeVue.getNumberOfFeatures();
            this.input = input;
            List<HoleVueFeature> features = new ArrayList<>();

            long holeOffset = recordOffset + pointer;
            boolean containsTees = false;
            boolean containsTeeTrees = false;
            int i = 0;
            while (i < featureCount) {
                HoleVueFeature feature = parseHole(holeOffset);
                //Something wrong
                if (!feature.isEnabled()) return holeVue;
                if (feature.getType() == 0x40) containsTees = true;
                if (feature.getType() == 0x41) containsTeeTrees = true;
                // pointer counts bytes from recordOffset: 10 for the header plus each feature's
                // size. A 15-byte tee feature right after the header puts the next feature at
                // recordOffset + 25.
                pointer = pointer + feature.getPointer();
                features.add(feature);
                i++;
                holeOffset = recordOffset + pointer;
            }

            // When both 0x40 and 0x41 features occur, the 0x40 ones are dropped. The loop runs
            // backward so that removals do not shift indexes it has yet to visit.
            if (containsTees && containsTeeTrees) {
                for (int k = features.size() - 1; k >= 0; k--) {
                    if (features.get(k).getType() == 0x40) {
                        features.remove(features.get(k));
                    }
                }
            }
            holeVue.setPointer(pointer);
            holeVue.setFeatures(features);
            holeVue.setValid(true);
        } catch (IOException e) {
            e.printStackTrace();
            throw new FormatException("Error during parse HoleVue", e);
        }
        return holeVue;
    }
}
