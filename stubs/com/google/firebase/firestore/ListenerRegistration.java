// Stand-in for Firebase Cloud Firestore's ListenerRegistration: the handle that stops a snapshot
// listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    /** Stops the listener; no event is delivered after this returns. Calling it twice is harmless. */
    void remove();
}
