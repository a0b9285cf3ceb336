// Stand-in for Firebase Cloud Firestore's DocumentSnapshot: the data of one document at the moment
// it was read (or its absence), with typed getters and mapping onto the app's classes.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

public class DocumentSnapshot {

    private final FirebaseFirestore firestore;
    private final DocumentReference reference;
    /** Stored form, never changed; null when the document does not exist. */
    final Map<String, Object> data;

    DocumentSnapshot(FirebaseFirestore firestore, DocumentReference reference, Map<String, Object> data) {
        this.firestore = firestore;
        this.reference = reference;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    @NonNull
    public String getId() {
        return reference.getId();
    }

    @NonNull
    public DocumentReference getReference() {
        return reference;
    }

    /** A copy of all fields, or null when the document does not exist. */
    @Nullable
    public Map<String, Object> getData() {
        return data == null ? null : Values.copyMap(data);
    }

    /** Whether the field (a dotted path) is present, even when its value is null. */
    public boolean contains(@NonNull String field) {
        return Values.getField(data, field) != Values.MISSING;
    }

    /** The value at a dotted field path (a copy), or null when absent. */
    @Nullable
    public Object get(@NonNull String field) {
        Object value = Values.getField(data, field);
        return value == Values.MISSING ? null : Values.copy(value);
    }

    /** The value at a dotted field path converted to valueType as toObject would, or null. */
    @Nullable
    public <T> T get(@NonNull String field, @NonNull Class<T> valueType) {
        Object value = Values.getField(data, field);
        if (value == Values.MISSING || value == null) {
            return null;
        }
        return valueType.cast(BeanMapper.convert(value, valueType, reference, field));
    }

    @Nullable
    public String getString(@NonNull String field) {
        return typed(field, String.class);
    }

    @Nullable
    public Long getLong(@NonNull String field) {
        Number n = typed(field, Number.class);
        return n == null ? null : n.longValue();
    }

    @Nullable
    public Double getDouble(@NonNull String field) {
        Number n = typed(field, Number.class);
        return n == null ? null : n.doubleValue();
    }

    @Nullable
    public Boolean getBoolean(@NonNull String field) {
        return typed(field, Boolean.class);
    }

    @Nullable
    public Date getDate(@NonNull String field) {
        Timestamp t = typed(field, Timestamp.class);
        return t == null ? null : t.toDate();
    }

    @Nullable
    public Timestamp getTimestamp(@NonNull String field) {
        // A serverTimestamp() field already holds the commit time in this stub, so it is never
        // null while a write is pending. Firestore's default behaviour gives null until the server
        // sets the time.
        return typed(field, Timestamp.class);
    }

    @Nullable
    public GeoPoint getGeoPoint(@NonNull String field) {
        return typed(field, GeoPoint.class);
    }

    @Nullable
    public DocumentReference getDocumentReference(@NonNull String field) {
        return typed(field, DocumentReference.class);
    }

    /** The document mapped onto valueType (see BeanMapper), or null when it does not exist. */
    @Nullable
    public <T> T toObject(@NonNull Class<T> valueType) {
        return data == null ? null : BeanMapper.toObject(data, valueType, reference);
    }

    @NonNull
    public FirebaseFirestore getFirestore() {
        return firestore;
    }

    private <T> T typed(String field, Class<T> type) {
        Object value = Values.getField(data, field);
        if (value == Values.MISSING || value == null) {
            return null;
        }
        if (!type.isInstance(value)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DocumentSnapshot)) {
            return false;
        }
        DocumentSnapshot other = (DocumentSnapshot) o;
        return reference.equals(other.reference) && Objects.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return reference.hashCode() * 31 + (data == null ? 0 : data.hashCode());
    }

    @NonNull
    @Override
    public String toString() {
        return "DocumentSnapshot{key=" + reference.getPath() + ", data=" + data + "}";
    }
}
