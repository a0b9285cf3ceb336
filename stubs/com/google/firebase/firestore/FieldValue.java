// Stand-in for Firebase Cloud Firestore's FieldValue: markers placed in write data that the store
// resolves when it applies the write (server time, delete, increment, array union/remove).
package com.google.firebase.firestore;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class FieldValue {

    FieldValue() {
    }

    /** Name used in error messages. */
    abstract String methodName();

    /** Removes the field; allowed in update() and in set() with SetOptions.merge(). */
    @NonNull
    public static FieldValue delete() {
        return DeleteValue.INSTANCE;
    }

    /** Replaced by the time at which the store applies the write. */
    @NonNull
    public static FieldValue serverTimestamp() {
        return ServerTimestampValue.INSTANCE;
    }

    /** Adds to a stored number; a missing or non-numeric field becomes the operand. */
    @NonNull
    public static FieldValue increment(long l) {
        return new IncrementValue(l);
    }

    @NonNull
    public static FieldValue increment(double l) {
        return new IncrementValue(l);
    }

    /** Appends each element that the stored array does not already hold. */
    @NonNull
    public static FieldValue arrayUnion(@NonNull Object... elements) {
        return new ArrayUnionValue(Values.toStorageList(Arrays.asList(elements)));
    }

    /** Removes every occurrence of each element from the stored array. */
    @NonNull
    public static FieldValue arrayRemove(@NonNull Object... elements) {
        return new ArrayRemoveValue(Values.toStorageList(Arrays.asList(elements)));
    }

    static final class DeleteValue extends FieldValue {
        static final DeleteValue INSTANCE = new DeleteValue();

        @Override
        String methodName() {
            return "FieldValue.delete";
        }
    }

    static final class ServerTimestampValue extends FieldValue {
        static final ServerTimestampValue INSTANCE = new ServerTimestampValue();

        @Override
        String methodName() {
            return "FieldValue.serverTimestamp";
        }
    }

    static final class IncrementValue extends FieldValue {
        final Number operand;

        IncrementValue(Number operand) {
            this.operand = operand;
        }

        @Override
        String methodName() {
            return "FieldValue.increment";
        }
    }

    static final class ArrayUnionValue extends FieldValue {
        final List<Object> elements;

        ArrayUnionValue(List<Object> elements) {
            this.elements = Collections.unmodifiableList(elements);
        }

        @Override
        String methodName() {
            return "FieldValue.arrayUnion";
        }
    }

    static final class ArrayRemoveValue extends FieldValue {
        final List<Object> elements;

        ArrayRemoveValue(List<Object> elements) {
            this.elements = Collections.unmodifiableList(elements);
        }

        @Override
        String methodName() {
            return "FieldValue.arrayRemove";
        }
    }
}
