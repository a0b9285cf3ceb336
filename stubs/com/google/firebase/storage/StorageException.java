// Stand-in for Firebase Cloud Storage's failure, with the error codes the stand-in produces.
package com.google.firebase.storage;

import androidx.annotation.NonNull;

public class StorageException extends Exception {
    public static final int ERROR_UNKNOWN = -13000;
    public static final int ERROR_OBJECT_NOT_FOUND = -13010;

    private final int mErrorCode;

    StorageException(int errorCode, @NonNull String message) {
        super(message);
        mErrorCode = errorCode;
    }

    StorageException(int errorCode, @NonNull String message, Throwable cause) {
        super(message, cause);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
