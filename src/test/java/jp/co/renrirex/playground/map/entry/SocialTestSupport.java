/*
 * Gives the social tests one shared set of steps: reset shared state, make and sign in users, seed
 * and read Firestore, then find and tap views. fresh runs first in each test, then signUp, then
 * load, because the JSON passed to load needs the uids that signUp returns. Every step that starts
 * a Task calls TestSupport.settle() before anything reads it, so getResult and getUid see the
 * finished work. The view helpers lay the window out before searching, then walk the whole tree
 * through findAll and collect. The dialog helpers read Robolectric's list of shown dialogs, where
 * the newest is last.
 */
package jp.co.renrirex.playground.map.entry;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.TestSupport;
import jp.co.renrirex.playground.map.group.GroupCommentListener;
import jp.co.renrirex.playground.map.group.MembershipListener;
import jp.co.renrirex.playground.map.messaging.PrivatePostListener;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.CurrentUserInfo;

/**
 * What the entry, group and messaging tests share: users in the Auth stand-in, data with their
 * ids, reading the store back, and finding and tapping views, drawer rows and dialog items.
 */
public final class SocialTestSupport {
    /**
     * All accounts share one password, so signIn only needs the e-mail, and it only works for
     * accounts that signUp made.
     */
    private static final String PASSWORD = "secret123";

    /**
     * Only static helpers; no instances.
     */
    private SocialTestSupport() {
    }

    /**
     * Empties the stand-ins, the app's process-wide listeners and the app's preferences (read dates
     * of posts and comments), which all outlive one test: RenriRexPreferences keeps the preferences
     * of the first test's application.
     */
    public static void fresh() throws IOException {
        // clearPreferences reaches a static field, so it clears the preferences the app actually
        // reads, not just the current application's file.
        clearPreferences();
        // Nothing is seeded here; tests seed with load once their users exist.
        TestSupport.freshStore(null);
        // These listeners and CurrentUserInfo live in static state, so without the resets the
        // previous test's user and data would still be in them.
        EntryListener.reset();
        PrivatePostListener.reset();
        MembershipListener.reset();
        GroupCommentListener.reset();
        CurrentUserInfo.getInstance().clear();
    }

