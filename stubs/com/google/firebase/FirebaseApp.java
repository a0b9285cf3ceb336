// Stand-in for Firebase's FirebaseApp: the default app of the process, holding the application
// context and its FirebaseOptions. Like the real library's start-up provider, getInstance()
// initialises it from the running Application when nothing has done so yet.
package com.google.firebase;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

public class FirebaseApp {

    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static FirebaseApp defaultApp;

    private final Context applicationContext;
    private final FirebaseOptions options;

    private FirebaseApp(Context applicationContext, FirebaseOptions options) {
        this.applicationContext = applicationContext;
        this.options = options;
    }

    /** Initialises the default app from the context's resources; returns the existing one if any. */
    @NonNull
    public static synchronized FirebaseApp initializeApp(@NonNull Context context) {
        // Always builds the app, even when google_app_id is absent, whereas the library's
        // initializeApp(Context) gives null when it cannot load options from resources.
        if (defaultApp == null) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            defaultApp = new FirebaseApp(app, FirebaseOptions.fromResources(app));
        }
        return defaultApp;
    }

    @NonNull
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            Application application = currentApplication();
            if (application == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                        + "Make sure to call FirebaseApp.initializeApp(Context) first.");
            }
            initializeApp(application);
        }
        return defaultApp;
    }

    private static Application currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app instanceof Application ? (Application) app : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    @NonNull
    public Context getApplicationContext() {
        return applicationContext;
    }

    @NonNull
    public String getName() {
        return DEFAULT_APP_NAME;
    }

    @NonNull
    public FirebaseOptions getOptions() {
        return options;
    }
}
