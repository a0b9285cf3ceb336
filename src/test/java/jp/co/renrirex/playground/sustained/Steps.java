/*
 * Test steps shared by the sustained, photo and beacon tests, all working on the Robolectric
 * application and its main looper. They drain Robolectric's started-activity and started-service
 * queues to build the next screen or run LocationService. They also find and tap views by their
 * shown text, block on Firebase tasks, sign a user up and feed GPS fixes to the LocationManager.
 * Calls that change state end with TestSupport.settle, so posted work has run before the test
 * asserts.
 */
package jp.co.renrirex.playground.sustained;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.co.renrirex.playground.Screens;
import jp.co.renrirex.playground.TestSupport;
import jp.co.renrirex.playground.location.LocationService;

/** Small helpers the sustained/camera/beacon tests share: screens, rows, the device's location. */
final class Steps {
    private Steps() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Like Screens.follow, skipping any other screens {@code from} started before it. */
    static <T extends Activity> T followAmong(Activity from, Class<T> expected) {
        // Each started intent is taken off the queue whether it matches or not, so skipped screens
        // are gone for later follow calls. The first intent naming expected is built, set up and
        // settled; if the queue runs out first, the test fails.
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null
                    && expected.getName().equals(intent.getComponent().getClassName())) {
                T activity = Robolectric.buildActivity(expected, intent).setup().get();
                TestSupport.settle();
                return activity;
            }
        }
        throw new AssertionError(expected.getSimpleName() + " was not started");
    }

    /** Taps the row (the nearest clickable ancestor) that shows the given text. */
    static void tapText(Activity activity, String text) {
        // Screens.layout runs first, then the whole decor view is searched.
        Screens.layout(activity);
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            fail("no view shows \"" + text + "\"");
        }
        // Climbs from the matching text view to the first view, itself included, that has an
        // OnClickListener. A row whose text sits inside a clickable container is therefore clicked
        // through that container.
        while (view != null && !view.hasOnClickListeners()) {
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        assertNotNull("nothing clickable around \"" + text + "\"", view);
        view.performClick();
        TestSupport.settle();
    }

    static View findText(View view, String text) {
        // Searches depth-first, children in index order, and returns the first TextView whose text
        // equals the string exactly, or null when none does.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** True when the dialog shown last holds a view with this text. */
    static boolean latestDialogShows(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A dismissed dialog does not count, even if it is the latest one.
        return dialog != null && dialog.isShowing()
                && findText(dialog.getWindow().getDecorView(), text) != null;
    }

    /** Runs the main looper until the task is done and returns its result. */
    static <T> T await(Task<T> task) {
        // Allows up to 50 settle rounds. A task still pending after that is reported as failed,
        // because isSuccessful is false for an incomplete task.
        for (int i = 0; i < 50 && !task.isComplete(); i++) {
            TestSupport.settle();
        }
        if (!task.isSuccessful()) {
            throw new AssertionError("task failed", task.getException());
        }
        return task.getResult();
    }

    /** A signed-up (not anonymous) user; returns the uid. */
    static String signUp(String email) {
        // Every test user gets the same password. Creating the account signs it in, so getUid
        // returns the new user's id.
        await(FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret-pass"));
        return FirebaseAuth.getInstance().getUid();
    }

    /**
     * Fine, coarse and background location, granted to the application without any dialog.
     */
    static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** Runs the location service with the start intent the map screen sent. */
    static void runStartedLocationService() {
        Intent intent;
        // Takes started-service intents off the queue until the one that starts LocationService
        // with ACTION_START_NO_TIME_LIMIT; any others are dropped. The service is created and
        // handed that intent with flags 0 and start id 1.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && LocationService.class.getName().equals(intent.getComponent().getClassName())
                    && LocationService.ACTION_START_NO_TIME_LIMIT.equals(intent.getAction())) {
                Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
                TestSupport.settle();
                return;
            }
        }
        fail("the map screen did not start the location service");
    }

    /** The device's GPS reports this position now. */
    static void deviceAt(double latitude, double longitude) {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A fix with 5 m accuracy, dated now by the wall clock.
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // A new fix comes a while after the last one (updates are asked at most once a second).
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        // Stamped again after idling: the 5 s idle moved the elapsed-realtime clock, so the first
        // stamp would date the fix 5 s back.
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // The provider is enabled before the fix is simulated, so GPS listeners receive it.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
        TestSupport.settle();
    }
}
