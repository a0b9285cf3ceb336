/*
 * Reads a GPX file from a content Uri and flattens every track segment into one list of track
 * points, kept in file order. Files over the size limit, files that cannot be parsed, and files
 * with no tracks, no points or missing timestamps are rejected by throwing exceptions; all
 * messages but the size one come from string resources.
 */
package jp.co.renrirex.playground.map.task;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import io.ticofab.androidgpxparser.parser.GPXParser;
import io.ticofab.androidgpxparser.parser.domain.Gpx;
import io.ticofab.androidgpxparser.parser.domain.Track;
import io.ticofab.androidgpxparser.parser.domain.TrackPoint;
import io.ticofab.androidgpxparser.parser.domain.TrackSegment;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.renrirex.playground.R;

import org.apache.commons.collections4.CollectionUtils;

public class ParseGpxTask implements Callable<List<TrackPoint>> {
    /**
     * Limit in megabytes; 20 allows up to 20,971,520 bytes.
     */
    public static final int MAX_GPX_SIZE_MB = 20;
    private final Context mContext;
    private final Uri mUri;

    public ParseGpxTask(Context context, Uri uri) {
        mContext = context;
        mUri = uri;
    }

    @Override
    public List<TrackPoint> call() throws Exception {
        FileInputStream fis = null;
        try {
            ParcelFileDescriptor parcelFileDescriptor = mContext.getContentResolver().
                    openFileDescriptor(mUri, "r");
            // The size is checked before any parsing, so an oversized file is never read.
            if (parcelFileDescriptor.getStatSize() > 1024 * 1024 * MAX_GPX_SIZE_MB) {
                throw new Exception("The file size is too large. The size limit is " + MAX_GPX_SIZE_MB +
                        "MB.");
            }
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            fis = new FileInputStream(fileDescriptor);
            GPXParser parser = new GPXParser();
            Gpx parsedGpx = parser.parse(fis);
            if (parsedGpx == null) {
                throw new Exception(mContext.getString(R.string.could_not_parse_gpx));
            } else if (CollectionUtils.isEmpty(parsedGpx.getTracks())) {
                throw new Exception(mContext.getString(R.string.no_track_found_in_gpx));
            } else {
                List<TrackPoint> points = new ArrayList<>();
                // Tracks and segments are joined end to end, so gaps between segments become one
                // continuous path.
                for (Track track : parsedGpx.getTracks()) {
                    for (TrackSegment segment : track.getTrackSegments()) {
                        points.addAll(segment.getTrackPoints());
                    }
                }
                if (points.size() == 0) {
                    throw new Exception(mContext.getString(R.string.no_location_found_in_gpx));
                } else if (points.get(0).getTime() == null || points.get(points.size() - 1).getTime() == null) {
                    throw new Exception(mContext.getString(R.string.gpx_not_contain_timestamp));
                }
                return points;
            }
        } finally {
            // The stream is closed whether parsing succeeded or threw, and a failed close is
            // ignored so it cannot replace the result or the original exception.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

}