    /** Makes an e-mail account, which is left signed in; returns its uid. */
    public static String signUp(String email) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, PASSWORD);
        TestSupport.settle();
        // The uid is read after settle, when the new account has become the signed-in user.
        return FirebaseAuth.getInstance().getUid();
    }

    /**
     * Uses the shared password, then settles so the caller sees the new auth state.
     */
    public static void signIn(String email) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, PASSWORD);
        TestSupport.settle();
    }

    /**
     * Signs in as if on another phone: the app keeps read dates per device, not per user, so the
     * first user's reading must not count for the second.
     */
    public static void signInOnOtherDevice(String email) {
        // Cleared before signing in, so the second user's screens read no dates left behind by the
        // first user.
        clearPreferences();
        signIn(email);
    }

    private static void clearPreferences() {
        try {
            // sPreferences is private and static: setAccessible opens it and get(null) reads it
            // without an instance. If the field is renamed, NoSuchFieldException fails the test as
            // an AssertionError.
            Field field = RenriRexPreferences.class.getDeclaredField("sPreferences");
            field.setAccessible(true);
            ((SharedPreferences) field.get(null)).edit().clear().commit();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Loads JSON documents (example-data.json format) after replacing each key of ids by its value. */
    public static void load(String json, Map<String, String> ids) throws IOException {
        // Plain text replacement over the whole JSON, in the map's order. For example, {"owner1"
        // -> uid} turns "owner": "owner1" into the real uid; any other text holding a key changes
        // too.
        for (Map.Entry<String, String> id : ids.entrySet()) {
            json = json.replace(id.getKey(), id.getValue());
        }
        // loadJson takes a File, so the text is written out as UTF-8 first.
        File file = File.createTempFile("social", ".json");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        FirebaseFirestore.getInstance().loadJson(file);
        // The file is only needed for the read; settle then lets the loaded writes land before the
        // test goes on.
        file.delete();
        TestSupport.settle();
    }

    public static List<DocumentSnapshot> docs(Query query) {
        // The Task completes only when the main looper runs, so settle must come before getResult.
        // A query that matches nothing gives an empty list.
        Task<QuerySnapshot> task = query.get();
        TestSupport.settle();
        return task.getResult().getDocuments();
    }

    public static DocumentSnapshot doc(String path) {
        // A missing document still gives a snapshot, one whose exists() is false.
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().document(path).get();
        TestSupport.settle();
        return task.getResult();
    }

    /** Lays the activity's window out on a tall screen, so every list row gets a view. */
    public static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // A 4000-pixel-tall window lets a RecyclerView bind all its rows, not just a phone
        // screen's worth.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 4000);
    }

    /** The view of a list's row at an adapter position, after laying the activity out. */
    public static View row(Activity activity, int listId, int position) {
        layout(activity);
        RecyclerView list = activity.findViewById(listId);
        // This is null for any position without a bound view, for example one past the adapter's
        // count.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new AssertionError("No row " + position);
        }
        return holder.itemView;
    }

    public static String text(View row, int id) {
        // Fails with ClassCastException if id is not a TextView, and NullPointerException if the
        // row lacks it.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The drawer's row (materialdrawer) that has this name. */
    public static View drawerRow(Activity drawer, int nameRes) {
        layout(drawer);
        String name = drawer.getString(nameRes);
        // Only TextViews with the library's name id count; the row is that label's parent view.
        for (TextView text : findAll(drawer.getWindow().getDecorView(), TextView.class)) {
            if (text.getId() == com.mikepenz.materialdrawer.R.id.material_drawer_name
                    && name.contentEquals(text.getText())) {
                return (View) text.getParent();
            }
        }
        throw new AssertionError("No drawer row " + name);
    }

    public static boolean drawerBadgeShown(Activity drawer, int nameRes) {
        // A GONE or INVISIBLE badge container both count as not shown.
        return drawerRow(drawer, nameRes)
                .findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_badge_container)
                .getVisibility() == View.VISIBLE;
    }

    /** Taps the drawer's row and returns the Intent the drawer started. */
    public static Intent tapDrawerRow(Activity drawer, int nameRes) {
        // Each call removes the intent it returns, so the empty loop drains the queue and the next
        // intent is the tap's.
        while (shadowOf(drawer).getNextStartedActivity() != null) {
            // drop what the drawer started before (licence, permissions)
        }
        drawerRow(drawer, nameRes).performClick();
        Intent intent = shadowOf(drawer).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("The drawer started nothing");
        }
        return intent;
    }

    /** The newest dialog of this type that is on screen. */
    public static <T extends Dialog> T latest(Class<T> type) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the end, newest first; isShowing skips dialogs that were shown and since
        // closed.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (type.isInstance(dialogs.get(i)) && dialogs.get(i).isShowing()) {
                return type.cast(dialogs.get(i));
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " shown");
    }

    /** Taps the item with this label in the newest list dialog. */
    public static void chooseItem(String label) {
        AlertDialog dialog = latest(AlertDialog.class);
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by String.valueOf, so by their toString; the first match is
            // tapped, with position and id both i.
            if (label.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                return;
            }
        }
        throw new AssertionError("No item " + label);
    }

    /** The texts of every dialog on screen. */
    public static String shownDialogText() {
        // One line per TextView, only for dialogs still showing, in the order they were shown; it
        // is empty when none are.
        StringBuilder sb = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                for (TextView text : findAll(dialog.getWindow().getDecorView(), TextView.class)) {
                    sb.append(text.getText()).append('\n');
                }
            }
        }
        return sb.toString();
    }

    /** The first view under root that is a TextView showing exactly this text. */
    public static TextView findText(View root, String text) {
        for (TextView view : findAll(root, TextView.class)) {
            // isShown needs the view and every ancestor visible, so hidden text is skipped.
            if (text.contentEquals(view.getText()) && view.isShown()) {
                return view;
            }
        }
        throw new AssertionError("Nothing shows " + text);
    }

    public static boolean showsText(View root, String text) {
        // Same match as findText, but a miss gives false instead of a failure.
        for (TextView view : findAll(root, TextView.class)) {
            if (text.contentEquals(view.getText()) && view.isShown()) {
                return true;
            }
        }
        return false;
    }

    public static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order and depth first: the root comes before its children, and children go in index
        // order.
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }
}
