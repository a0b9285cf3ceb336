/*
 * Stand-in for Android GPX Parser (io.ticofab.android-gpx-parser, not served): reads a GPX document
 * with Android's XmlPullParser and keeps its tracks: <trk> (with <name>), <trkseg>, and <trkpt lat lon>
 * with <ele> and <time> (ISO 8601). Other elements (waypoints, routes, metadata, extensions) are
 * skipped. A missing or bad lat/lon, or a bad number or time, is a parse error.
 */
package io.ticofab.androidgpxparser.parser;

import android.util.Xml;

import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GPXParser {

    private static final DateTimeFormatter TIME_FORMAT = ISODateTimeFormat.dateTimeParser().withOffsetParsed();

    public Gpx parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        parser.nextTag();
        if (!"gpx".equals(localName(parser))) {
            throw new XmlPullParserException("Not a GPX document: root is <" + parser.getName() + ">", parser, null);
        }
        List<Track> tracks = new ArrayList<>();
        while (nextChild(parser)) {
            if ("trk".equals(localName(parser))) {
                tracks.add(readTrack(parser));
            } else {
                // Waypoints and routes are skipped in this stub. The library's GPXParser also
                // reads <wpt> and <rte> into the Gpx.
                skip(parser);
            }
        }
        return new Gpx(tracks);
    }

    private Track readTrack(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name = null;
        List<TrackSegment> segments = new ArrayList<>();
        while (nextChild(parser)) {
            String tag = localName(parser);
            if ("name".equals(tag)) {
                name = readText(parser);
            } else if ("trkseg".equals(tag)) {
                segments.add(readSegment(parser));
            } else {
                // In this stub a track keeps only <name> and its segments. The library's Track
                // also keeps other children, such as its description.
                skip(parser);
            }
        }
        return new Track(name, segments);
    }

    private TrackSegment readSegment(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<TrackPoint> points = new ArrayList<>();
        while (nextChild(parser)) {
            if ("trkpt".equals(localName(parser))) {
                points.add(readPoint(parser));
            } else {
                skip(parser);
            }
        }
        return new TrackSegment(points);
    }

    private TrackPoint readPoint(XmlPullParser parser) throws XmlPullParserException, IOException {
        Double latitude = parseNumber(parser, parser.getAttributeValue(null, "lat"), "lat");
        Double longitude = parseNumber(parser, parser.getAttributeValue(null, "lon"), "lon");
        if (latitude == null || longitude == null) {
            throw new XmlPullParserException("<trkpt> without lat or lon", parser, null);
        }
        Double elevation = null;
        DateTime time = null;
        while (nextChild(parser)) {
            String tag = localName(parser);
            if ("ele".equals(tag)) {
                elevation = parseNumber(parser, readText(parser), "ele");
            } else if ("time".equals(tag)) {
                time = parseTime(parser, readText(parser));
            } else {
                skip(parser);
            }
        }
        return new TrackPoint(latitude, longitude, elevation, time);
    }

    /** Moves to the next child start tag of the current element; false at its end tag. */
    private static boolean nextChild(XmlPullParser parser) throws XmlPullParserException, IOException {
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                return true;
            }
            if (event == XmlPullParser.END_TAG) {
                return false;
            }
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
    }

    /** The text inside the current element, trimmed; leaves the parser on its end tag. */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
        return text.toString().trim();
    }

    /** Skips the current element with everything inside it. */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
    }

    /** The tag name without any namespace prefix ("gpx:trkpt" gives "trkpt"). */
    private static String localName(XmlPullParser parser) {
        String name = parser.getName();
        int colon = name != null ? name.indexOf(':') : -1;
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    private static Double parseNumber(XmlPullParser parser, String text, String what) throws XmlPullParserException {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("Bad " + what + " \"" + text + "\"", parser, e);
        }
    }

    private static DateTime parseTime(XmlPullParser parser, String text) throws XmlPullParserException {
        if (text.isEmpty()) {
            return null;
        }
        try {
            return TIME_FORMAT.parseDateTime(text);
        } catch (IllegalArgumentException e) {
            throw new XmlPullParserException("Bad time \"" + text + "\"", parser, e);
        }
    }
}
