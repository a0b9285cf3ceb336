// Part of the stand-in for Firebase Cloud Firestore: converts caller data to the stored form
// (Long/Double numbers, Timestamp dates, plain maps and lists), copies stored values out, walks
// dotted field paths, and orders values the way Firestore queries do.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Values {

    /** Nesting deeper than this is taken for a reference cycle. */
    static final int MAX_DEPTH = 500;

    private Values() {
    }

    // ---- caller data -> stored form ----

    /** Converts one caller value to its stored form; FieldValue markers are kept as they are. */
    static Object toStorage(Object value) {
        return toStorage(value, 0);
    }

    static Object toStorage(Object value, int depth) {
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException("Exceeded maximum depth of " + MAX_DEPTH
                    + ", which likely indicates there's an object cycle");
        }
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double || value instanceof Timestamp
                || value instanceof GeoPoint || value instanceof DocumentReference
                || value instanceof FieldValue) {
            return value;
        }
        // Short and Byte are widened to Long here, whereas Firestore's own mapping rejects them
        // with the "Numbers of type ... are not supported" error thrown below.
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Number) {
            throw new IllegalArgumentException("Numbers of type " + value.getClass().getSimpleName()
                    + " are not supported, please use an int, long, float or double");
        }
        if (value instanceof Date) {
            return new Timestamp((Date) value);
        }
        if (value instanceof Character) {
            throw new IllegalArgumentException("Characters are not supported, please use Strings");
        }
        if (value instanceof Enum) {
            return BeanMapper.enumName((Enum<?>) value);
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!(e.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                }
                out.put((String) e.getKey(), toStorage(e.getValue(), depth + 1));
            }
            return out;
        }
        if (value instanceof Collection) {
            List<Object> out = new ArrayList<>();
            for (Object element : (Collection<?>) value) {
                Object stored = toStorage(element, depth + 1);
                if (stored instanceof FieldValue) {
                    throw new IllegalArgumentException(((FieldValue) stored).methodName()
                            + "() is not currently supported inside arrays");
                }
                out.add(stored);
            }
            return out;
        }
        if (value.getClass().isArray()) {
            throw new IllegalArgumentException("Serializing Arrays is not supported, please use Lists instead");
        }
        return BeanMapper.beanToMap(value, depth + 1);
    }

    static List<Object> toStorageList(List<?> values) {
        List<Object> out = new ArrayList<>();
        for (Object value : values) {
            Object stored = toStorage(value);
            if (stored instanceof FieldValue) {
                throw new IllegalArgumentException(((FieldValue) stored).methodName()
                        + "() is not currently supported inside arrays");
            }
            out.add(stored);
        }
        return out;
    }

    /** Converts the data given to set()/add(): it must become a map. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> toStorageDocument(Object data) {
        if (data == null) {
            throw new NullPointerException("Provided data must not be null.");
        }
        Object stored = toStorage(data);
        if (!(stored instanceof Map)) {
            throw new IllegalArgumentException(
                    "Invalid data. Data must be a Map<String, Object> or a suitable POJO object, but it was of type: "
                            + data.getClass().getName());
        }
        return (Map<String, Object>) stored;
    }

    // ---- stored form -> caller ----

    /** Deep copy of a stored value, so callers cannot change the store through it. */
    @SuppressWarnings("unchecked")
    static Object copy(Object value) {
        if (value instanceof Map) {
            return copyMap((Map<String, Object>) value);
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object element : (List<?>) value) {
                out.add(copy(element));
            }
            return out;
        }
        return value;
    }

    static Map<String, Object> copyMap(Map<String, Object> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), copy(e.getValue()));
        }
        return out;
    }

    // ---- field paths ----

    /** Splits a dotted field path ("a.b.c"); every segment must be non-empty. */
    static List<String> splitFieldPath(String path) {
        if (path == null) {
            throw new NullPointerException("Provided field path must not be null.");
        }
        // Only empty segments are rejected here, whereas Firestore also rejects dotted paths that
        // contain '~', '*', '/', '[' or ']'.
        if (path.isEmpty() || path.startsWith(".") || path.endsWith(".") || path.contains("..")) {
            throw new IllegalArgumentException("Invalid field path (" + path
                    + "). Paths must not be empty, begin with '.', end with '.', or contain '..'");
        }
        return Arrays.asList(path.split("\\.", -1));
    }

    static final Object MISSING = new Object();

    /** The value at a dotted path, or MISSING when some segment is absent. */
    @SuppressWarnings("unchecked")
    static Object getField(Map<String, Object> data, String path) {
        if (data == null) {
            return MISSING;
        }
        Object current = data;
        for (String segment : splitFieldPath(path)) {
            if (!(current instanceof Map)) {
                return MISSING;
            }
            Map<String, Object> map = (Map<String, Object>) current;
            if (!map.containsKey(segment)) {
                return MISSING;
            }
            current = map.get(segment);
        }
        return current;
    }

    // ---- ordering ----

    /** Firestore's order of value types. */
    static int typeOrder(Object v) {
        if (v == null) {
            return 0;
        } else if (v instanceof Boolean) {
            return 1;
        } else if (v instanceof Number) {
            return 2;
        } else if (v instanceof Timestamp) {
            return 3;
        } else if (v instanceof String) {
            return 4;
        } else if (v instanceof DocumentReference) {
            return 6;
        } else if (v instanceof GeoPoint) {
            return 7;
        } else if (v instanceof List) {
            return 8;
        } else if (v instanceof Map) {
            return 9;
        }
        // A Blob gets no rank of its own here and falls to 10, after maps, whereas Firestore sorts
        // bytes between strings and references.
        return 10;
    }

    /** Compares two stored values; equal numbers compare as equal whether Long or Double. */
    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        int ta = typeOrder(a);
        int tb = typeOrder(b);
        if (ta != tb) {
            return Integer.compare(ta, tb);
        }
        switch (ta) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                return compareNumbers((Number) a, (Number) b);
            case 3:
                return ((Timestamp) a).compareTo((Timestamp) b);
            case 4:
                return compareStrings((String) a, (String) b);
            case 6:
                return comparePaths(((DocumentReference) a).getPath(), ((DocumentReference) b).getPath());
            case 7:
                return ((GeoPoint) a).compareTo((GeoPoint) b);
            case 8:
                return compareLists((List<Object>) a, (List<Object>) b);
            case 9:
                return compareMaps((Map<String, Object>) a, (Map<String, Object>) b);
            default:
                return 0;
        }
    }

    static boolean valueEquals(Object a, Object b) {
        return compare(a, b) == 0;
    }

    private static int compareNumbers(Number a, Number b) {
        if (a instanceof Long && b instanceof Long) {
            return Long.compare(a.longValue(), b.longValue());
        }
        double da = a.doubleValue();
        double db = b.doubleValue();
        // NaN sorts before every other number and equals itself.
        if (Double.isNaN(da) || Double.isNaN(db)) {
            return Boolean.compare(!Double.isNaN(da), !Double.isNaN(db));
        }
        if (da == db) {
            // Doubles that equal a long's rounded value still compare exactly against it.
            if (a instanceof Long) {
                return compareLongDouble(a.longValue(), db);
            } else if (b instanceof Long) {
                return -compareLongDouble(b.longValue(), da);
            }
            return 0;
        }
        return da < db ? -1 : 1;
    }

    private static int compareLongDouble(long l, double d) {
        if (d >= 9.223372036854775807E18) {
            return -1;
        }
        if (d < -9.223372036854775808E18) {
            return 1;
        }
        long dl = (long) d;
        if (l != dl) {
            return Long.compare(l, dl);
        }
        return Double.compare(0.0, d - dl);
    }

    /** Code point order, which is the UTF-8 byte order that Firestore uses. */
    static int compareStrings(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            int ca = a.codePointAt(i);
            int cb = b.codePointAt(j);
            if (ca != cb) {
                return Integer.compare(ca, cb);
            }
            i += Character.charCount(ca);
            j += Character.charCount(cb);
        }
        return Boolean.compare(i < a.length(), j < b.length());
    }

    /** Orders slash-separated paths segment by segment. */
    static int comparePaths(String a, String b) {
        String[] sa = a.split("/");
        String[] sb = b.split("/");
        for (int i = 0; i < Math.min(sa.length, sb.length); i++) {
            int c = compareStrings(sa[i], sb[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(sa.length, sb.length);
    }

    private static int compareLists(List<Object> a, List<Object> b) {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            int c = compare(a.get(i), b.get(i));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.size(), b.size());
    }

    private static int compareMaps(Map<String, Object> a, Map<String, Object> b) {
        List<String> ka = new ArrayList<>(a.keySet());
        List<String> kb = new ArrayList<>(b.keySet());
        ka.sort(Values::compareStrings);
        kb.sort(Values::compareStrings);
        for (int i = 0; i < Math.min(ka.size(), kb.size()); i++) {
            int c = compareStrings(ka.get(i), kb.get(i));
            if (c != 0) {
                return c;
            }
            c = compare(a.get(ka.get(i)), b.get(kb.get(i)));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(ka.size(), kb.size());
    }
}
