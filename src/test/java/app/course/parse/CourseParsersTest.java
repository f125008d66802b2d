/*
 * Writes course-map records byte by byte with DataOutputStream and reads them back through
 * GreenParser, HoleVueParser and TeeParser. The tests check record sizes, how empty records are
 * passed over, how raw offsets become coordinates and which hole-view features are kept.
 * courseHeader and pack supply the origin, the yard scales and the point layout the parsers use.
 * stream turns each written sequence into the input, and successive parse calls consume its
 * records in order.
 */
package app.course.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import geo.DeviceKeyDecryptor;
import golf.CourseHeader;
import golf.Green;
import golf.HoleVue;
import golf.HoleVueFeature;
import golf.MasterHeader;
import golf.PackHeader;
import golf.PolygonPoint;
import golf.Tee;
import golf.course.DefaultValidator;
import golf.course.ErrorListener;
import golf.course.ValidationRules;

/** The course map readers' rules: record sizes, empty records, green point sizes, feature kinds. */
@RunWith(RobolectricTestRunner.class)
public class CourseParsersTest {

    /**
     * One decryptor is shared by every parser, built with the same device type the master header
     * in pack gets.
     */
    private static final DeviceKeyDecryptor PLAIN = new DeviceKeyDecryptor("mobile", 0, 0);
    /**
     * Degrees per yard, the inverses of the yard scales set in courseHeader. They turn expected
     * yard offsets into degrees.
     */
    private static final double YARD_LAT = 1 / 121677.0, YARD_LON = 1 / 100000.0;

    /**
     * The listener drops every error, warning and info message, so only the parsed values decide
     * the tests.
     */
    private final ValidationRules rules = new DefaultValidator(new ErrorListener() {
        @Override
        public void onError(String message) {
        }

        @Override
        public void onWarning(String message) {
        }

        @Override
        public void onInfo(String message) {
        }
    });

    private static CourseHeader courseHeader() {
        CourseHeader ch = new CourseHeader(0);
        // The origin is in microdegrees: 33000000 and -117000000 are 33.0 and -117.0 degrees, the
        // base of every expected coordinate.
        ch.setLatitude(33000000);
        ch.setLongitude(-117000000);
        ch.setYardsPerLatitude(121677);
        ch.setYardsPerLongitude(100000);
        return ch;
    }

    /**
     * pointSize is the bytes per coordinate, 1 or 2. Three contour slots and one pin make a green
     * of six points: pro front, survey centre, the three slots and the pin.
     */
    private static PackHeader pack(int pointSize, int contourPoints) {
        MasterHeader master = new MasterHeader(0);
        master.setDeviceType("mobile");
        PackHeader pack = new PackHeader(master, 0);
        pack.setNumberOfHoles((byte) 1);
        pack.setIntelligreenPointSize((byte) pointSize);
        pack.setNumberOfIntelligreenPoints((byte) contourPoints);
        pack.setNumberOfPins((byte) 1);
        return pack;
    }

    private interface Bytes {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * Runs the writer into a byte buffer and returns a reader over the result. DataOutputStream
     * writes multi-byte values big-endian.
     */
    private static DataInputStream stream(Bytes bytes) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        bytes.write(out);
        return new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
    }

    /** A green 1000 microdegrees north of the course origin, 1 raw unit per yard; x east, y south. */
    private static void green(DataOutputStream out, int size, int[][] points) throws IOException {
        // The header takes 2 + 2 + 1 + 2 + 1 = 8 bytes, which is the 8 in computeDataSize. After
        // it come two values of size bytes for each point.
        out.writeShort(1000);
        out.writeShort(0);
        out.writeByte(0);
        out.writeShort(100);
        out.writeByte(0);
        for (int[] p : points) {
            for (int v : p) {
                if (size == 1) out.writeByte(v); else out.writeShort(v);
            }
        }
    }

    /**
     * c is the raw value of the green's centre, so c + 10 in y lies 10 yards south and c - 10 lies
     * 10 yards north. empty is the marker that fills the unused contour slot.
     */
    private static int[][] points(int c, int empty) {
        // pro front 10 yards south, survey centre, contour: front, an empty slot, back; a pin 3 yards east
        return new int[][]{{c, c + 10}, {c, c}, {c, c + 10}, {empty, empty}, {c, c - 10}, {c + 3, c}};
    }

