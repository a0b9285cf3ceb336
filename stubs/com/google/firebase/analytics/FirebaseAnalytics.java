// Stand-in for Google Analytics for Firebase: no analytics server here. Logged events are kept in
// a list, in order, with a copy of their parameters. Event names that the service would reject
// (not 1-40 letters, digits and underscores starting with a letter, or a reserved prefix) are
// dropped, as the service drops them.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public final class FirebaseAnalytics {
    private static final Pattern NAME = Pattern.compile("[a-zA-Z][a-zA-Z0-9_]{0,39}");

    private static FirebaseAnalytics sInstance;

    private final List<Pair<String, Bundle>> mEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    @NonNull
    public static synchronized FirebaseAnalytics getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(@NonNull String name, @Nullable Bundle params) {
        // Only the name's form and three prefixes are checked here; Firebase also drops its
        // reserved event names, such as first_open and session_start, and limits parameter names
        // and values, which this stub keeps as given.
        if (name == null || !NAME.matcher(name).matches() || name.startsWith("firebase_")
                || name.startsWith("google_") || name.startsWith("ga_")) {
            return;
        }
        synchronized (this) {
            mEvents.add(new Pair<>(name, params == null ? new Bundle() : new Bundle(params)));
        }
    }

    /** Stand-in accessor (not in the Firebase API): the events logged so far, oldest first. */
    @NonNull
    public synchronized List<Pair<String, Bundle>> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(mEvents));
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";

        protected Event() {
        }
    }

    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";

        protected Param() {
        }
    }
}
