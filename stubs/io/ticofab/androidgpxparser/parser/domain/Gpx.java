/*
 * Stand-in for Android GPX Parser's domain (io.ticofab.android-gpx-parser, not served): a parsed
 * GPX document, its tracks in file order.
 */
package io.ticofab.androidgpxparser.parser.domain;

import java.util.Collections;
import java.util.List;

public class Gpx {

    private final List<Track> tracks;

    public Gpx(List<Track> tracks) {
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Only tracks are kept here. The library's Gpx also offers getWayPoints and getRoutes.
     */
    public List<Track> getTracks() {
        return tracks;
    }
}
