/*
 * Decodes one encrypted green record into a Green. parse reads a block of computeDataSize bytes,
 * decrypts it by its distance from the course data offset, then reads common info and a run of
 * packed points from the decrypted copy. Each point's raw offsets are centred on centerOffset and
 * turned into latitude and longitude using the origin and scale that parse sets, so readPoint and
 * setCoordinates depend on parse having read the common info first. Knot, computeSpline and
 * solveTridiagonal can replace the contour with start points plus two control points per segment.
 * fromCoordinates maps a position back using the values of the last parsed green.
 */
package app.course.parse;

import golf.CourseHeader;
import golf.Green;
import golf.GreenPoint;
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
import java.util.ArrayList;
import java.util.List;

/**
 * Not thread safe
 */
public class GreenParser extends BaseReader {
    private final PackHeader header;
    private final CourseHeader courseInfo;
    private final DeviceKeyDecryptor decrypter;
    private final boolean smoothCurves;
    /**
     * Course data offset; every decrypt call is keyed by recordOffset minus this value.
     */
    private final long dataOffset;
    private final long dataSize;
    /**
     * Raw offsets are stored relative to this centre: 127 for one-byte points and 256 for wider
     * ones.
     */
    private final int centerOffset;
    /**
     * Point width in bytes. A value of 1 makes readPoint read unsigned byte pairs; any other value
     * makes it read unsigned short pairs.
     */
    private final byte byteWidth;
    /**
     * scale, originLatitude, scaleCode and originLongitude are set for each green by parse and
     * read by setCoordinates and fromCoordinates, so they always hold the values from the most
     * recent parse.
     */
    private double scale;
    private double originLatitude;
    private int scaleCode;
    private double originLongitude;

    GreenParser(PackHeader header, CourseHeader courseHeader, DeviceKeyDecryptor decrypter, boolean smoothCurves) {
        this.header = header;
        this.courseInfo = courseHeader;
        this.decrypter = decrypter;
        this.smoothCurves = smoothCurves;
        this.dataOffset = courseInfo.getAbsoluteOffset();
        // computeDataSize reads header, so header must be assigned before this line runs.
        this.dataSize = computeDataSize();
        this.centerOffset = header.getIntelligreenPointSize() == 1 ? 127 : 256;
        this.byteWidth = header.getIntelligreenPointSize();
    }

    /**
     * Returns three entries per segment: the source point, then the first and second control
     * points with their coordinates filled in. For 4 contour points that is 3 segments and 9
     * entries. Fewer than two source points make computeSpline throw IllegalArgumentException.
     */
    private List<GreenPoint> smoothPoints(List<GreenPoint> srcPoints) {
        List<Knot> firstControlPoints = new ArrayList<>();
        List<Knot> secondControlPoints = new ArrayList<>();
        List<GreenPoint> resultPoints = new ArrayList<>();
        int n = srcPoints.size() - 1;

        //Points
        List<Knot> knots = new ArrayList<>();
        for (GreenPoint point : srcPoints) knots.add(new Knot(point));
        computeSpline(knots, firstControlPoints, secondControlPoints);

        GreenPoint point;
        for (int i = 0; i < n; i++) {
            resultPoints.add(srcPoints.get(i));
            point = firstControlPoints.get(i).toPoint();
            // Control points are built from raw offsets only, so their x, y, latitude and
            // longitude must be computed here, as for any point that is read.
            setCoordinates(point);
            resultPoints.add(point);
            point = secondControlPoints.get(i).toPoint();
            setCoordinates(point);
            resultPoints.add(point);
        }
        return resultPoints;
    }

    /**
     * Adds one first and one second control point per segment between consecutive knots, working
     * on the integer raw offsets.
     */
    private void computeSpline(List<Knot> knots,
                               List<Knot> firstControlPoints,
                               List<Knot> secondControlPoints) {

        Knot[] rhs = knots.toArray(new Knot[0]);
        int n = rhs.length - 1;
        if (n < 1) {
            throw new IllegalArgumentException("At least two knot points required");
        }
        // With a single segment, the first control point sits one third of the way along and the
        // second is its reflection about the start. For x going from 0 to 30 this gives 10 and 20,
        // using integer division.
        if (n == 1) {
            Knot first = new Knot();
            first.x = (2 * rhs[0].x + rhs[1].x) / 3;
            first.y = (2 * rhs[0].y + rhs[1].y) / 3;
            firstControlPoints.add(first);
            Knot second = new Knot();
            second.x = 2 * first.x - rhs[0].x;
            second.y = 2 * first.y - rhs[0].y;
            secondControlPoints.add(second);
            return;
        }
        // For two or more segments, the first control points are solved separately for x and y
        // from a tridiagonal system whose right-hand side is built from the knots; the end rows
        // use different weights.
        double[] rx = new double[n];
        for (int i = 1; i < n - 1; ++i) {
            rx[i] = 4 * rhs[i].x + 2 * rhs[i + 1].x;
        }
        rx[0] = rhs[0].x + 2 * rhs[1].x;
        rx[n - 1] = (8 * rhs[n - 1].x + rhs[n].x) / 2.0;
        double[] x = solveTridiagonal(rx);

        double[] ry = new double[n];
        for (int i = 1; i < n - 1; ++i) {
            ry[i] = 4 * rhs[i].y + 2 * rhs[i + 1].y;
        }
        ry[0] = rhs[0].y + 2 * rhs[1].y;
        ry[n - 1] = (8 * rhs[n - 1].y + rhs[n].y) / 2.0;
        double[] y = solveTridiagonal(ry);

        for (int i = 0; i < n; ++i) {
            firstControlPoints.add(new Knot((int) x[i], (int) y[i]));
            if (i < n - 1) {
                // Each inner second control point mirrors the next segment's first control point
                // about their shared knot; for example, knot 50 and next first control 40 give 60.
                secondControlPoints.add(new Knot(
                        (int) (2 * rhs[i + 1].x - x[i + 1]),
                        (int) (2 * rhs[i + 1].y - y[i + 1])));
            } else {
                // The last second control point is the midpoint of the end knot and the last first
                // control point, truncated to int.
                secondControlPoints.add(new Knot(
                        (int) (rhs[n].x + x[n - 1]) / 2,
                        (int) ((rhs[n].y + y[n - 1]) / 2.0)));
            }
        }
    }

