/*
 * Saves the device's push token on the signed-in user's document. The uid is read first, the token
 * is fetched asynchronously, and the write happens in the callback only if the same user is still
 * signed in.
 */
package jp.co.renrirex.playground.util;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

/**
 * Firebase Cloud Messaging helpers.
 */
public class FcmUtils {

    private static final String TAG = "FcmUtils";

    private FcmUtils() {
    }

    /**
     * Fetches this device's FCM registration token and stores it in the signed-in user's
     * users/{uid} document (fcmToken, fcmTokenUpdated), merged into the existing fields, so that
     * push messages can be addressed to the user. Does nothing without a signed-in user; failures
     * are only logged.
     */
    public static void updateFcmToken() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }
        // The document path uses this uid, captured before the asynchronous fetch.
        final String uid = user.getUid();
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w(TAG, "Fetching the FCM token failed", task.getException());
                return;
            }
            String token = task.getResult();
            // A null or empty token is skipped, so the stored token is never overwritten with
            // nothing.
            if (TextUtils.isEmpty(token)) {
                return;
            }
            // The user may have signed out or changed while the token was fetched.
            FirebaseUser current = FirebaseAuth.getInstance().getCurrentUser();
            if (current == null || !uid.equals(current.getUid())) {
                return;
            }
            Map<String, Object> data = new HashMap<>();
            data.put("fcmToken", token);
            // serverTimestamp is filled in by Firestore with the server's time when the write
            // lands, not with the device clock.
            data.put("fcmTokenUpdated", FieldValue.serverTimestamp());
            // Success is not observed; only a failed write is logged.
            FirestoreUtils.getRootCollection("users").document(uid)
                    .set(data, SetOptions.merge())
                    .addOnFailureListener(e -> Log.w(TAG, "Saving the FCM token failed", e));
        });
    }
}