    @Test
    public void greenRecordsWithOneAndTwoBytePointsAndEmptyRecords() throws Exception {
        for (final int size : new int[]{1, 2}) {
            // One-byte points use centre 127 and marker 0xFF; two-byte points use centre 256 and
            // marker 0xFFFF.
            final int c = size == 1 ? 127 : 256, empty = size == 1 ? 0xFF : 0xFFFF;
            GreenParser parser = new GreenParser(pack(size, 3), courseHeader(), PLAIN, false);
            // Eight header bytes plus six points of two values give 20 bytes for size 1 and 32 for
            // size 2.
            assertEquals(8 + 2 * size * 6, parser.computeDataSize());
            DataInputStream in = stream(new Bytes() {
                @Override
                public void write(DataOutputStream out) throws IOException {
                    green(out, size, points(c, empty));
                    out.writeShort(0xFFFF); // an empty record: no green
                    // Pads the empty record to full size: 2 marker bytes plus 8 + 12 * size - 2
                    // zero bytes, so 20 or 32 bytes in all. The third record then starts where the
                    // parser expects it.
                    out.write(new byte[8 + 12 * size - 2]);
                    green(out, size, points(c, empty));
                }
            });
            // Each call reads the next record from the stream, even though the pointer passed is 0
            // every time.
            Green first = parser.parse(0, in, rules);
            Green none = parser.parse(0, in, rules);
            Green third = parser.parse(0, in, rules);
            // Nothing is left over, so each of the three parses, the empty one included, consumed
            // exactly one record.
            assertEquals(0, in.available());
            for (Green g : new Green[]{first, third}) {
                // The centre is the origin moved 1000 microdegrees north: 33.001, -117.0.
                double lat = 33.001, lon = -117.0;
                assertEquals(lat, g.getSurveyCenter().getLatitude(), 1e-9);
                assertEquals(lat - 10 * YARD_LAT, g.getProFront().getLatitude(), 1e-9);
                // Two contour points left after the empty slot: the front and the back.
                assertEquals(lat - 10 * YARD_LAT, g.getFront().getLatitude(), 1e-9);
                // The back is 10 yards north, so its latitude sits 10 * YARD_LAT above the centre
                // and its longitude is unchanged.
                assertEquals(lat + 10 * YARD_LAT, g.getBack().getLatitude(), 1e-9);
                assertEquals(lon, g.getBack().getLongitude(), 1e-9);
                // The pin is 3 raw units east, which adds 3 * YARD_LON to the longitude.
                assertEquals(lon + 3 * YARD_LON, g.getPins().get(0).getLongitude(), 1e-9);
            }
            // An empty record still yields a Green object, but one without a centre or front.
            assertNull(none.getSurveyCenter());
            assertNull(none.getFront());
        }
    }

    @Test
    public void holeViewFeatureKinds() throws Exception {
        DataInputStream in = stream(new Bytes() {
            @Override
            public void write(DataOutputStream out) throws IOException {
                // Five shorts make a 10-byte header: latitude and longitude offsets from the
                // origin in microdegrees, then rotation, scale and the feature count, 4.
                out.writeShort(10);
                out.writeShort(-20);
                out.writeShort(9000);
                out.writeShort(200);
                out.writeShort(4);
                // tee (0x40): one 3-byte point, moved by (90, 110)
                out.write(new byte[]{0x40, 0, 1, 0x12, 10, 20});
                // tee tree (0x41): two 3-byte points, not moved
                out.write(new byte[]{0x41, 0, 2, 0x12, 5, 6, 0x21, 7, 8});
                // fairway (8): 12-bit reference (0x234, 0x156) and two steps
                out.write(new byte[]{8, 0x34, 0x56, 0x21, 0, 2, 3, -4, -1, 2});
                // an area without points: skipped, 6 bytes
                out.write(new byte[]{2, 0, 0, 0, 0, 0});
                // the next hole: not specified
                out.write(new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, 0, 0});
            }
        });
        HoleVueParser parser = new HoleVueParser(courseHeader(), PLAIN);
        HoleVue view = parser.parse(0, in, rules);
        assertTrue(view.isValid());
        // Adding 10 and -20 microdegrees to the origin gives 33.00001 and -117.00002.
        assertEquals(33.00001, view.getLatitude(), 1e-9);
        assertEquals(-117.00002, view.getLongitude(), 1e-9);
        // Rotation 9000 reads back as 90 and scale 200 as 2.
        assertEquals(90f, view.getRotation(), 0);
        assertEquals(2f, view.getScaleFactor(), 0);
        // The pointer ends after the header and the four feature records, 10 + 6 + 9 + 10 + 6 =
        // 41, which is where the next hole starts.
        assertEquals(10 + 6 + 9 + 10 + 6, view.getPointer());
        // With a tee tree present the plain tee is dropped.
        List<HoleVueFeature> features = view.getFeatures();
        // Four features are written but three are kept: the tee tree, the fairway and the
        // pointless area.
        assertEquals(3, features.size());
        assertEquals("50,60 70,80", offsets(features.get(0)));
        assertEquals(8, features.get(1).getType());
        // Each step is added to the point before it. The reference plus (3, -4) gives the first
        // point, and then (-1, 2) gives reference plus (2, -2).
        assertEquals((0x234 + 3) + "," + (0x156 - 4) + " " + (0x234 + 2) + "," + (0x156 - 2), offsets(features.get(1)));
        assertEquals("", offsets(features.get(2)));

