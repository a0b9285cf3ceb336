/*
 * An unknown class name fails in startActivity with the platform's ActivityNotFoundException; null
 * extras start the screen with none.
 */
package jp.co.renrirex.playground;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the screen that an intent names by class (the "start_activity" extra of a notification),
 * handing on all of the intent's extras.
 */
public class StartActivityHelper {
    public static void startActivity(String className, Bundle extras, Activity activity) {
        Intent intent = new Intent();
        intent.setClassName(activity, className);
        if (extras != null) {
            intent.putExtras(extras);
            // Removed after the copy so the started screen does not receive its own routing key.
            intent.removeExtra("start_activity");
        }
        activity.startActivity(intent);
    }
}
