// Stand-in for Firebase Cloud Firestore's FirebaseFirestoreException: the error a failed Firestore
// call reports, with its status code.
package com.google.firebase.firestore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FirebaseFirestoreException extends Exception {

    /** The status codes that Firestore reports, with their numeric values. */
    public enum Code {
        OK(0),
        CANCELLED(1),
        UNKNOWN(2),
        INVALID_ARGUMENT(3),
        DEADLINE_EXCEEDED(4),
        NOT_FOUND(5),
        ALREADY_EXISTS(6),
        PERMISSION_DENIED(7),
        RESOURCE_EXHAUSTED(8),
        FAILED_PRECONDITION(9),
        ABORTED(10),
        OUT_OF_RANGE(11),
        UNIMPLEMENTED(12),
        INTERNAL(13),
        UNAVAILABLE(14),
        DATA_LOSS(15),
        UNAUTHENTICATED(16);

        private final int value;

        Code(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }

        @NonNull
        public static Code fromValue(int value) {
            for (Code code : values()) {
                if (code.value == value) {
                    return code;
                }
            }
            return UNKNOWN;
        }
    }

    private final Code code;

    /**
     * This stub accepts Code.OK, while the real constructor rejects it because that exception is
     * never thrown for OK.
     */
    public FirebaseFirestoreException(@NonNull String detailMessage, @NonNull Code code) {
        super(detailMessage);
        this.code = code;
    }

    public FirebaseFirestoreException(@NonNull String detailMessage, @NonNull Code code, @Nullable Throwable cause) {
        super(detailMessage, cause);
        this.code = code;
    }

    @NonNull
    public Code getCode() {
        return code;
    }
}
