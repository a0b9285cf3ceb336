package jp.co.renrirex.playground.map.event;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.TestSupport;

/** Reading and tapping what the app's screens show, for the event tests. */
final class Screens {
    private static final int WIDTH = 1080;
    private static final int HEIGHT = 1920;

    private Screens() {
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

    /** The texts of all rows, flattened. */
    static List<String> allTexts(Activity activity, RecyclerView list) {
        List<String> all = new ArrayList<>();
        for (List<String> row : rows(activity, list)) {
            all.addAll(row);
        }
        return all;
    }

    /** The title_text of each row that has one, in list order (header and footer rows have none). */
    static List<String> titles(Activity activity, RecyclerView list) {
        TestSupport.settle();
        layout(activity);
        List<String> titles = new ArrayList<>();
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            TextView title = row(list, i).findViewById(R.id.title_text);
            if (title != null) {
                titles.add(String.valueOf(title.getText()));
            }
        }
        return titles;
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

    /** The next activity that the screen started; fails when it started none. */
    static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(activity.getClass().getSimpleName() + " started no activity");
        }
        return intent;
    }
}
