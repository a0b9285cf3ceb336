/*
 * Drives paid-course purchase, the subscription paywall, purchase and sales histories, ticket
 * passcodes and the paid-status checks through real screens and utility calls. The store sells
 * nothing, so every purchase attempt ends in a "not possible" message. setUp starts an empty
 * store, signs in a new user whose uid replaces "$UID" in the seeded JSON, and points the
 * Purchases offerings property at a file holding OFFERINGS. Tests seed documents, refresh the
 * signed-in user's info, then tap views found by their text and read back texts, dialogs, toasts
 * and store documents. Helpers poll with waitFor because store and callback work completes only as
 * the test settles.
 */
package jp.co.renrirex.playground.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.revenuecat.purchases.Purchases;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.TestSupport;
import jp.co.renrirex.playground.map.MapActivity;
import jp.co.renrirex.playground.map.editor.AdminActivity;
import jp.co.renrirex.playground.map.event.CategoryActivity;
import jp.co.renrirex.playground.map.event.EventActivity;
import jp.co.renrirex.playground.settings.MainPreferenceActivity;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.PurchaseUtils;
import jp.co.renrirex.playground.util.SubscriptionUtils;
import jp.co.renrirex.playground.util.TicketUtils;

/** Paid courses, the paywall, purchase and sales histories and tickets on a store that never sells. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /** What the store offers: a paid course and the two subscription plans, the player plan first. */
    private static final String OFFERINGS = """
            {"current": "subscription_lite", "offerings": [
              {"id": "courses", "packages": [
                {"id": "jp.co.renrirex.playground.paid_course_01", "type": "CUSTOM",
                 "productId": "jp.example.course01", "price": "¥500", "title": "Course ticket"}]},
              {"id": "subscription_lite", "packages": [
                {"id": "$rc_monthly", "type": "MONTHLY", "productId": "jp.example.lite_month",
                 "price": "¥300", "title": "Player monthly", "description": "PDF maps"},
                {"id": "$rc_annual", "type": "ANNUAL", "productId": "jp.example.lite_year",
                 "price": "¥3,000", "title": "Player yearly"}]},
              {"id": "subscription", "packages": [
                {"id": "$rc_monthly", "type": "MONTHLY", "productId": "jp.example.pro_month",
                 "price": "¥980", "title": "Organizer monthly"}]}
            ]}
            """;

    /** An event whose course "gold" costs the course package; "free" is free. */
    private static final String TRAIL = """
            {
              "events/trail": {"name": "Paid Trail", "country": "jp", "owner": "$UID",
                               "managers": {"$UID": 1}, "public": true},
              "events/trail/categories/gold": {"name": "Gold", "type": "point", "course": "c1",
                                               "public": true, "displayOrder": 1,
                                               "paidItem": {"packageId": "jp.co.renrirex.playground.paid_course_01"}},
              "events/trail/courses/c1": {"name": "Loop", "type": "point", "start": "s", "finish": "f",
                                          "controlList": ["k1"]},
              "events/trail/spots/s": {"name": "Gate", "location": {"$geopoint": [35.65, 139.70]}},
              "events/trail/spots/f": {"name": "Gate", "location": {"$geopoint": [35.65, 139.70]}},
              "events/trail/spots/k1": {"name": "Hill", "location": {"$geopoint": [35.655, 139.705]}}
            }
            """;

    /** Invoices of the trail: Ann's paid course, her pending and expired ones, and Bob's purchase. */
    private static final String INVOICES = """
            {
              "users/bob": {"displayName": "Bob"},
              "invoices/i1": {"user": "$UID", "type": "play", "event": "trail", "eventName": "Paid Trail",
                              "category": "gold", "categoryName": "Gold", "localizedPrice": "¥500",
                              "productName": "Course ticket", "valid": true, "status": "ok",
                              "createdDate": {"$timestamp": "2026-05-01T10:00:00Z"},
                              "expirationDate": {"$timestamp": "2999-01-01T00:00:00Z"}},
              "invoices/i2": {"user": "$UID", "type": "play", "event": "trail", "eventName": "Paid Trail",
                              "category": "gold", "categoryName": "Gold", "localizedPrice": "¥500",
                              "productName": "Course ticket", "valid": false, "status": "pending",
                              "createdDate": {"$timestamp": "2026-05-02T10:00:00Z"},
                              "expirationDate": {"$timestamp": "2999-01-01T00:00:00Z"}},
              "invoices/i3": {"user": "bob", "type": "play", "event": "trail", "eventName": "Paid Trail",
                              "category": "gold", "categoryName": "Gold", "localizedPrice": "¥450",
                              "productName": "Course ticket", "valid": true, "status": "ok",
                              "createdDate": {"$timestamp": "2026-05-03T10:00:00Z"},
                              "expirationDate": {"$timestamp": "2021-06-01T00:00:00Z"}}
            }
            """;

    /**
     * mUid is set in setUp after sign-in; load relies on it to fill in "$UID", so nothing may be
     * loaded before setUp runs.
     */
    private Context mContext;
    private FirebaseFirestore mStore;
    private String mUid;

    @Before
    public void setUp() throws IOException {
        mContext = RuntimeEnvironment.getApplication();
        mStore = TestSupport.freshStore(null);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        TestSupport.settle();
        // The uid can only be read after settle, once the account creation has completed.
        mUid = FirebaseAuth.getInstance().getUid();
        File offerings = File.createTempFile("offerings", ".json");
        write(offerings, OFFERINGS);
        // OFFERINGS is written directly, not through load, so its "$rc_" package ids pass through
        // unchanged.
        System.setProperty(Purchases.OFFERINGS_PROPERTY, offerings.getAbsolutePath());
    }

    @After
    public void tearDown() {
        // The property is process-wide, so it is cleared here to keep the offerings from leaking
        // into other test classes.
        System.clearProperty(Purchases.OFFERINGS_PROPERTY);
    }

    @Test
    public void paidCourseAsksForPurchaseAndDoesNotStartWhenTheStoreRefuses() throws Exception {
        load(TRAIL);
        // The user document must exist before CategoryActivity opens, because the category screen
        // and map screen read the signed-in user's info.
        signedInUser("{\"displayName\": \"Ann\"}");

        Intent intent = new Intent(mContext, CategoryActivity.class)
                .putExtra(CategoryActivity.KEY_EVENT_ID, "trail")
                .putExtra(CategoryActivity.KEY_CATEGORY_ID, "gold")
                .putExtra(CategoryActivity.KEY_PLAY_ENABLED, true);
        Activity category = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        TestSupport.settle();
        assertTrue(screenText(category).contains(mContext.getString(R.string.purchasable)));
        click(category, mContext.getString(R.string.play));
        // Tapping play only records the intent under Robolectric, so the map is built from that
        // intent by hand.
        Intent play = shadowOf(category).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), play.getComponent().getClassName());

        Activity map = Robolectric.buildActivity(MapActivity.class, play).setup().get();
        Button bottom = map.findViewById(R.id.button);
        // The bottom button's label turns into the package price once the offering for the
        // category's packageId has been looked up.
        waitFor(() -> "¥500".contentEquals(bottom.getText()));
        bottom.performClick();
        // The confirmation dialog appears first; only its positive button goes on to the store.
        waitFor(() -> dialogText().contains(mContext.getString(R.string.purchase_category_note)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogText().contains("not possible"));

        // The attempt is kept as an invoice that never became valid; the course stays locked.
        List<DocumentSnapshot> invoices = query(mStore.collection("invoices").whereEqualTo("user", mUid));
        assertEquals(1, invoices.size());
        assertEquals(Boolean.FALSE, invoices.get(0).getBoolean("valid"));
        // status is only checked by prefix, since the text after "error" is not fixed here.
        assertTrue(invoices.get(0).getString("status").startsWith("error"));
        assertEquals("gold", invoices.get(0).getString("category"));
        // The button still shows the price and no activity document exists, so the refused
        // purchase neither unlocked the course nor started play.
        assertEquals("¥500", bottom.getText().toString());
        assertTrue(query(mStore.collection("activities")).isEmpty());
    }

    @Test
    public void paywallListsTheOfferedPlansAndAPurchaseIsNotPossible() throws Exception {
        // The admin type is set so that the settings screen shows the test_purchase entry used at
        // the end of this test.
        signedInUser("{\"displayName\": \"Ann\", \"types\": {\"admin\": true}}");

        FragmentActivity settings = Robolectric.buildActivity(MainPreferenceActivity.class).setup().get();
        TestSupport.settle();
        PreferenceFragmentCompat general = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        general.findPreference("subscription").performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());

        SubscriptionActivity subscription = Robolectric.buildActivity(SubscriptionActivity.class, next).setup().get();
        TestSupport.settle();
        String plans = screenText(subscription);
        // With no active entitlement the current plan reads as free.
        assertTrue(plans, plans.contains(mContext.getString(R.string.current_plan) + ": " + mContext.getString(R.string.free)));
        // The plan row for subscription_lite lists its packages in offering order, monthly before
        // annual, each on its own indented line.
        assertTrue(plans, plans.contains(mContext.getString(R.string.player_plan) + "\n 1 month ¥300\n 1 year ¥3,000"));
        assertTrue(plans, plans.contains(mContext.getString(R.string.organizer_plan) + "\n 1 month ¥980"));

        // click needs a TextView whose whole text equals the string, so the plan's name and
        // package lines are one view.
        click(subscription, mContext.getString(R.string.player_plan) + "\n 1 month ¥300\n 1 year ¥3,000");
        String paywall = screenText(subscription);
        // Only the monthly package has a description, so only its entry carries a third line.
        assertTrue(paywall, paywall.contains("Player monthly\n1 month ¥300\nPDF maps"));
        assertTrue(paywall, paywall.contains("Player yearly\n1 year ¥3,000"));

        click(subscription, "Player monthly");
        TestSupport.settle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("not possible"));
        // A refused purchase leaves the paywall open and the plan inactive.
        assertFalse(subscription.isFinishing());
        assertFalse(planActive());

        // An admin's test purchase: the refused package's button comes back for another try.
        general.findPreference("test_purchase").performClick();
        Activity tester = Robolectric.buildActivity(PurchaseActivity.class, shadowOf(settings).getNextStartedActivity())
                .setup().get();
        TestSupport.settle();
        // consumable_purchase100 is the button that shows the Player monthly package in the tester
        // screen.
        Button monthly = tester.findViewById(R.id.consumable_purchase100);
        monthly.performClick();
        TestSupport.settle();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("not possible"));
        assertEquals("Player monthly - ¥300", monthly.getText().toString());
        // After the refusal the button keeps its label and is enabled again, so it can be tried
        // once more.
        assertTrue(monthly.isEnabled());
    }

    @Test
    public void purchaseHistoryListsOnlyTheUsersValidInvoices() throws Exception {
        load(TRAIL);
        load(INVOICES);
        signedInUser("{\"displayName\": \"Ann\"}");

        FragmentActivity settings = Robolectric.buildActivity(MainPreferenceActivity.class).setup().get();
        TestSupport.settle();
        PreferenceFragmentCompat general = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        general.findPreference("purchase_history").performClick();
        TestSupport.settle();

        // Only the signed-in user's valid invoice appears. i2 is not valid, and i3 belongs to
        // another user.
        List<String> rows = rows(settings, "Paid Trail");
        assertEquals(1, rows.size());
        // The row is title, newline, subtitle; the subtitle starts with price and product name and
        // goes on past another newline.
        assertTrue(rows.get(0), rows.get(0).startsWith("Paid Trail Gold\n¥500 Course ticket\n"));
    }

    @Test
    public void salesHistoryListsTheEventsValidPlayInvoicesWithTheirBuyers() throws Exception {
        load(TRAIL);
        load(INVOICES);
        signedInUser("{\"displayName\": \"Ann\"}");

        Activity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        TestSupport.settle();
        click(admin, "Paid Trail");
        // Tapping the event opens a dialog of actions; chooseItem picks the sales-history entry by
        // its label.
        chooseItem(mContext.getString(R.string.paid_course_sales_history));
        TestSupport.settle();

        // Rows start with the price, so "¥" matches every sales row.
        List<String> rows = rows(admin, "¥");
        assertEquals(2, rows.size());
        // Newest first; the pending invoice is left out.
        assertTrue(rows.get(0), rows.get(0).startsWith("¥450 Gold\n") && rows.get(0).endsWith(" Bob"));
        // i3 is listed although its expiration is past, so the sales history filters on validity,
        // not on expiry. Each row ends with the buyer's displayName from the users documents.
        assertTrue(rows.get(1), rows.get(1).startsWith("¥500 Gold\n") && rows.get(1).endsWith(" Ann"));
    }

    @Test
    public void passcodeUseIsCountedOnTheTicketAndOpensTheEvent() throws Exception {
        // Code 5678 is at its limit (1 of 1), while 1234 has one use left (1 of 2).
        load("""
                {"events/club": {"name": "Club Night", "ticketRequired": "view", "ticket": "t1"},
                 "tickets/t1": {"type": "multiple", "codeLimits": {"1234": 2, "5678": 1},
                                "codeUsages": {"1234": 1, "5678": 1}}}
                """);
        signedInUser("{\"displayName\": \"Ann\"}");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DocumentSnapshot club = get(mStore.document("events/club"));

        // A passcode at its limit is refused and nothing is counted.
        TicketUtils.checkTicketUsage(host, club);
        enterPasscode("5678");
        // The refusal is checked before anything is counted; both usage counts are still unchanged
        // when read after the next code.
        assertTrue(dialogText().contains(mContext.getString(R.string.passcode_exceeded_limit)));

        TicketUtils.checkTicketUsage(host, club);
        enterPasscode("1234");
        // getNextStartedActivity consumes the intent, so the first non-null one is kept in the
        // array the lambda can assign.
        Intent[] started = {null};
        waitFor(() -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
        Intent next = started[0];
        assertEquals(EventActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("club", next.getStringExtra("key_event_id"));
        DocumentSnapshot ticket = get(mStore.document("tickets/t1"));
        // Only the accepted code's count rose, from 1 to 2; the refused code stays at 1.
        assertEquals(List.of(2L, 1L), List.of(ticket.getLong("codeUsages.1234"), ticket.getLong("codeUsages.5678")));
        List<DocumentSnapshot> usages = query(mStore.collection("ticketUsages").whereEqualTo("ticket", "t1"));
        assertEquals(1, usages.size());
        assertEquals(List.of(mUid, "1234"), List.of(usages.get(0).getString("user"), usages.get(0).getString("code")));

        // The user's usage now lets the event open without asking again.
        TicketUtils.checkTicketUsage(host, club);
        TestSupport.settle();
        // The third check finds the user's ticketUsages record and starts EventActivity without
        // showing the passcode dialog.
        assertEquals(EventActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onlyAValidUnexpiredInvoiceOrEntitlementCountsAsPaid() throws Exception {
        load(TRAIL);
        load(INVOICES);
        // The lite entitlement's timestamp lies in the past, so it counts as expired.
        signedInUser("{\"displayName\": \"Ann\", \"entitlements\": {\"lite\": {\"$timestamp\": \"2020-01-01T00:00:00Z\"}}}");

        // Ann: the valid invoice counts, her pending one does not; Bob's expired one does not.
        assertEquals(List.of("gold"), invoiceCategories(mUid));
        // The other user's invoice is valid but already expired, so it is not counted.
        assertEquals(List.of(), invoiceCategories("bob"));
        // An expired plan in the user record and a store that sells nothing leave the plans inactive.
        assertFalse(planActive());
    }

    // ---- helpers ----

    private List<String> invoiceCategories(String userId) {
        List<String> categories = new ArrayList<>();
        // The callback cannot assign a local variable, so one-element arrays carry its result and
        // completion flag out to the waiting loop.
        boolean[] done = {false};
        PurchaseUtils.getValidInvoices(userId, "trail", "gold", (invoices, e) -> {
            assertNull(e);
            invoices.forEach(invoice -> categories.add(invoice.getCategory()));
            done[0] = true;
        });
        waitFor(() -> done[0]);
        return categories;
    }

    private static boolean planActive() {
        // null means the callback has not answered yet; waitFor polls until it has, and then the
        // result is unboxed.
        Boolean[] active = {null};
        SubscriptionUtils.checkLiteOrProPlanActive((result, e) -> {
            assertNull(e);
            active[0] = result;
        });
        waitFor(() -> active[0] != null);
        return active[0];
    }

    private static void enterPasscode(String code) {
        // The dialog is shown only after the ticket lookup completes, so the wait also requires
        // its EditText to exist.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class) != null);
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(root, EditText.class).setText(code);
        Button ok = null;
        for (View view : all(root)) {
            // The loop keeps the last button whose text is OK in any letter case.
            if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase("OK")) {
                ok = (Button) view;
            }
        }
        assertNotNull(ok);
        ok.performClick();
        TestSupport.settle();
    }

    private void load(String json) throws IOException {
        File file = File.createTempFile("store", ".json");
        // Each "$UID" is replaced with the signed-in user's uid before the file is written.
        write(file, json.replace("$UID", mUid));
        mStore.loadJson(file);
        file.delete();
    }

    private void signedInUser(String json) throws IOException {
        // The users document is written before refresh so that CurrentUserInfo reads the new
        // fields; settle lets that refresh complete.
        load("{\"users/$UID\": " + json + "}");
        CurrentUserInfo.getInstance().refresh(null);
        TestSupport.settle();
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static DocumentSnapshot get(DocumentReference ref) {
        Task<DocumentSnapshot> task = ref.get();
        // The task completes only while the test settles, so it is polled rather than read at
        // once.
        waitFor(task::isComplete);
        return task.getResult();
    }

    private static List<DocumentSnapshot> query(Query query) {
        Task<QuerySnapshot> task = query.get();
        waitFor(task::isComplete);
        return task.getResult().getDocuments();
    }

    private static void waitFor(BooleanSupplier condition) {
        // The condition is checked only after a settle, up to 100 rounds, and the test fails if it
        // never becomes true.
        for (int i = 0; i < 100; i++) {
            TestSupport.settle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("gave up waiting");
    }

    /** Lays the screen out so that lists have their rows. */
    private static View layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A fixed exact size of 1080 by 2400 gives lists room to create their rows on every call.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2400);
        return root;
    }

    private static void click(Activity activity, String text) {
        View view = null;
        for (View candidate : all(layout(activity))) {
            // The last matching TextView in drawing order is kept when several show the same text.
            if (candidate instanceof TextView && text.contentEquals(((TextView) candidate).getText())) {
                view = candidate;
            }
        }
        assertNotNull("no view shows " + text, view);
        // Row texts are often not clickable themselves, so the search climbs to the nearest
        // clickable ancestor, such as the row or button holding the text.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        TestSupport.settle();
    }

    /** The texts of the shown views, one a line. */
    private static String screenText(Activity activity) {
        StringBuilder builder = new StringBuilder();
        for (View view : all(layout(activity))) {
            // Hidden views are skipped; each text is followed by a newline, so multi-line texts
            // can be matched as one substring.
            if (view instanceof TextView && view.isShown()) {
                builder.append(((TextView) view).getText()).append('\n');
            }
        }
        return builder.toString();
    }

    /** Two-line list rows (title, subtitle) whose title starts with the prefix. */
    private static List<String> rows(Activity activity, String prefix) {
        List<String> rows = new ArrayList<>();
        for (View view : all(layout(activity))) {
            TextView title = view.findViewById(android.R.id.text1);
            TextView subtitle = view.findViewById(android.R.id.text2);
            // Only direct children of a RecyclerView count as rows; text1 and text2 are looked up
            // inside each row.
            if (view.getParent() instanceof RecyclerView && title != null
                    && title.getText().toString().startsWith(prefix) && view.isShown()) {
                rows.add(title.getText() + "\n" + subtitle.getText());
            }
        }
        return rows;
    }

    private static void chooseItem(String label) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared through String.valueOf, so the adapter's items must print as
            // their labels.
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // The row view is built for the click, and the position doubles as the item id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                TestSupport.settle();
                return;
            }
        }
        fail("no item " + label);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder builder = new StringBuilder();
        // With no dialog shown, the result is an empty string.
        if (dialog != null) {
            for (View view : all(dialog.getWindow().getDecorView())) {
                if (view instanceof TextView) {
                    // Button labels are included as well, since buttons are TextViews.
                    builder.append(((TextView) view).getText()).append('\n');
                }
            }
        }
        return builder.toString();
    }

    /** The view and all views inside it, in drawing order. */
    private static List<View> all(View root) {
        // Pre-order depth-first: each parent comes before its children, and children are visited
        // in index order.
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views.addAll(all(((ViewGroup) root).getChildAt(i)));
            }
        }
        return views;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        for (View view : all(root)) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        // null when no view of the type exists under root.
        return null;
    }
}
