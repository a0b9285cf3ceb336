// Part of the stand-in for Firebase Cloud Firestore: one write (set, merge, update or delete) to
// one document, checked when it is made and applied to the stored data when it is committed.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Mutation {

    enum Kind { SET, MERGE, UPDATE, DELETE }

    final Kind kind;
    final String path;
    /** SET/MERGE: field map in stored form. UPDATE: dotted field path -> stored value. */
    private final Map<String, Object> data;

    private Mutation(Kind kind, String path, Map<String, Object> data) {
        this.kind = kind;
        this.path = path;
        this.data = data;
    }

    static Mutation set(DocumentReference ref, Object data, SetOptions options) {
        if (options == null) {
            throw new NullPointerException("Provided options must not be null.");
        }
        Map<String, Object> stored = Values.toStorageDocument(data);
        if (!options.isMerge()) {
            checkNoDelete(stored, "set()");
        }
        return new Mutation(options.isMerge() ? Kind.MERGE : Kind.SET, ref.getPath(), stored);
    }

    static Mutation update(DocumentReference ref, Map<String, Object> fields) {
        if (fields == null) {
            throw new NullPointerException("Provided update data must not be null.");
        }
        Map<String, Object> stored = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            Values.splitFieldPath(e.getKey());
            Object value = Values.toStorage(e.getValue());
            if (!(value instanceof FieldValue.DeleteValue)) {
                checkNoDelete(value, "update() below the top level");
            }
            stored.put(e.getKey(), value);
        }
        return new Mutation(Kind.UPDATE, ref.getPath(), stored);
    }

    static Mutation update(DocumentReference ref, String field, Object value, Object... moreFieldsAndValues) {
        if (moreFieldsAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Missing value in call to update(). There must be an even "
                    + "number of arguments that alternate between field names and values");
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put(field, value);
        for (int i = 0; i < moreFieldsAndValues.length; i += 2) {
            Object name = moreFieldsAndValues[i];
            // Only String names are accepted in these positions, while the real update() also
            // takes FieldPath objects here.
            if (!(name instanceof String)) {
                throw new IllegalArgumentException("Excepted field name at argument position " + (i + 3)
                        + " but got " + name + " in call to update. The arguments to update should alternate"
                        + " between field names and values");
            }
            fields.put((String) name, moreFieldsAndValues[i + 1]);
        }
        return update(ref, fields);
    }

    static Mutation delete(DocumentReference ref) {
        return new Mutation(Kind.DELETE, ref.getPath(), null);
    }

    @SuppressWarnings("unchecked")
    private static void checkNoDelete(Object value, String where) {
        if (value instanceof FieldValue.DeleteValue) {
            throw new IllegalArgumentException("FieldValue.delete() can only be used with update() and set()"
                    + " with SetOptions.merge(), not in " + where);
        }
        if (value instanceof Map) {
            for (Object v : ((Map<String, Object>) value).values()) {
                checkNoDelete(v, where);
            }
        }
    }

    /**
     * The document after this write, or null when the write deletes it. current is not changed.
     * An update of a missing document fails with NOT_FOUND.
     */
    Map<String, Object> apply(Map<String, Object> current, Timestamp now) throws FirebaseFirestoreException {
        switch (kind) {
            case DELETE:
                return null;
            case SET:
                return materializeMap(data, now);
            case MERGE: {
                Map<String, Object> result = current != null ? Values.copyMap(current) : new LinkedHashMap<>();
                mergeInto(result, data, now);
                return result;
            }
            case UPDATE:
            default: {
                if (current == null) {
                    throw new FirebaseFirestoreException("No document to update: " + path,
                            FirebaseFirestoreException.Code.NOT_FOUND);
                }
                Map<String, Object> result = Values.copyMap(current);
                for (Map.Entry<String, Object> e : data.entrySet()) {
                    applyAtPath(result, Values.splitFieldPath(e.getKey()), e.getValue(), now);
                }
                return result;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void applyAtPath(Map<String, Object> doc, List<String> segments, Object value, Timestamp now) {
        Map<String, Object> parent = doc;
        for (int i = 0; i < segments.size() - 1; i++) {
            Object child = parent.get(segments.get(i));
            if (!(child instanceof Map)) {
                if (value instanceof FieldValue.DeleteValue) {
                    return; // nothing to delete
                }
                child = new LinkedHashMap<String, Object>();
                parent.put(segments.get(i), child);
            }
            parent = (Map<String, Object>) child;
        }
        String last = segments.get(segments.size() - 1);
        if (value instanceof FieldValue.DeleteValue) {
            parent.remove(last);
        } else if (value instanceof FieldValue) {
            parent.put(last, resolve((FieldValue) value, parent.get(last), now));
        } else {
            parent.put(last, materialize(value, now));
        }
    }

    @SuppressWarnings("unchecked")
    private static void mergeInto(Map<String, Object> target, Map<String, Object> data, Timestamp now) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            if (value instanceof FieldValue.DeleteValue) {
                target.remove(key);
            } else if (value instanceof FieldValue) {
                target.put(key, resolve((FieldValue) value, target.get(key), now));
            } else if (value instanceof Map && !((Map<?, ?>) value).isEmpty()) {
                Object existing = target.get(key);
                Map<String, Object> child = existing instanceof Map
                        ? (Map<String, Object>) existing : new LinkedHashMap<>();
                target.put(key, child);
                mergeInto(child, (Map<String, Object>) value, now);
            } else {
                target.put(key, materialize(value, now));
            }
        }
    }

    /** A fresh copy of a stored value with its FieldValue markers resolved against nothing. */
    @SuppressWarnings("unchecked")
    private static Object materialize(Object value, Timestamp now) {
        if (value instanceof FieldValue) {
            return resolve((FieldValue) value, null, now);
        }
        if (value instanceof Map) {
            return materializeMap((Map<String, Object>) value, now);
        }
        return Values.copy(value);
    }

    private static Map<String, Object> materializeMap(Map<String, Object> map, Timestamp now) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            out.put(e.getKey(), materialize(e.getValue(), now));
        }
        return out;
    }

    /** The value a FieldValue marker writes, given the value stored before (or null). */
    private static Object resolve(FieldValue marker, Object base, Timestamp now) {
        if (marker instanceof FieldValue.ServerTimestampValue) {
            // The commit time is stored at once, so later reads see it straight away; the real
            // client reads a pending server timestamp as null by default until the backend
            // confirms it.
            return now;
        }
        if (marker instanceof FieldValue.IncrementValue) {
            Number operand = ((FieldValue.IncrementValue) marker).operand;
            if (!(base instanceof Number)) {
                return operand;
            }
            if (base instanceof Long && operand instanceof Long) {
                long a = (Long) base;
                long b = (Long) operand;
                long sum = a + b;
                if (((a ^ sum) & (b ^ sum)) < 0) {
                    return sum < 0 ? Long.MAX_VALUE : Long.MIN_VALUE; // saturate on overflow
                }
                return sum;
            }
            return ((Number) base).doubleValue() + operand.doubleValue();
        }
        if (marker instanceof FieldValue.ArrayUnionValue) {
            List<Object> result = base instanceof List ? copyList((List<?>) base) : new ArrayList<>();
            for (Object element : ((FieldValue.ArrayUnionValue) marker).elements) {
                if (!containsValue(result, element)) {
                    result.add(Values.copy(element));
                }
            }
            return result;
        }
        if (marker instanceof FieldValue.ArrayRemoveValue) {
            List<Object> result = new ArrayList<>();
            if (base instanceof List) {
                for (Object element : (List<?>) base) {
                    if (!containsValue(((FieldValue.ArrayRemoveValue) marker).elements, element)) {
                        result.add(Values.copy(element));
                    }
                }
            }
            return result;
        }
        throw new IllegalArgumentException(marker.methodName() + "() cannot be used here");
    }

    private static List<Object> copyList(List<?> list) {
        List<Object> out = new ArrayList<>();
        for (Object element : list) {
            out.add(Values.copy(element));
        }
        return out;
    }

    static boolean containsValue(List<?> list, Object value) {
        for (Object element : list) {
            if (Values.valueEquals(element, value)) {
                return true;
            }
        }
        return false;
    }
}
