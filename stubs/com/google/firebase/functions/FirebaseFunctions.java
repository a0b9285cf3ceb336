// Stand-in for Firebase Cloud Functions (a server): the app's two HTTPS callables are computed
// here. "tokenizeText" turns text into search tokens; "createOrGetTeamActivity" finds or creates
// a team activity document on the Firestore stand-in and joins the caller to it. Any other name
// fails with NOT_FOUND. Calls answer on the main looper.
package com.google.firebase.functions;

import androidx.annotation.NonNull;

public class FirebaseFunctions {
    private static FirebaseFunctions sInstance;

    private FirebaseFunctions() {
    }

    @NonNull
    public static synchronized FirebaseFunctions getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseFunctions();
        }
        return sInstance;
    }

    @NonNull
    public HttpsCallableReference getHttpsCallable(@NonNull String name) {
        return new HttpsCallableReference(name);
    }
}
