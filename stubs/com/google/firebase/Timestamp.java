// Stand-in for Firebase's Timestamp: a point in time as whole seconds since the Unix epoch plus
// nanoseconds, the form in which the Firestore stand-in stores dates.
package com.google.firebase;

import androidx.annotation.NonNull;

import java.util.Date;

/**
 * Only Comparable here, unlike Firebase's Timestamp, which is also Parcelable, so this stub cannot
 * be written into a Parcel or Bundle.
 */
public final class Timestamp implements Comparable<Timestamp> {

    private static final long MIN_SECONDS = -62135596800L; // 0001-01-01T00:00:00Z
    private static final long MAX_SECONDS = 253402300799L; // 9999-12-31T23:59:59Z

    private final long seconds;
    private final int nanoseconds;

    public Timestamp(long seconds, int nanoseconds) {
        if (nanoseconds < 0 || nanoseconds >= 1_000_000_000) {
            throw new IllegalArgumentException("Timestamp nanoseconds out of range: " + nanoseconds);
        }
        if (seconds < MIN_SECONDS || seconds > MAX_SECONDS) {
            throw new IllegalArgumentException("Timestamp seconds out of range: " + seconds);
        }
        this.seconds = seconds;
        this.nanoseconds = nanoseconds;
    }

    public Timestamp(@NonNull Date date) {
        this(Math.floorDiv(date.getTime(), 1000L),
                (int) Math.floorMod(date.getTime(), 1000L) * 1_000_000);
    }

    @NonNull
    public static Timestamp now() {
        return new Timestamp(new Date());
    }

    public long getSeconds() {
        return seconds;
    }

    public int getNanoseconds() {
        return nanoseconds;
    }

    /** Millisecond precision: the nanoseconds below one millisecond are dropped. */
    @NonNull
    public Date toDate() {
        return new Date(seconds * 1000L + nanoseconds / 1_000_000);
    }

    @Override
    public int compareTo(@NonNull Timestamp other) {
        if (seconds != other.seconds) {
            return Long.compare(seconds, other.seconds);
        }
        return Integer.compare(nanoseconds, other.nanoseconds);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Timestamp)) {
            return false;
        }
        Timestamp other = (Timestamp) o;
        return seconds == other.seconds && nanoseconds == other.nanoseconds;
    }

    @Override
    public int hashCode() {
        return (int) (seconds ^ (seconds >>> 32)) * 37 + nanoseconds;
    }

    @NonNull
    @Override
    public String toString() {
        return "Timestamp(seconds=" + seconds + ", nanoseconds=" + nanoseconds + ")";
    }
}
