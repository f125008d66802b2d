/*
 * Stand-in for the app's server: makes the Crowe_2.0 course map file that the course-map service
 * (GetCourseDataMobile) returns, from a catalogue course's geometry (tees, pars and handicaps,
 * green front/centre/back, hazards). Layout as the app's readers read it (app.packs.MasterHeaderReader,
 * pack.PackFileParser, parser.MetadataParser, app.course.parse.*, golf.course.CourseFileReader):
 * master header, metadata, one pack with one course; plain data (key index 0); tees, targets
 * (green centre, back cut, water), greens (front and back as two contour points, the centre as
 * survey centre and pin) and hole views (the view turned so the tee is at the bottom and the green
 * at the top, with one fairway area from tee to green; an empty slot past the course's hole_views).
 * The course flag is HoleVue for a course with hole_images 1, else QuickVue. No green polygons.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class CroweFileMaker {

    private static final int YARDS_PER_DEGREE_LAT = 121677;
    private static final int MASTER_LENGTH = 78;
    private static final int METADATA_LENGTH = 27;
    private static final int PACK_HEADER_LENGTH = 123;
    private static final int DESCRIPTION_LENGTH = 16;
    private static final String[] DESCRIPTIONS = {"Green", "Back", "Water"};
    private static final int TARGET_GREEN = 0, TARGET_WATER = 4, TARGET_BACK_CUT = 61;
    /** Green points: u16 values around 256, 10 units per yard. */
    private static final int GREEN_POINT_SIZE = 2, GREEN_CENTRE = 256, GREEN_SCALE = 1000;

    private CroweFileMaker() {
    }

    static byte[] make(JSONObject course) throws JSONException {
        try {
            return build(course);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] build(JSONObject c) throws IOException, JSONException {
        JSONArray holes = c.getJSONArray("hole_list");
        JSONArray tees = c.getJSONArray("tees");
        int h = holes.length();

        // Origin: the centre of the bounding box of every point, so all offsets fit an i16.
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (int i = 0; i < h; i++) {
            JSONObject hole = holes.getJSONObject(i);
            for (JSONObject p : new JSONObject[]{hole.getJSONObject("tee"), hole.getJSONObject("green").getJSONObject("front"),
                    hole.getJSONObject("green").getJSONObject("back")}) {
                minLat = Math.min(minLat, p.getDouble("lat"));
                maxLat = Math.max(maxLat, p.getDouble("lat"));
                minLon = Math.min(minLon, p.getDouble("lon"));
                maxLon = Math.max(maxLon, p.getDouble("lon"));
            }
        }
        int originLat = micro((minLat + maxLat) / 2);
        int originLon = micro((minLon + maxLon) / 2);
        int yardsPerLon = (int) Math.round(YARDS_PER_DEGREE_LAT * Math.cos(Math.toRadians(originLat / 1e6)));

        // Course header texts, in the pack header's order (description counts 16-byte units).
        String facility = ascii(c.getString("facility"));
        String name = ascii(c.getString("course"));
        String[] texts = {facility, facility, name, name, shorten(facility), shorten(facility), shorten(name), shorten(name),
                ascii(c.getString("address1")), ascii(c.getString("address1")), ascii(c.getString("city")),
                ascii(c.getString("city")), ascii(c.getString("state")), ascii(c.getString("state")), "US", "US",
                facility + " " + name, facility + " " + name, ascii(c.getString("zip")), "", ascii(c.getString("phone")), ""};
        int[] lengths = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            boolean description = i == 16 || i == 17;
            texts[i] = texts[i].length() > (description ? 16 * 127 : 127) ? texts[i].substring(0, description ? 16 * 127 : 127) : texts[i];
            lengths[i] = description ? Math.max(1, (texts[i].length() + 15) / 16) : texts[i].length();
        }

        // Course data: tees, targets, greens.
        ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(dataBytes);
        for (int t = 0; t < tees.length(); t++) {
            JSONObject tee = tees.getJSONObject(t);
            data.writeByte(0x80 | 0x40 | (t == 0 ? 0x20 : 0));
            data.writeInt(tee.getInt("id"));
            data.write(field(ascii(tee.getString("name")), 20));
            data.write(colour(tee.getString("name")));
            for (int i = 0; i < h; i++) {
                JSONObject hole = holes.getJSONObject(i);
                data.writeByte(hole.getInt("par") << 5 | hole.getInt("handicap"));
            }
        }
        ByteArrayOutputStream targetBytes = new ByteArrayOutputStream();
        DataOutputStream targets = new DataOutputStream(targetBytes);
        int targetCount = 0;
        for (int i = 0; i < h; i++) {
            JSONObject hole = holes.getJSONObject(i);
            JSONArray hazards = hole.getJSONArray("hazards");
            data.writeByte(2 + hazards.length());
            targetCount += 2 + hazards.length();
            writeTarget(targets, TARGET_GREEN, hole.getJSONObject("green").getJSONObject("center"), originLat, originLon, 0);
            writeTarget(targets, TARGET_BACK_CUT, hole.getJSONObject("green").getJSONObject("back"), originLat, originLon, 1);
            for (int k = 0; k < hazards.length(); k++) {
                writeTarget(targets, TARGET_WATER, hazards.getJSONObject(k), originLat, originLon, 2);
            }
        }
        data.write(targetBytes.toByteArray());
        for (int i = 0; i < h; i++) {
            JSONObject green = holes.getJSONObject(i).getJSONObject("green");
            JSONObject centre = green.getJSONObject("center");
            int glat = micro(centre.getDouble("lat")), glon = micro(centre.getDouble("lon"));
            int dlat = glat - originLat;
            data.writeShort(dlat == 0 ? 1 : dlat);
            data.writeShort(glon - originLon);
            data.writeByte(0); // rotation
            data.writeShort(GREEN_SCALE);
            data.writeByte(0); // no dual green
            double originGreenLat = (originLat + (dlat == 0 ? 1 : dlat)) / 1e6, originGreenLon = (glon) / 1e6;
            JSONObject[] points = {green.getJSONObject("front"), centre, green.getJSONObject("front"), green.getJSONObject("back"), centre};
            for (JSONObject p : points) {
                double scale = GREEN_SCALE / 100.0;
                int x = GREEN_CENTRE + (int) Math.round((p.getDouble("lon") - originGreenLon) * yardsPerLon * scale);
                int y = GREEN_CENTRE - (int) Math.round((p.getDouble("lat") - originGreenLat) * YARDS_PER_DEGREE_LAT * scale);
                data.writeShort(x);
                data.writeShort(y);
            }
        }
        byte[][] views = new byte[h][];
        int viewSize = 0;
        for (int i = 0; i < h; i++) {
            // Holes past hole_views get an empty slot: "not specified" (8 bytes 0xFF, then 0).
            views[i] = i < c.optInt("hole_views", h) ? holeView(holes.getJSONObject(i), originLat, originLon, yardsPerLon)
                    : new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, 0, 0};
            viewSize = Math.max(viewSize, views[i].length);
        }
        for (byte[] view : views) {
            data.write(view);
            data.write(new byte[viewSize - view.length]);
        }
        data.flush();

        // Course header (L bytes) then its data.
        int textTotal = 0;
        for (int i = 0; i < lengths.length; i++) {
            textTotal += lengths[i] * (i == 16 || i == 17 ? 16 : i == 21 ? 16384 : 1);
        }
        int headerLength = 34 + textTotal + 29;
        ByteArrayOutputStream courseBytes = new ByteArrayOutputStream();
        DataOutputStream course = new DataOutputStream(courseBytes);
        course.writeInt(originLat);
        course.writeInt(originLon);
        course.writeShort(0);
        course.writeShort(0);
        course.writeShort(0);
        course.writeInt(c.getInt("facility_id"));
        course.writeInt(c.getInt("courseDefId"));
        course.writeInt(c.getInt("courseVersionId"));
        course.write(field("en_US", 8));
        for (int i = 0; i < texts.length; i++) {
            course.write(field(texts[i], lengths[i] * (i == 16 || i == 17 ? 16 : i == 21 ? 16384 : 1)));
        }
        course.writeInt(YARDS_PER_DEGREE_LAT);
        course.writeInt(yardsPerLon);
        course.writeByte(0); // no driving range hole
        course.writeByte(0); // zone label type
        course.writeByte(0); // course key index
        course.writeInt(headerLength); // data right after the header
        // front/centre/back, IntelliGreen, and HoleVue for a course with hole images, else QuickVue
        course.writeByte(0x01 | 0x02 | (c.getInt("hole_images") == 1 ? 0x10 : 0x40));
        course.writeInt(0); // checksum
        course.writeByte(0);
        course.writeInt(0); // no next course
        course.writeInt(0); // no dual green course
        course.write(dataBytes.toByteArray());
        course.flush();

        // Pack header.
        ByteArrayOutputStream packBytes = new ByteArrayOutputStream();
        DataOutputStream pack = new DataOutputStream(packBytes);
        pack.write(field("Crowe_2.0", 16));
        pack.write(field(String.valueOf(c.getLong("courseVersionId")), 12));
        pack.writeLong(0);
        pack.writeInt(1);
        pack.write(field(shorten(name), 12));
        pack.writeInt(PACK_HEADER_LENGTH);
        pack.writeByte(0); // key index 0: plain data
        pack.writeByte(h);
        pack.writeByte(tees.length());
        pack.writeShort(targetCount);
        pack.writeByte(2); // contour points: front and back
        pack.writeByte(1); // pins
        pack.writeByte(0); // grids
        pack.writeByte(0); // zones
        pack.writeShort(viewSize); // hole-view slot size
        pack.writeByte(0);
        pack.writeByte(2); // target descriptions by u16 index
        pack.writeByte(GREEN_POINT_SIZE);
        pack.writeShort(0); // no green polygons
        pack.writeByte(0);
        for (int length : lengths) {
            pack.writeByte(length);
        }
        pack.writeInt(micro(minLat));
        pack.writeInt(micro(maxLat));
        pack.writeInt(micro(minLon));
        pack.writeInt(micro(maxLon));
        pack.write(new byte[12]);
        pack.write(courseBytes.toByteArray());
        pack.flush();

        // Master header, metadata (target descriptions, one empty image), the pack, a final 0xFF.
        int metaPointer = MASTER_LENGTH;
        int descriptionsPointer = metaPointer + METADATA_LENGTH;
        int imagesPointer = descriptionsPointer + DESCRIPTIONS.length * DESCRIPTION_LENGTH;
        int packPointer = imagesPointer + 14;
        ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
        DataOutputStream file = new DataOutputStream(fileBytes);
        file.write(field("Crowe_2.0", 16));
        file.write(field(String.valueOf(c.getLong("courseVersionId")), 12));
        file.write(field("mobile", 20));
        file.writeLong(0);
        file.write(field(shorten(name), 12));
        file.writeShort(1);
        file.writeInt(metaPointer);
        file.writeInt(packPointer);
        file.writeInt(DESCRIPTIONS.length);
        file.writeByte(DESCRIPTION_LENGTH);
        file.writeInt(descriptionsPointer);
        file.writeShort(0);
        file.writeShort(0);
        file.writeInt(0);
        file.writeShort(1);
        file.writeInt(imagesPointer);
        file.writeInt(0);
        for (String d : DESCRIPTIONS) {
            file.write(field(d, DESCRIPTION_LENGTH));
        }
        file.writeShort(0);
        file.writeByte(0);
        file.writeByte(0);
        file.write(new byte[5]);
        file.writeByte(0); // image kind 0: none
        file.writeInt(0);
        file.write(packBytes.toByteArray());
        file.writeByte(0xFF);
        file.flush();
        return fileBytes.toByteArray();
    }

    private static void writeTarget(DataOutputStream out, int type, JSONObject p, int originLat, int originLon,
                                    int description) throws IOException, JSONException {
        out.writeByte(type);
        out.writeShort(micro(p.getDouble("lat")) - originLat);
        out.writeShort(micro(p.getDouble("lon")) - originLon);
        out.writeShort(description);
    }

    /**
     * A hole view (format 7.4): centred half way from tee to green, turned by the tee-to-green
     * bearing so the green is up, scaled so the hole fills about 1800 of the 2300 pixel height;
     * one fairway area (type 8), 60 yards wide, as a reference point and i8 steps (y down).
     */
    private static byte[] holeView(JSONObject hole, int originLat, int originLon, int yardsPerLon)
            throws IOException, JSONException {
        JSONObject tee = hole.getJSONObject("tee");
        JSONObject green = hole.getJSONObject("green").getJSONObject("center");
        double north = (green.getDouble("lat") - tee.getDouble("lat")) * YARDS_PER_DEGREE_LAT;
        double east = (green.getDouble("lon") - tee.getDouble("lon")) * yardsPerLon;
        double length = Math.hypot(north, east);
        double bearing = (Math.toDegrees(Math.atan2(east, north)) + 360) % 360;
        int scale = (int) Math.ceil(Math.max(100, length * 10 / 1800 * 100));
        // MapProjection puts (lat + 0.00028, lon - 0.00028) at the view's centre pixel.
        double midLat = (tee.getDouble("lat") + green.getDouble("lat")) / 2 - 0.00028;
        double midLon = (tee.getDouble("lon") + green.getDouble("lon")) / 2 + 0.00028;
        int half = (int) Math.round(length / 2 * 10 / (scale / 100.0)), width = (int) Math.round(300 / (scale / 100.0));
        int cx = 889, cy = 2300 - 1242;
        int[][] corners = {{cx - width, cy + half + 40}, {cx - width, cy - half - 40}, {cx + width, cy - half - 40},
                {cx + width, cy + half + 40}, {cx - width, cy + half + 40}};
        ByteArrayOutputStream steps = new ByteArrayOutputStream();
        int points = 0;
        for (int k = 1; k < corners.length; k++) {
            int dx = corners[k][0] - corners[k - 1][0], dy = corners[k][1] - corners[k - 1][1];
            int n = (Math.max(Math.abs(dx), Math.abs(dy)) + 119) / 120;
            for (int j = 1; j <= n; j++) {
                steps.write(dx * j / n - dx * (j - 1) / n);
                steps.write(dy * j / n - dy * (j - 1) / n);
                points++;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(micro(midLat) - originLat);
        out.writeShort(micro(midLon) - originLon);
        out.writeShort((int) Math.round(bearing * 100));
        out.writeShort(scale);
        out.writeShort(1);
        int x = corners[0][0], y = corners[0][1];
        out.writeByte(8);
        out.writeByte(x & 0xFF);
        out.writeByte(y & 0xFF);
        out.writeByte((x >> 8) << 4 | y >> 8);
        out.writeShort(points);
        out.write(steps.toByteArray());
        out.flush();
        return bytes.toByteArray();
    }

    private static int micro(double degrees) {
        return (int) Math.round(degrees * 1e6);
    }

    private static String ascii(String s) {
        return s.replaceAll("[^\\x20-\\x7e]", "?");
    }

    private static String shorten(String s) {
        return s.length() > 12 ? s.substring(0, 12) : s;
    }

    /** Fixed-width ASCII, NUL padded. */
    private static byte[] field(String s, int width) {
        byte[] out = new byte[width];
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, out, 0, Math.min(width, b.length));
        return out;
    }

    private static byte[] colour(String teeName) {
        switch (teeName.toLowerCase()) {
            case "black": return new byte[]{0, 0, 0};
            case "blue": return new byte[]{0, 0, (byte) 255};
            case "white": return new byte[]{(byte) 255, (byte) 255, (byte) 255};
            case "red": return new byte[]{(byte) 255, 0, 0};
            case "gold": return new byte[]{(byte) 255, (byte) 215, 0};
            case "silver": return new byte[]{(byte) 192, (byte) 192, (byte) 192};
            default: return new byte[]{0, (byte) 128, 0};
        }
    }
}