    /**
     * Solves a tridiagonal system with ones off the diagonal and a diagonal of 2 in the first row,
     * 4 in the middle rows and 3.5 in the last. A forward sweep turns btwo into the reduced
     * diagonal and atwo into reduced right-hand sides, then a backward pass substitutes upward.
     * For two rows: b1 = 3.5 - 1/2 = 3, a1 = (r1 - r0/2) / 3, then a0 = r0/2 - a1/2.
     */
    private double[] solveTridiagonal(double[] rhsfourth) {
        int n = rhsfourth.length;
        double[] atwo = new double[n];            // x
        double[] btwo = new double[n];
        btwo[0] = 2.0;
        atwo[0] = rhsfourth[0] / btwo[0];
        for (int i = 1; i < n; i++) {
            btwo[i] = (i < n - 1 ? 4.0 : 3.5);
            btwo[i] = btwo[i] - (1.0 / btwo[i - 1]);
            atwo[i] = (rhsfourth[i] - atwo[i - 1]) / btwo[i];
        }
        for (int i = 1; i < n; i++) {
            atwo[n - i - 1] = atwo[n - i - 1] - (atwo[n - i] * (1.0 / btwo[n - i - 1]));
        }
        return atwo;
    }

    /**
     * Centres the raw offsets and flips y so it grows upward, then divides by scale and the
     * course's per-degree factors. Example: one-byte points, offset (137, 117) and scaleCode 200
     * give x = 10 and y = 10, and longitude is origin plus 10 / 2.0 / getYardsPerLongitude().
     */
    private void setCoordinates(GreenPoint point) {
        int x = point.getOffsetX() - centerOffset;
        int y = centerOffset - point.getOffsetY();
        point.setLongitude(originLongitude + x / scale / courseInfo.getYardsPerLongitude());
        point.setLatitude(originLatitude + y / scale / courseInfo.getYardsPerLatitude());
        point.setX(x);
        point.setY(y);
    }

    /**
     * Reads from the input field, which parse points at the decrypted buffer. An all-ones pair
     * (0xFF 0xFF or 0xFFFF 0xFFFF) marks an empty slot and yields null.
     */
    private GreenPoint readPoint() throws IOException {
        int x, y;

        if (byteWidth == 1) {
            x = input.readUnsignedByte();
            y = input.readUnsignedByte();
            if (x == 0xFF && y == 0xFF) return null;
        } else {
            x = input.readUnsignedShort();
            y = input.readUnsignedShort();
            if (x == 0xFFFF && y == 0xFFFF) return null;
        }

        GreenPoint point = new GreenPoint(x, y);
        setCoordinates(point);
        return point;
    }

    /**
     * Inverse of setCoordinates using the origin and scaleCode left by the last parse. x and y are
     * truncated toward zero, and the offsets are re-centred on centerOffset with y flipped.
     */
    GreenPoint fromCoordinates(double latitude, double longitude) {
        double k = scaleCode / 100.0;
        int x = (int) ((longitude - originLongitude) * courseInfo.getYardsPerLongitude() * k);
        int y = (int) ((latitude - originLatitude) * courseInfo.getYardsPerLatitude() * k);
        GreenPoint result = new GreenPoint(x + centerOffset, centerOffset - y);
        result.setX(x);
        result.setY(y);
        result.setLatitude(latitude);
        result.setLongitude(longitude);
        return result;
    }

