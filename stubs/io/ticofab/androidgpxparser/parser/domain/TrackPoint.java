/*
 * Stand-in for Android GPX Parser's domain (io.ticofab.android-gpx-parser, not served): a <trkpt>.
 */
package io.ticofab.androidgpxparser.parser.domain;

import org.joda.time.DateTime;

public class TrackPoint extends Point {

    public TrackPoint(Double latitude, Double longitude, Double elevation, DateTime time) {
        super(latitude, longitude, elevation, time);
    }
}
