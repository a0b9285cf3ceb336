/*
 * Drives the app's account flows under Robolectric against Firebase Auth and Firestore. Each test
 * starts DrawerActivity, works the drawer's account header, follows the activity it starts and
 * asserts on that activity's views and result. setUp leaves an e-mail account with a users
 * document, signed out, so every test begins with no one logged in. After start the current user
 * is anonymous, as the first test asserts. The static helpers share no state; each ends with
 * settle from TestSupport, after its action and before the caller reads the screen.
 */
package jp.co.renrirex.playground.user;

import static jp.co.renrirex.playground.Screens.drainStarted;
import static jp.co.renrirex.playground.Screens.follow;
import static jp.co.renrirex.playground.Screens.layout;
import static jp.co.renrirex.playground.Screens.texts;
import static jp.co.renrirex.playground.TestSupport.freshStore;
import static jp.co.renrirex.playground.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.DrawerActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.auth.AuthUiActivity;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.QrCodeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The account: signing in and out from the drawer's account header, the user page and its QR code. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The same credentials create the account in setUp and log in later, so the wrong-password
     * test depends on PASSWORD differing from "wrong-password".
     */
    private static final String EMAIL = "hanako@example.com";
    private static final String PASSWORD = "secret123";

    /**
     * Uid of the e-mail account, captured in setUp; tests compare the current uid and the QR
     * payload against it.
     */
    private String mUid;

    /** An e-mail account with its users document, signed out again, as on a device that has not logged in. */
    @Before
    public void setUp() throws Exception {
        // CurrentUserInfo is a process-wide singleton, so it is cleared here to keep one test's
        // cached user out of the next.
        CurrentUserInfo.getInstance().clear();
        freshStore(null);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(EMAIL, PASSWORD);
        settle();
        // Read after settle because createUserWithEmailAndPassword signs the new account in once
        // creation completes, and only then does getUid give its uid.
        mUid = FirebaseAuth.getInstance().getUid();
        Map<String, Object> user = new HashMap<>();
        user.put("displayName", "Hanako");
        user.put("email", EMAIL);
        user.put("agreedVersion", 1);
        // The document id is the auth uid; "Hanako" is the name the header, the user page and the
        // QR screen later show.
        FirebaseFirestore.getInstance().collection("users").document(mUid).set(user);
        // Signing out leaves no current user, so the app finds no signed-in account when the
        // drawer starts.
        FirebaseAuth.getInstance().signOut();
        settle();
    }

    /**
     * Builds DrawerActivity through its create, start and resume steps, then settles and lays it
     * out so that its views can be found and clicked.
     */
    private static DrawerActivity start() {
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        settle();
        layout(drawer);
        drainStarted(drawer);
        return drawer;
    }

    /** Opens the drawer and returns the texts of its account header (the profile's name and e-mail line). */
    private static List<String> header(DrawerActivity drawer) {
        // The DrawerLayout is found by type, by walking the window's decor view, rather than by
        // id.
        DrawerLayout drawerLayout = findDrawerLayout(drawer.getWindow().getDecorView());
        // Closing first, both without animation, means the open always starts from a closed
        // drawer, even when header is called twice in one assertion.
        drawerLayout.closeDrawer(GravityCompat.START, false);
        drawerLayout.openDrawer(GravityCompat.START, false);
        settle();
        layout(drawer);
        return texts(drawer.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header));
    }

    /**
     * Depth-first search in child order that returns the first DrawerLayout met, or null when the
     * tree has none.
     */
    private static DrawerLayout findDrawerLayout(View view) {
        if (view instanceof DrawerLayout) {
            return (DrawerLayout) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DrawerLayout found = findDrawerLayout(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the current profile in the account header. */
    private static void tapHeader(DrawerActivity drawer) {
        drawer.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_account_header_current).performClick();
        settle();
    }

    /**
     * Both fields are overwritten on every call, so a second call in one test replaces the earlier
     * input rather than adding to it.
     */
    private static void logIn(AuthUiActivity auth, String email, String password) {
        ((EditText) auth.findViewById(R.id.email_edit_text)).setText(email);
        ((EditText) auth.findViewById(R.id.password_edit_text)).setText(password);
        auth.findViewById(R.id.sign_in_button).performClick();
        settle();
    }

    /** Taps a row of the account dialog: 0 the account screen, 1 the user page. */
    private static void chooseInDialog(int row) {
        // Depends on the account dialog being the most recent dialog shown; the row is passed as
        // both position and id, with no item view.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, row, row);
        settle();
    }

    @Test
    public void logInFromTheAccountHeaderShowsTheAccountAndLogOutReturnsToAnAnonymousUser() throws Exception {
        DrawerActivity drawer = start();
        // Kept so that the user after logging out can be shown to be a different anonymous user.
        FirebaseUser anonymous = FirebaseAuth.getInstance().getCurrentUser();
        assertTrue(anonymous.isAnonymous());
        // header is called twice: once to build the failure message and once for the check; each
        // call reopens the drawer.
        assertTrue(header(drawer).toString(), header(drawer).contains("Log in"));

        tapHeader(drawer);
        AuthUiActivity auth = follow(drawer, AuthUiActivity.class);
        logIn(auth, EMAIL, PASSWORD);

        // A successful login finishes the form with RESULT_OK and switches the current user to the
        // e-mail account.
        assertTrue(auth.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals(mUid, FirebaseAuth.getInstance().getUid());
        assertTrue(header(drawer).toString(), header(drawer).containsAll(List.of("Hanako", EMAIL)));

        // Signed in, the header offers the account screen, which logs out.
        tapHeader(drawer);
        // Signed in, tapping the header opens a dialog instead of the login form; row 0 leads to
        // the account screen.
        chooseInDialog(0);
        AuthUiActivity account = follow(drawer, AuthUiActivity.class);
        TextView accountText = account.findViewById(R.id.account_text);
        assertEquals("Logged in as " + EMAIL, accountText.getText().toString());
        account.findViewById(R.id.sign_out_button).performClick();
        settle();

        assertTrue(account.isFinishing());
        FirebaseUser after = FirebaseAuth.getInstance().getCurrentUser();
        assertTrue(after.isAnonymous());
        // Logging out does not restore the earlier anonymous uid; a new anonymous user takes its
        // place.
        assertFalse(after.getUid().equals(anonymous.getUid()));
        assertTrue(header(drawer).toString(), header(drawer).contains("Log in"));
        assertFalse(header(drawer).toString(), header(drawer).contains(EMAIL));
    }

    /**
     * An empty field is reported with the app's own string, and a wrong password with the text
     * "The password is invalid."; in both cases the form stays open.
     */
    @Test
    public void aWrongPasswordOrAnEmptyFieldKeepsTheFormOpenWithItsError() throws Exception {
        DrawerActivity drawer = start();
        String anonymousUid = FirebaseAuth.getInstance().getUid();
        tapHeader(drawer);
        AuthUiActivity auth = follow(drawer, AuthUiActivity.class);
        TextView error = auth.findViewById(R.id.error_text);

        logIn(auth, EMAIL, "");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(auth.getString(R.string.enter_email_and_password), error.getText().toString());

        logIn(auth, EMAIL, "wrong-password");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("The password is invalid.", error.getText().toString());
        assertFalse(auth.isFinishing());
        // A failed attempt leaves the anonymous user in place.
        assertEquals(anonymousUid, FirebaseAuth.getInstance().getUid());
    }

    @Test
    public void theUserPageShowsTheProfileAndOpensTheUsersQrCode() throws Exception {
        // Signing in before start makes the drawer open already logged in, so tapping the header
        // gives the dialog whose row 1 is the user page.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, PASSWORD);
        settle();
        DrawerActivity drawer = start();

        tapHeader(drawer);
        chooseInDialog(1);
        UserActivity page = follow(drawer, UserActivity.class);
        layout(page);
        List<String> shown = texts(page.findViewById(R.id.list));
        // The user page's list shows the profile name from the users document and a "This year"
        // entry.
        assertTrue(shown.toString(), shown.containsAll(List.of("Hanako", "This year")));

        assertTrue(shadowOf(page).getOptionsMenu().findItem(R.id.action_qr_code).isVisible());
        shadowOf(page).clickMenuItem(R.id.action_qr_code);
        QrCodeActivity qr = follow(page, QrCodeActivity.class);

        assertEquals("My QR code", qr.getSupportActionBar().getTitle().toString());
        // The QR screen's detail text is the display name and the uid on two lines.
        assertEquals("Hanako\n" + mUid,
                ((TextView) qr.findViewById(R.id.detail_text_view)).getText().toString());
        ImageView image = qr.findViewById(R.id.image_view);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals("renrirex://user/view/" + mUid, decode(bitmap));
    }

    /**
     * Reads the bitmap into an ARGB pixel array, which HybridBinarizer reduces to black and white
     * for QRCodeReader. A bitmap holding no readable code makes decode throw, so the test fails
     * instead of comparing text.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        return new QRCodeReader().decode(binary).getText();
    }
}
