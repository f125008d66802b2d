/*
 * Reads the text of a named XML element from a stream using a pull parser with namespace
 * processing left off.
 */
package app.crowe.store;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlTagReader {

    private final XmlPullParser parser;

    private XmlTagReader() throws XmlPullParserException {
        parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

    }

    public XmlTagReader(InputStream in) throws XmlPullParserException {
        this();
        // A null encoding lets the parser detect it from the input.
        parser.setInput(in,null);
    }

    /**
     * Returns the text of the event right after the start tag, so the element is expected to begin
     * with text.
     */
    public String readTagText(String tag) throws IOException,ParseException,XmlPullParserException {
        seekToTag(tag);
        parser.next();
        return parser.getText();
    }

    /**
     * Scans forward only, so repeated calls on one reader continue after the previous match.
     * Reaching the document end throws ParseException carrying the parser's line number.
     */
    public void seekToTag(String tag) throws IOException,ParseException,XmlPullParserException {
        while (true) {
            int event = parser.next();

            // Reach end
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new ParseException("Cannot find tag "+tag+" in xml",parser.getLineNumber());
            }

            // Found tag and stop
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (tag.equals(name)) { return; }
            }
        }
    }
}