        // The bytes at the stored pointer are the next hole's all-0xFF header, which yields a view
        // whose isValid is false rather than an exception.
        assertFalse(parser.parse(view.getPointer(), in, rules).isValid());

        // Alone, a plain tee is kept with its point moved; a tee without points takes 6 bytes.
        HoleVue tees = parser.parse(0, stream(new Bytes() {
            @Override
            public void write(DataOutputStream out) throws IOException {
                out.write(new byte[]{0, 1, 0, 1, 0, 0, 0, 100, 0, 2});
                out.write(new byte[]{0x40, 0, 0, 0, 0, 0});
                out.write(new byte[]{0x40, 0, 1, 0x12, 10, 20});
            }
        }), rules);
        // The pointer covers the 10-byte header and two 6-byte tee records, 22 bytes.
        assertEquals(10 + 6 + 6, tees.getPointer());
        // Features keep their written order: the empty tee first, then the moved one.
        assertEquals("", offsets(tees.getFeatures().get(0)));
        assertEquals("190,310", offsets(tees.getFeatures().get(1)));
    }

    /**
     * Formats a feature's point offsets as "x,y" pairs separated by spaces. A feature with no
     * points gives "".
     */
    private static String offsets(HoleVueFeature feature) {
        StringBuilder s = new StringBuilder();
        for (PolygonPoint p : feature.getFeaturePoints()) {
            s.append(s.length() == 0 ? "" : " ").append(p.getOffset().getX()).append(',').append(p.getOffset().getY());
        }
        return s.toString();
    }

    @Test
    public void teeRecordsAndEmptyTee() throws Exception {
        TeeParser parser = new TeeParser(PLAIN, 2, 0);
        DataInputStream in = stream(new Bytes() {
            @Override
            public void write(DataOutputStream out) throws IOException {
                // Lays out one 30-byte record: a flag byte, a 4-byte int, "Blue" padded with 16
                // zero bytes, 3 bytes, then 2 bytes. The first of those holds par 4 in its top
                // three bits and handicap 7 in its low five, as toString reads back.
                out.writeByte(0x80 | 0x20);
                out.writeInt(77);
                out.write("Blue".getBytes("US-ASCII"));
                out.write(new byte[16]);
                out.write(new byte[]{0, 0, (byte) 255});
                out.write(new byte[]{(byte) (4 << 5 | 7), (byte) 0xFF});
                // Thirty 0xFF bytes form a second, empty record that starts at offset 30.
                for (int i = 0; i < 30; i++) out.writeByte(0xFF);
            }
        });
        Tee blue = parser.parse(0, in, rules);
        assertTrue(blue.isMens() && blue.isDefault() && !blue.isWomens());
        assertTrue(blue.toString(), blue.toString().contains("Name='Blue', Par=[4, 0], Handicap=[7, 0]"));
        // Parsing at offset 30 reads the all-0xFF record and gives a Tee whose isSelected is true.
        assertTrue(parser.parse(30, in, rules).isSelected());
    }
}