    /**
     * Each point is two values of the point size, as parse reads them. Example with one-byte
     * points, 20 contour points, 3 zones, 4 pins and 2 grids: 40 + 6 + 8 + 4 + 4 + 8 = 70 bytes.
     */
    long computeDataSize() {
        // The 8 common-info bytes match what parse reads first: two shorts, one unsigned byte, one
        // unsigned short and one byte.
        return header.getNumberOfIntelligreenPoints() * header.getIntelligreenPointSize() * 2L        //contour
                + header.getNumberOfZones() * header.getIntelligreenPointSize() * 2                   //zones
                + header.getNumberOfPins() * header.getIntelligreenPointSize() * 2                    //pins
                + header.getNumberOfGrids() * header.getIntelligreenPointSize() * 2                   //grids
                + header.getIntelligreenPointSize() * 2 * 2                                           //front + back
                + 8L;                                                                                 //common info
    }

    public Green parse(long recordOffset, DataInput input, ValidationRules rules) throws FormatException {
        Green green = new Green(recordOffset);
        this.input = input;
        try {
            // The whole block is read from the caller's stream and decrypted in one piece, keyed
            // by the record's distance from the course data offset.
            byte[] buffer = new byte[(int) dataSize];
            input.readFully(buffer);
            byte[] data = decrypter.decrypt(buffer, (int) dataSize, recordOffset - dataOffset);

            //Validate decrypted data
            boolean populated = !(data[0] == 0 && data[1] == 0 || (data[0] == -1 && data[1] == -1));
            green.setPopulated(populated);
            if (!populated) {
                rules.getListener().onWarning("Not valid green after decrypt");
                return green;
            }
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            // From here on, every read, including those in readPoint, comes from the decrypted
            // copy rather than the caller's stream.
            this.input = new DataInputStream(byteStream);

            //Read common info
            originLatitude = courseInfo.getLatitude() + LocationUtils.microToDegrees(this.input.readShort());
            originLongitude = courseInfo.getLongitude() + LocationUtils.microToDegrees(this.input.readShort());
            green.setCentroid(originLatitude, originLongitude);
            // The rotation byte is scaled by 1.406 and rounded, so 64 becomes 90.
            green.setFrontOfGreenRotation((int) Math.round(this.input.readUnsignedByte() * 1.406));
            scaleCode = this.input.readUnsignedShort();
            green.setScaleFactor(scaleCode);
            green.setDualGreenCode(this.input.readByte());
            // scaleCode 250 gives scale 2.5, the divisor that setCoordinates applies to centred
            // offsets.
            scale = scaleCode / 100.0;

            //Points
            green.setProFront(readPoint());
            green.setSurveyCenter(readPoint());
            byte pointCount = header.getNumberOfIntelligreenPoints();
            List<GreenPoint> list = new ArrayList<>();
            // Empty contour slots are dropped, so the list can be shorter than the header count.
            for (int i = 0; i < pointCount; i++) {
                GreenPoint gp = readPoint();
                if (gp != null) list.add(gp);
            }

            // When exactly two contour points survive, they are treated as front and back
            // positions and exposed as targets of type 0x01.
            if (list.size() == 2) {
                Target frontTarget = new Target(0);
                frontTarget.setTargetType((byte) 0x01);
                frontTarget.setLatitude(list.get(0).getLatitude());
                frontTarget.setLongitude(list.get(0).getLongitude());
                green.setFront(frontTarget);
                Target backTarget = new Target(0);
                backTarget.setTargetType((byte) 0x01);
                backTarget.setLatitude(list.get(1).getLatitude());
                backTarget.setLongitude(list.get(1).getLongitude());
                green.setBack(backTarget);
            }
            // With smoothing on, the list always goes to smoothPoints, which throws for fewer than
            // two points. With smoothing off, only contours of three or more points are stored.
            if (smoothCurves) {
                green.setPoints(smoothPoints(list));
            } else {
                if (list.size() > 2) green.setPoints(list);
            }

            //Zones
            list.clear();
            for (int i = 0; i < header.getNumberOfZones(); i++) {
                GreenPoint gp = readPoint();
                if (gp != null) list.add(gp);
            }
            // Zones are stored only if at least one slot held a point.
            if (!list.isEmpty()) {
                green.setZones(list);
            }

            //Pins
            list.clear();
            // Unlike contour and zones, pin and grid slots keep their null entries, so these lists
            // are always as long as the header count.
            for (int i = 0; i < header.getNumberOfPins(); i++) {
                list.add(readPoint());
            }
            green.setPins(list);

            //Grids
            list.clear();
            for (int i = 0; i < header.getNumberOfGrids(); i++) {
                list.add(readPoint());
            }
            green.setGrids(list);

        } catch (IOException e) {
            e.printStackTrace();
            throw new FormatException("Error during parse single Green", e);
        }
        return green;
    }

    /**
     * Integer copy of a point's raw offsets, used as spline input and output; toPoint returns a
     * point with only its offsets set.
     */
    private class Knot {
        int x;
        int y;

        Knot() {
        }

        private Knot(int x, int y) {
            this.x = x;
            this.y = y;
        }

        Knot(GreenPoint point) {
            x = point.getOffsetX();
            y = point.getOffsetY();
        }

        GreenPoint toPoint() {
            return new GreenPoint(x, y);
        }
    }
}
