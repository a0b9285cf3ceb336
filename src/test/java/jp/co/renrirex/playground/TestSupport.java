package jp.co.renrirex.playground;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Test helpers: fresh stand-in data, and running the main looper until the app's work settles. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Empties the Firestore and Auth stand-ins and loads the given JSON documents (see example-data.json). */
    public static FirebaseFirestore freshStore(String json) throws IOException {
        FirebaseFirestore.clearForTests();
        FirebaseAuth.clearForTests();
        FirebaseFirestore store = FirebaseFirestore.getInstance();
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

    /** Runs the main looper until nothing is left, giving background threads a moment in between. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
