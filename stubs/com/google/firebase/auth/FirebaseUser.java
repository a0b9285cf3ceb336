// Stand-in for Firebase Authentication's user: an anonymous or e-mail account of the in-memory
// FirebaseAuth stand-in.
package com.google.firebase.auth;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FirebaseUser {
    private final String mUid;
    private final boolean mAnonymous;
    private final String mEmail;

    FirebaseUser(String uid, boolean anonymous, String email) {
        mUid = uid;
        mAnonymous = anonymous;
        mEmail = email;
    }

    @NonNull
    public String getUid() {
        return mUid;
    }

    public boolean isAnonymous() {
        return mAnonymous;
    }

    @Nullable
    public String getEmail() {
        return mEmail;
    }

    /** The stand-in keeps no profile, as the app keeps display names in its own user documents. */
    @Nullable
    public String getDisplayName() {
        return null;
    }

    @Nullable
    public Uri getPhotoUrl() {
        // This is always null here, whereas Firebase gives the photo set on the user's profile.
        return null;
    }
}
