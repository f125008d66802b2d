/*
 * Reads track points from an XML file with a pull parser. Each hole element sets the hole number
 * used by the loc elements after it, and each loc element becomes a TrackPoint built from its
 * timestamp, lat and lon attributes. Problems lead to fewer points rather than exceptions: a
 * missing file gives an empty list, a malformed point is skipped, and a parser or I/O error
 * returns the points read so far.
 */
package app.ble;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.track.TrackPoint;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GpxParser {

    /**
     * Locale.US fixes the decimal separator to a dot, so "47.25" parses as 47.25 whatever the
     * device locale is.
     */
    private static NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

    private static String getAttribute(XmlPullParser parser, String name) {
        for (int index = 0; index < parser.getAttributeCount(); index++) {
            if (name.equals(parser.getAttributeName(index))) {
                return parser.getAttributeValue(index);
            }
        }
        // A missing attribute reads as "0", which parseTrackPoint then rejects.
        return "0";
    }

    private static long readLong(XmlPullParser parser) throws IOException, XmlPullParserException {
        return Long.parseLong(parser.nextText());
    }

    private static TrackPoint parseTrackPoint(XmlPullParser parser, int hole) {
        try {
            long timestamp = Long.parseLong(getAttribute(parser, "timestamp"));
            double latitude = numberFormat.parse(getAttribute(parser, "lat")).doubleValue();
            double longitude = numberFormat.parse(getAttribute(parser, "lon")).doubleValue();
            // A zero in any of the three values, including one that came from a missing attribute,
            // drops the point and returns null.
            if (latitude != 0 && longitude != 0 && timestamp != 0) {
                return new TrackPoint(timestamp, latitude, longitude, hole);
            }
        } catch (ParseException | NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<TrackPoint> parseGpx(String fileName) {
        File file = new File(fileName);
        if (!file.exists()) {
            return new ArrayList<>();
        }
        InputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            return new ArrayList<>();
        }
        List<TrackPoint> points = new ArrayList<>();
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(stream, "UTF-8");

            try {
                int eventType = parser.getEventType();
                // Points that come before the first hole element get hole -1.
                int currentHole = -1;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    //Found a start element
                    if (eventType == XmlPullParser.START_TAG) {
                        final String tagName = parser.getName();
                        if (tagName.equalsIgnoreCase("hole")) {
                            try {
                                // nextText reads the element's text content; text that is not a
                                // number sets the hole to -1 rather than keeping the previous
                                // number.
                                currentHole = (int) readLong(parser);
                            } catch (NumberFormatException e) {
                                currentHole = -1;
                            }
                        } else if (tagName.equalsIgnoreCase("loc")) {
                            TrackPoint point = parseTrackPoint(parser, currentHole);
                            if (point != null) {
                                points.add(point);
                            }
                        }
                    }
                    eventType = parser.next();
                }
            } catch (IOException ignored) {
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed whether parsing finished or failed.
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return points;
    }
}
