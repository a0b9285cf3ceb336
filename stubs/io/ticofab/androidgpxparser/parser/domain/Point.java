/*
 * Stand-in for Android GPX Parser's domain (io.ticofab.android-gpx-parser, not served): a point with
 * latitude and longitude in degrees, elevation in metres (null without <ele>) and time (null without
 * <time>), as org.joda.time.DateTime keeping the offset written in the file.
 */
package io.ticofab.androidgpxparser.parser.domain;

import org.joda.time.DateTime;

public class Point {

    private final Double latitude;
    private final Double longitude;
    private final Double elevation;
    private final DateTime time;

    public Point(Double latitude, Double longitude, Double elevation, DateTime time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.elevation = elevation;
        this.time = time;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Double getElevation() {
        return elevation;
    }

    public DateTime getTime() {
        return time;
    }
}
