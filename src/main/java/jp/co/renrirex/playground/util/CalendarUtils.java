/*
 * Converts between Date values and the calendar fields the app works with. Each method builds a
 * fresh Calendar in the default zone, so the methods share no state. The day-boundary helpers pass
 * a null date through, while the time, field and weekday readers have no null check. Month numbers
 * coming in and going out are shifted between the app's 1-based form and Calendar's 0-based MONTH.
 */
package jp.co.renrirex.playground.util;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers on the device's default time zone and locale. Months are 1-based (1 = January)
 * wherever a month number is passed in, as in the YYYYMMDD integers the app stores.
 */
public class CalendarUtils {

    private CalendarUtils() {
    }

    /**
     * Midnight at the start of the given day (year, 1-based month, day of month).
     */
    public static Date date(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        // clear() drops the current time that getInstance filled in; without it, the result would
        // keep the present milliseconds, which the set call below does not touch.
        cal.clear();
        // Calendar is lenient by default, so an out-of-range day rolls over: day 0 of month 3
        // gives the last day of month 2.
        cal.set(year, month - 1, day, 0, 0, 0);
        return cal.getTime();
    }

    /**
     * A date whose time of day is hours:minutes:seconds, on today's date. Used for duration pickers,
     * which read only the time of day back (see {@link #getTimeInSeconds(Date)}).
     */
    public static Date timeOnlyDate(int hours, int minutes, int seconds) {
        Calendar cal = Calendar.getInstance();
        // Only the time fields are set, so the date part stays today's; a value past its range
        // carries over, e.g. 90 minutes gives the next hour plus 30.
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, seconds);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Seconds since the start of the date's day: hours * 3600 + minutes * 60 + seconds.
     */
    public static int getTimeInSeconds(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Example: 01:30:15 gives 3600 + 1800 + 15 = 5415; results run from 0 to 86399 on an
        // ordinary day.
        return cal.get(Calendar.HOUR_OF_DAY) * 3600
                + cal.get(Calendar.MINUTE) * 60
                + cal.get(Calendar.SECOND);
    }

    /**
     * The same moment with seconds and milliseconds set to zero.
     */
    public static Date truncateSeconds(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 00:00:00.000 of the date's day, or null for a null date.
     */
    public static Date getStartOfDay(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 23:59:59.999 of the date's day, or null for a null date.
     */
    public static Date getEndOfDay(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

    /**
     * The date as the integer year * 10000 + month * 100 + day (e.g. 20250709), or 0 for null.
     */
    public static int getYmdIntegerValue(Date date) {
        if (date == null) {
            return 0;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // MONTH is 0-based, hence the + 1. Since month * 100 + day always stays below 10000,
        // ordering these integers orders the days.
        return cal.get(Calendar.YEAR) * 10000
                + (cal.get(Calendar.MONTH) + 1) * 100
                + cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * One Calendar field of the date, e.g. {@code Calendar.YEAR}.
     */
    public static int getFieldValue(Date date, int field) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Returns the raw Calendar value, so Calendar.MONTH comes back 0-based here, unlike the
        // month numbers the other methods use.
        return cal.get(field);
    }

    /**
     * Short month name in the default locale, e.g. "Jul" for 7.
     */
    public static String getShortMonthName(int month) {
        return getShortMonthName(month, Locale.getDefault());
    }

    /**
     * Short month name (1-based month) in the given locale; an out-of-range month gives its number.
     */
    public static String getShortMonthName(int month, Locale locale) {
        String[] names = DateFormatSymbols.getInstance(locale).getShortMonths();
        // getShortMonths has thirteen entries, the last usually empty, so the length check guards
        // only locales with fewer; a month of 0 or 13 returns "0" or "13".
        if (month < 1 || month > 12 || month - 1 >= names.length) {
            return String.valueOf(month);
        }
        return names[month - 1];
    }

    /**
     * Short weekday name of the date in the default locale, e.g. "Wed".
     */
    public static String getShortWeekdayName(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String[] names = DateFormatSymbols.getInstance(Locale.getDefault()).getShortWeekdays();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and getShortWeekdays is indexed by
        // those same constants, with index 0 unused.
        return names[cal.get(Calendar.DAY_OF_WEEK)];
    }
}
