// Stand-in for Firebase Authentication's failure when a new password is too short.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

/**
 * Firebase's class also offers getReason, which this stub lacks.
 */
public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {
    public FirebaseAuthWeakPasswordException(@NonNull String errorCode, @NonNull String detailMessage) {
        super(errorCode, detailMessage);
    }
}
