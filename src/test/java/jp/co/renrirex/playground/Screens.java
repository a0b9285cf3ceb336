/*
 * Holds test helpers shared by the screen tests. They lay out a window at a fixed 1080x2400 size,
 * collect the visible texts of a view tree, and read or tap RecyclerView rows and MaterialDrawer
 * items. They also pop the intents that an activity started and read a store document after
 * settling. Callers must lay out (or call the helpers that do so) before a row lookup, because
 * view holders exist only for laid-out positions.
 */
package jp.co.renrirex.playground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Test helpers for what a screen shows and what it starts. */
public final class Screens {
    private Screens() {
    }

    /** Measures and lays out the activity's window as a 1080x2400 screen would. */
    public static void layout(Activity activity) {
        // EXACTLY specs force the decor view to the full size whatever its content asks for, and
        // layout then places it at the origin.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2400);
    }

    /** The texts of the visible TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Both INVISIBLE and GONE subtrees are skipped, along with all of their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty and null texts are left out, so a blank label adds no entry.
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first, parent before children, which gives the order of the views in the tree.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The visible texts of each row of the list, one entry per adapter position. */
    public static List<List<String>> rows(Activity activity, RecyclerView list) {
        // Settles and lays out first, so the count and the row views reflect the latest data.
        TestSupport.settle();
        layout(activity);
        List<List<String>> rows = new ArrayList<>();
        // A list with no adapter yields an empty result instead of failing.
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            rows.add(texts(row(list, i)));
        }
        return rows;
    }

    /** The texts of all rows, flattened. */
    public static List<String> allTexts(Activity activity, RecyclerView list) {
        List<String> all = new ArrayList<>();
        for (List<String> row : rows(activity, list)) {
            all.addAll(row);
        }
        return all;
    }

    /** The title_text of each row that has one, in list order (header and footer rows have none). */
    public static List<String> titles(Activity activity, RecyclerView list) {
        TestSupport.settle();
        layout(activity);
        List<String> titles = new ArrayList<>();
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            // Rows whose item view has no title_text return null here and are skipped, so the
            // result can be shorter than the adapter count.
            TextView title = row(list, i).findViewById(R.id.title_text);
            if (title != null) {
                titles.add(String.valueOf(title.getText()));
            }
        }
        return titles;
    }

    /** Taps the first row that shows the given text. */
    public static void clickRow(Activity activity, RecyclerView list, String text) {
        // Uses adapter positions and scrolling, so it also reaches rows off screen, unlike
        // clickRowWithText.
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
    public static View row(RecyclerView list, int position) {
        // Re-measures and re-lays out at the list's current size so the scrolled-to holder is
        // attached. This needs the list to have been laid out already, or its width and height
        // would be zero.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // Returns null when the position is not attached after the layout pass, which becomes an
        // AssertionError naming the position.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new AssertionError("row " + position + " was not laid out");
        }
        return holder.itemView;
    }

    /** The text of the activity's TextView with this id. */
    public static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** Clicks the laid-out row of the RecyclerView that shows the given text. */
    public static void clickRowWithText(Activity activity, RecyclerView recyclerView, String text) {
        layout(activity);
        // Looks only at children already attached after layout, so a row scrolled out of view is
        // not found. It does not settle after the click; callers settle themselves.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View row = recyclerView.getChildAt(i);
            if (texts(row).contains(text)) {
                row.performClick();
                return;
            }
        }
        fail("No row shows \"" + text + "\"; rows show " + texts(recyclerView));
    }

    /** Taps the drawer item with the given identifier, as a finger on its row would. */
    public static void clickDrawerItem(DrawerActivity activity, long identifier) {
        // Settling and laying out first gives the drawer list view holders for its items.
        TestSupport.settle();
        layout(activity);
        RecyclerView.ViewHolder holder = drawerRow(activity, identifier);
        holder.itemView.performClick();
        TestSupport.settle();
    }

    /** Whether the drawer row with the given identifier shows its badge. */
    public static boolean drawerBadgeShown(DrawerActivity activity, long identifier) {
        layout(activity);
        View badge = drawerRow(activity, identifier).itemView
                .findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_badge);
        // A missing badge view counts as not shown, the same as a hidden one.
        return badge != null && badge.getVisibility() == View.VISIBLE;
    }

    private static RecyclerView.ViewHolder drawerRow(DrawerActivity activity, long identifier) {
        RecyclerView list = activity.mDrawer.getRecyclerView();
        // mDrawer maps the item identifier to an adapter position;
        // findViewHolderForAdapterPosition then returns null unless that row is laid out, which
        // the assertion reports.
        int position = activity.mDrawer.getPosition(identifier);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("drawer row " + identifier, holder);
        return holder;
    }

    /** Forgets the activities started so far (permission requests and the like). */
    public static void drainStarted(Activity activity) {
        // Each call pops one started intent, so the loop ends once the queue is empty.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop it
        }
    }

    /** The next started activity that is not a permission request, or null. */
    public static Intent nextStarted(Activity activity) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // Intents without a component are consumed and dropped, so they cannot be read
            // afterwards.
            if (intent.getComponent() != null) {
                return intent;
            }
        }
        return null;
    }

    /** Builds the activity that the screen started next (permission requests aside), checking its class. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = nextStarted(from);
        assertNotNull(from.getClass().getSimpleName() + " started no activity", intent);
        // The component class must match exactly; a subclass of expected would fail.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(expected, intent).setup().get();
        TestSupport.settle();
        return next;
    }

    /** Reads a document of the Firestore stand-in. */
    public static DocumentSnapshot document(String path) {
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().document(path).get();
        // get() is only queued, so settle() runs before getResult reads the finished task.
        TestSupport.settle();
        assertNotNull(path, task.getResult());
        return task.getResult();
    }
}
