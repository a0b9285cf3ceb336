/*
 * Formats counts of seconds and minutes, distances in meters, and signed pace differences into
 * short display strings such as 1:02:03, 2hr 5min, 1.23 km or +1:05.
 */
package jp.co.renrirex.playground.util;

import java.util.Locale;

public class MathUtils {

    public static String stringifySecondCount(long count) {
        // The sign is dropped, so -75 and 75 both give 0:01:15. Hours are not capped, so 90000
        // seconds gives 25:00:00.
        count = count >= 0 ? count : -count;
        long hourCount = count / 3600L;
        count -= hourCount * 3600;
        long minuteCount = count / 60;
        count -= minuteCount * 60;
        if (hourCount > 0) {
            return String.format("%d:%02d:%02d", hourCount, minuteCount, count);
        } else {
            if (minuteCount > 0) {
                return String.format("0:%02d:%02d", minuteCount, count);
            } else {
                return String.format("0:00:%02d", count);
            }
        }
    }

    public static String stringifyMinuteCount(long count, boolean isUnit) {
        long hourCount = count / 60L;
        // Example: 125 gives "2hr 5min" with isUnit and "2:05" without it. Counts under one hour
        // keep a leading "0:", so 45 gives "0:45".
        count -= hourCount * 60;
        if (isUnit) {
            if (hourCount > 0) {
                return String.format("%dhr %dmin", hourCount, count);
            } else {
                return String.format("%dmin", count);
            }
        } else {
            if (hourCount > 0) {
                return String.format("%d:%02d", hourCount, count);
            } else {
                return String.format("0:%02d", count);
            }
        }
    }

    public static String stringifyDistance(double count) {
        // The input is in meters, so 1234.5 gives "1.23 km". No Locale is passed, so the decimal
        // separator follows the default locale.
        return String.format("%.2f km", count / 1000);
    }

    public static String stringifyPaceDelta(long count) {
        long absCount = Math.abs(count);
        long hour = absCount / 3600L;
        // Only here do minutes wrap at 60. For example, -3725 gives hour 1, minute 2 and sec 5,
        // and formats as -1:02:05. The hour field is left out when it is zero, so 65 gives +1:05
        // and 0 gives ±0:00.
        long minute = absCount / 60L % 60L;
        long sec = absCount % 60L;

        char sign;
        if (count > 0) {
            sign = '+';
        } else if (count < 0) {
            sign = '-';
        } else {
            sign = 177; // ±
        }
        if (hour > 0) {
            return String.format(Locale.US, "%c%d:%02d:%02d", sign, hour, minute, sec);
        } else {
            return String.format(Locale.US, "%c%d:%02d", sign, minute, sec);
        }
    }

}
