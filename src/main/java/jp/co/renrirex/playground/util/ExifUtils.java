/*
 * Reads the capture time and GPS position from an ExifInterface, turning any exception into a null
 * result.
 */
package jp.co.renrirex.playground.util;

import androidx.exifinterface.media.ExifInterface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ExifUtils {

    /**
     * Parses the original date-time in the EXIF "yyyy:MM:dd HH:mm:ss" form as UTC unless an
     * original-offset tag is present. For example, offset "+09:00" selects zone GMT+09:00. A
     * missing tag or a parse failure returns null.
     */
    public static Date getOriginalDateTime(ExifInterface exif) {
        try {
            String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (dateTime == null) {
                return null;
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String offset = exif.getAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL);
            if (offset != null) {
                sdf.setTimeZone(TimeZone.getTimeZone("GMT" + offset));
            }
            return sdf.parse(dateTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static double[] getLatLong(ExifInterface exif) {
        try {
            // Returns latitude then longitude as reported by ExifInterface from the GPS tags.
            return exif.getLatLong();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
