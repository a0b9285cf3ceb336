// Stand-in for Firebase Authentication's sign-in result: the user that a sign-in produced.
package com.google.firebase.auth;

import androidx.annotation.Nullable;

/**
 * Only getUser here; Firebase's AuthResult also has getAdditionalUserInfo and getCredential.
 */
public interface AuthResult {
    @Nullable
    FirebaseUser getUser();
}
