// Stand-in for Firebase's FirebaseOptions: the project settings of a FirebaseApp, read from the
// app's string resources google_api_key, google_app_id and project_id (null when absent).
package com.google.firebase;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class FirebaseOptions {

    private final String apiKey;
    private final String applicationId;
    private final String projectId;

    private FirebaseOptions(String apiKey, String applicationId, String projectId) {
        this.apiKey = apiKey;
        this.applicationId = applicationId;
        this.projectId = projectId;
    }

    static FirebaseOptions fromResources(@NonNull Context context) {
        // A missing google_app_id only leaves the application id null here, whereas the library's
        // FirebaseOptions.fromResource returns null and gives no options at all.
        return new FirebaseOptions(stringResource(context, "google_api_key"),
                stringResource(context, "google_app_id"),
                stringResource(context, "project_id"));
    }

    private static String stringResource(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : resources.getString(id);
    }

    @Nullable
    public String getApiKey() {
        return apiKey;
    }

    @Nullable
    public String getApplicationId() {
        return applicationId;
    }

    @Nullable
    public String getProjectId() {
        return projectId;
    }
}
