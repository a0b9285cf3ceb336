/*
 * Stand-in for Android GPX Parser's domain (io.ticofab.android-gpx-parser, not served): one <trk>,
 * with its name (null if none) and segments in file order.
 */
package io.ticofab.androidgpxparser.parser.domain;

import java.util.Collections;
import java.util.List;

public class Track {

    private final String trackName;
    private final List<TrackSegment> trackSegments;

    public Track(String trackName, List<TrackSegment> trackSegments) {
        this.trackName = trackName;
        this.trackSegments = Collections.unmodifiableList(trackSegments);
    }

    public String getTrackName() {
        return trackName;
    }

    public List<TrackSegment> getTrackSegments() {
        return trackSegments;
    }
}
