/*
 * Serves as a manual launcher rather than an assertion test. It builds DrawerActivity under
 * Robolectric, pumps the main looper, and prints every visible text of the window. It then draws
 * the decor view into a bitmap and writes it as a PNG. The output path comes from the
 * playground.screenshot property and falls back to target/start.png.
 */
package jp.co.renrirex.playground;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: Robolectric, the Android host here, launches the manifest's launcher
 * activity (DrawerActivity) on the Firestore stand-in's data from the JSON file that the system
 * property playground.firestore.data names, prints the texts that the screen shows and saves a
 * screenshot to the file that playground.screenshot names (target/start.png by default).
 * Not a test: surefire runs it only when asked by name (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        FirebaseFirestore.getInstance();
        Activity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // Ten rounds, each running the main looper's queued tasks and then sleeping 100 ms, give
        // about one second for work that posts back to the main thread to reach the screen.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        // Same visible-only, depth-first walk as Screens.texts, so the printed order follows the
        // view tree.
        collectTexts(root, texts);
        System.out.println("=== " + activity.getClass().getSimpleName() + " shows:");
        for (String text : texts) {
            System.out.println(text);
        }
        File out = new File(System.getProperty("playground.screenshot", "target/start.png"));
        // Bitmap.createBitmap rejects a zero width or height, so each side is at least 1 even if
        // the root was never sized.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        // The class-level NATIVE graphics mode makes draw produce real pixels rather than an empty
        // canvas.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // The quality argument is ignored for lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("=== screenshot: " + out.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
