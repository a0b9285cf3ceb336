// Stand-in for Firebase Authentication's failure: carries an error code such as
// "ERROR_WRONG_PASSWORD".
package com.google.firebase.auth;

import androidx.annotation.NonNull;

/**
 * This extends Exception directly, while Firebase's class extends FirebaseException, so catching
 * FirebaseException does not catch it in this stub.
 */
public class FirebaseAuthException extends Exception {
    private final String mErrorCode;

    public FirebaseAuthException(@NonNull String errorCode, @NonNull String detailMessage) {
        super(detailMessage);
        mErrorCode = errorCode;
    }

    @NonNull
    public String getErrorCode() {
        return mErrorCode;
    }
}
