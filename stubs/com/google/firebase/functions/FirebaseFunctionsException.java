// Stand-in for Firebase Cloud Functions' failure, with the callable error codes.
package com.google.firebase.functions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Extends Exception, unlike Firebase's class, which extends FirebaseException, so a catch of
 * FirebaseException misses this stub's errors.
 */
public class FirebaseFunctionsException extends Exception {
    public enum Code {
        OK, CANCELLED, UNKNOWN, INVALID_ARGUMENT, DEADLINE_EXCEEDED, NOT_FOUND, ALREADY_EXISTS,
        PERMISSION_DENIED, RESOURCE_EXHAUSTED, FAILED_PRECONDITION, ABORTED, OUT_OF_RANGE,
        UNIMPLEMENTED, INTERNAL, UNAVAILABLE, DATA_LOSS, UNAUTHENTICATED
    }

    private final Code mCode;
    private final Object mDetails;

    FirebaseFunctionsException(@NonNull String message, @NonNull Code code, @Nullable Object details) {
        super(message);
        mCode = code;
        mDetails = details;
    }

    FirebaseFunctionsException(@NonNull String message, @NonNull Code code, @Nullable Object details,
                               @Nullable Throwable cause) {
        super(message, cause);
        mCode = code;
        mDetails = details;
    }

    @NonNull
    public Code getCode() {
        return mCode;
    }

    @Nullable
    public Object getDetails() {
        return mDetails;
    }
}
