package jp.co.renrirex.playground.map.result;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.Screens;
import jp.co.renrirex.playground.TestSupport;

/** Seeding, reading and tapping the app's screens, for the result, live map and comment tests. */
final class Ui {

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

    /** A {"$timestamp": ...} value the given number of seconds from now (negative: in the past), in whole seconds so that the spans between two values are exact. */
    static String at(long secondsFromNow) {
        return "{\"$timestamp\": \"" + Instant.now().truncatedTo(ChronoUnit.SECONDS).plusSeconds(secondsFromNow) + "\"}";
    }

    /** The visible texts of each row of a ListView, as its adapter draws them. */
    static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(Screens.texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /**
     * The row views of the list, each brought on screen and left until the app's lookups for it
     * (user names, counts) have arrived.
     */
    static List<View> settledRows(Activity activity, RecyclerView list) {
        TestSupport.settle();
        Screens.layout(activity);
        List<View> rows = new ArrayList<>();
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            Screens.row(list, i);
            TestSupport.settle();
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }
}
