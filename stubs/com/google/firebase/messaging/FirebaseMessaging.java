// Stand-in for Firebase Cloud Messaging: no push server here. Topic subscriptions are kept in a
// set, and the device has one registration token for the life of the process. Tasks complete on
// the main looper.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseMessaging {
    private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static final String TOKEN_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    private static FirebaseMessaging sInstance;

    private final Set<String> mTopics = new LinkedHashSet<>();
    private String mToken;

    private FirebaseMessaging() {
    }

    @NonNull
    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging();
        }
        return sInstance;
    }

    @NonNull
    public Task<Void> subscribeToTopic(@NonNull String topic) {
        return update(topic, true);
    }

    @NonNull
    public Task<Void> unsubscribeFromTopic(@NonNull String topic) {
        return update(topic, false);
    }

    @NonNull
    public Task<String> getToken() {
        String token;
        synchronized (this) {
            if (mToken == null) {
                SecureRandom random = new SecureRandom();
                StringBuilder sb = new StringBuilder();
                // The token is random text made on the device and never registered anywhere, so
                // unlike a real FCM token no message can be addressed to it.
                for (int i = 0; i < 152; i++) {
                    sb.append(TOKEN_CHARS.charAt(random.nextInt(TOKEN_CHARS.length())));
                }
                mToken = sb.toString();
            }
            token = mToken;
        }
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(token));
        return source.getTask();
    }

    /** Stand-in accessor (not in the Firebase API): the topics subscribed to now. */
    @NonNull
    public synchronized Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(mTopics));
    }

    private Task<Void> update(String topic, boolean subscribe) {
        String name = topic != null && topic.startsWith("/topics/")
                ? topic.substring("/topics/".length()) : topic;
        if (name == null || !TOPIC.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        // Only the local set changes, so the task never fails, whereas the real library sends the
        // change to the FCM server and its task can fail, for example without a network.
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (subscribe) {
                    mTopics.add(name);
                } else {
                    mTopics.remove(name);
                }
            }
            source.setResult(null);
        });
        return source.getTask();
    }
}
