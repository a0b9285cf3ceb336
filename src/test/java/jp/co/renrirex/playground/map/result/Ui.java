package jp.co.renrirex.playground.map.result;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.TestSupport;

/** Seeding, reading and tapping the app's screens, for the result, live map and comment tests. */
final class Ui {
    private static final int WIDTH = 1080;
    private static final int HEIGHT = 1920;

    private Ui() {
    }

    /**
     * Adds JSON documents (example-data.json's format) to the store, keeping what is there and who
     * is signed in. A comma after the last document is allowed.
     */
    static void load(String json) throws IOException {
        json = json.replaceAll(",\\s*}\\s*$", "}");
        File file = File.createTempFile("seed", ".json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        FirebaseFirestore.getInstance().loadJson(file);
        file.delete();
    }

    /** A {"$timestamp": ...} value the given number of seconds from now (negative: in the past). */
    static String at(long secondsFromNow) {
        return "{\"$timestamp\": \"" + Instant.now().plusSeconds(secondsFromNow) + "\"}";
    }

    /** Measures and lays out the whole window, as a frame would. */
    static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, WIDTH, HEIGHT);
    }

    /** The visible texts of each row of the list, one entry per adapter position. */
    static List<List<String>> rows(Activity activity, RecyclerView list) {
        TestSupport.settle();
        layout(activity);
        List<List<String>> rows = new ArrayList<>();
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            rows.add(texts(row(list, i)));
        }
        return rows;
    }

    /** The visible texts of each row of a ListView, as its adapter draws them. */
    static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /**
     * The row views of the list, each brought on screen and left until the app's lookups for it
     * (user names, counts) have arrived.
     */
    static List<View> settledRows(Activity activity, RecyclerView list) {
        TestSupport.settle();
        layout(activity);
        List<View> rows = new ArrayList<>();
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            row(list, i);
            TestSupport.settle();
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    /** Taps the first row that shows the given text. */
    static void clickRow(Activity activity, RecyclerView list, String text) {
        List<List<String>> rows = rows(activity, list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                row(list, i).performClick();
                TestSupport.settle();
                return;
            }
        }
        throw new AssertionError("no row shows \"" + text + "\" in " + rows);
    }

    /** The view of one adapter position, brought on screen. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new AssertionError("row " + position + " was not laid out");
        }
        return holder.itemView;
    }

    /** The non-empty texts of the visible TextViews under a view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static void collect(View view, List<String> texts) {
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
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Forgets the activities that the screen started so far. */
    static void drainStarted(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // keep draining
        }
    }

    /** Builds the activity that the given screen started last, with the app's own intent. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(expected, intent).setup().get();
        TestSupport.settle();
        return next;
    }
}
