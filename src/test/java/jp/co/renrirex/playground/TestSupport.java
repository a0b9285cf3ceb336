/*
 * Prepares each Robolectric test and lets the app's asynchronous work finish. freshStore resets
 * the preferences singleton and FileProvider's folder cache, empties Firestore and Auth, and can
 * load JSON documents through a temporary file. settle alternates idling the main looper with
 * short sleeps, so results that other threads post to the main thread get handled. Tests call
 * freshStore before building any activity and settle after each action.
 */
package jp.co.renrirex.playground;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import jp.co.renrirex.playground.settings.RenriRexPreferences;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Test helpers: fresh stand-in data, and running the main looper until the app's work settles. */
public final class TestSupport {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private TestSupport() {
    }

    /**
     * Empties the Firestore and Auth stand-ins and loads the given JSON documents (see
     * example-data.json). The app's preferences singleton is pointed at this test's application, so
     * nothing that an earlier test saved (a run to restore, a setting, a shared file's folder) carries
     * over.
     */
    public static FirebaseFirestore freshStore(String json) throws IOException {
        // This runs before the clears on every call, even when json is null, so the preferences
        // and the FileProvider cache always follow the current application.
        resetPreferences();
        FirebaseFirestore.clearForTests();
        FirebaseAuth.clearForTests();
        FirebaseFirestore store = FirebaseFirestore.getInstance();
        // A null json leaves the store empty. loadJson reads from a File, so the text is written
        // to a temporary file first and deleted once it has been loaded.
        if (json != null) {
            File file = File.createTempFile("store", ".json");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            store.loadJson(file);
            file.delete();
        }
        return store;
    }

    /** Points the app's preferences singleton at this test's application (see freshStore). */
    public static void resetPreferences() {
        try {
            Field instance = RenriRexPreferences.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            // The static field is set to null before initInstance is called with this test's
            // application. If the field cannot be found, the result is an AssertionError that
            // fails the test.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        RenriRexPreferences.initInstance(RuntimeEnvironment.getApplication());
        // FileProvider keeps the folders it has read, and each test has a data folder of its own.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until nothing is left, giving background threads a moment in between. */
    public static void settle() {
        // Twenty rounds of idling plus a 20 ms sleep take at least 400 ms. The final idle handles
        // whatever other threads posted during the last sleep.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // This restores the interrupt flag rather than dropping it, and the loop carries
                // on.
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
