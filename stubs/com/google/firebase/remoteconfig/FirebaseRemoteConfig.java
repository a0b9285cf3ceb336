// Stand-in for Firebase Remote Config: there is no config server here, so the values are the
// defaults last set (from the app's defaults XML resource, or a map). fetchAndActivate succeeds and
// activates nothing new. Getters read a key's value, or the type's static default when the key
// has none ("", 0, 0.0, false). Tasks complete on the main looper.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig sInstance;

    private final Map<String, String> mValues = new HashMap<>();
    private FirebaseRemoteConfigSettings mSettings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig() {
    }

    @NonNull
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    @NonNull
    public Task<Void> setConfigSettingsAsync(@NonNull FirebaseRemoteConfigSettings settings) {
        synchronized (this) {
            mSettings = settings;
        }
        return done(null, null);
    }

    /**
     * Reads a defaults XML resource: a defaultsMap element holding entry elements, each with a
     * key and a value element. They replace earlier defaults and are in place as soon as this
     * returns.
     */
    @NonNull
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> defaults;
        try {
            Context context = applicationContext();
            try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
                defaults = readDefaults(parser);
            }
        } catch (Exception e) {
            return done(null, e);
        }
        synchronized (this) {
            mValues.clear();
            mValues.putAll(defaults);
        }
        return done(null, null);
    }

    @NonNull
    public Task<Void> setDefaultsAsync(@NonNull Map<String, Object> defaults) {
        synchronized (this) {
            mValues.clear();
            for (Map.Entry<String, Object> e : defaults.entrySet()) {
                // Each value is stored as String.valueOf of it, so a byte[] default becomes the
                // array's identity text rather than its contents; the real method decodes a byte[]
                // value as text and calls toString on other values.
                mValues.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return done(null, null);
    }

    /** No server: succeeds, and nothing new is activated (false). */
    @NonNull
    public Task<Boolean> fetchAndActivate() {
        return done(false, null);
    }

    @NonNull
    public synchronized String getString(@NonNull String key) {
        String value = mValues.get(key);
        return value == null ? "" : value;
    }

    public synchronized long getLong(@NonNull String key) {
        String value = mValues.get(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public synchronized double getDouble(@NonNull String key) {
        String value = mValues.get(key);
        if (value == null) {
            return 0.0;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public synchronized boolean getBoolean(@NonNull String key) {
        String value = mValues.get(key);
        if (value == null) {
            return false;
        }
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "1":
            case "true":
            case "t":
            case "yes":
            case "y":
            case "on":
                return true;
            default:
                return false;
        }
    }

    private static Map<String, String> readDefaults(XmlPullParser parser) throws Exception {
        Map<String, String> defaults = new HashMap<>();
        String element = null;
        String key = null;
        String value = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                element = parser.getName();
                if ("entry".equals(element)) {
                    key = null;
                    value = null;
                }
            } else if (event == XmlPullParser.TEXT) {
                if ("key".equals(element)) {
                    key = (key == null ? "" : key) + parser.getText();
                } else if ("value".equals(element)) {
                    value = (value == null ? "" : value) + parser.getText();
                }
            } else if (event == XmlPullParser.END_TAG) {
                if ("entry".equals(parser.getName()) && key != null) {
                    defaults.put(key.trim(), value == null ? "" : value);
                }
                element = null;
            }
        }
        return defaults;
    }

    private static Context applicationContext() throws ReflectiveOperationException {
        Object app = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        if (app == null) {
            throw new IllegalStateException("No application is running");
        }
        return (Context) app;
    }

    private static <T> Task<T> done(T result, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                source.setException(error);
            } else {
                source.setResult(result);
            }
        });
        return source.getTask();
    }
}
