/*
 * Builds MainPreferenceActivity with no signed-in user and checks that the titles from its layout,
 * strings and preference XML appear in the GeneralSettingsFragment list, and that the
 * signed-in-only rows stay hidden.
 */
package jp.co.renrirex.playground;

import static jp.co.renrirex.playground.Screens.layout;
import static jp.co.renrirex.playground.Screens.texts;
import static jp.co.renrirex.playground.TestSupport.freshStore;
import static jp.co.renrirex.playground.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceFragmentCompat;

import java.util.List;

import jp.co.renrirex.playground.settings.GeneralSettingsFragment;
import jp.co.renrirex.playground.settings.MainPreferenceActivity;
import jp.co.renrirex.playground.util.CurrentUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A screen built under Robolectric from the app's manifest and resources: the settings screen shows
 * the titles that its layout, strings and preference XML give.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void settingsScreenShowsTheTitlesOfItsPreferenceXml() throws Exception {
        freshStore(null);
        // Leaves no current user, which the final two assertions depend on.
        CurrentUserInfo.getInstance().clear();

        MainPreferenceActivity activity = Robolectric.buildActivity(MainPreferenceActivity.class).setup().get();
        settle();
        // texts() sees only the RecyclerView children that are laid out, so the window is laid out
        // on a 1080x2400 screen first.
        layout(activity);

        assertEquals("Settings", activity.getSupportActionBar().getTitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(fragment instanceof GeneralSettingsFragment);
        // Holds only the rows that fit on the laid-out screen, in order from top to bottom.
        List<String> shown = texts(fragment.getListView());
        assertTrue(shown.toString(), shown.containsAll(List.of("Account", "Log in", "Reset password",
                "General", "Settings", "Support", "Support site", "Pricing", "Terms of service",
                "Privacy policy", "Report a translation mistake")));
        // Signed out: no profile row, and the developer category stays removed.
        assertFalse(shown.toString(), shown.contains("Profile"));
        assertFalse(shown.toString(), shown.contains("Developer"));
    }
}
