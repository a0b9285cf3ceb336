/*
 * Checks the push topics that DrawerActivity subscribes to at start, and the local test
 * notification posted from the play settings screen. setUp clears the user and removes every
 * subscribed topic, so each assertion sees only the subscriptions from the start under test. The
 * notification test walks from drawer item 8 through the settings fragments to the "Test
 * notification" row. It then reads the NotificationManager through its Robolectric shadow.
 */
package jp.co.renrirex.playground;

import static jp.co.renrirex.playground.Screens.clickDrawerItem;
import static jp.co.renrirex.playground.Screens.clickRowWithText;
import static jp.co.renrirex.playground.Screens.drainStarted;
import static jp.co.renrirex.playground.Screens.nextStarted;
import static jp.co.renrirex.playground.TestSupport.freshStore;
import static jp.co.renrirex.playground.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.renrirex.playground.settings.MainPreferenceActivity;
import jp.co.renrirex.playground.util.CurrentUserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push topics that the start subscribes to, and local notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() {
        CurrentUserInfo.getInstance().clear();
        // Topics from an earlier test would otherwise stay in getSubscribedTopics and break the
        // exact set comparisons.
        unsubscribeAll();
    }

    private static void unsubscribeAll() {
        for (String topic : FirebaseMessaging.getInstance().getSubscribedTopics()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
        settle();
    }

    private static DrawerActivity start() {
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        settle();
        return activity;
    }

    @Test
    public void startSubscribesToTheGeneralTopicAndAdminsAlsoToTheAdminTopic() throws Exception {
        freshStore(StartTest.EVENTS);
        start();
        // Set equality means "general" is the only topic and nothing extra was added for an
        // anonymous start.
        assertEquals(Set.of("general"), FirebaseMessaging.getInstance().getSubscribedTopics());

        // Clearing between the two starts shows that the second start subscribes to both topics
        // itself rather than keeping "general" from the first.
        unsubscribeAll();
        Map<String, Object> doc = new HashMap<>();
        doc.put("email", "admin@example.com");
        doc.put("agreedVersion", 1);
        // types.admin set to true is the only difference from an ordinary signed-up user, and it
        // adds the "admin" topic.
        doc.put("types", Map.of("admin", true));
        StartTest.signUp("admin@example.com", doc);
        start();
        assertEquals(Set.of("general", "admin"), FirebaseMessaging.getInstance().getSubscribedTopics());
    }

    @Test
    public void testNotificationFromThePlaySettingsIsPosted() throws Exception {
        freshStore(StartTest.EVENTS);
        DrawerActivity drawer = start();
        // Drops whatever the start launched so that nextStarted below returns the intent caused by
        // the click.
        drainStarted(drawer);
        // Identifier 8 opens MainPreferenceActivity, the class that StartTest's drawer map gives
        // for 8.
        clickDrawerItem(drawer, 8);
        Intent intent = nextStarted(drawer);
        assertNotNull(intent);
        MainPreferenceActivity settings =
                Robolectric.buildActivity(MainPreferenceActivity.class, intent).setup().get();
        settle();

        PreferenceFragmentCompat general = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        clickRowWithText(settings, general.getListView(), "Settings");
        settle();
        // content_frame is read again after the click, because the fragment it holds then is the
        // one showing the "Test notification" row.
        PreferenceFragmentCompat play = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        clickRowWithText(settings, play.getListView(), "Test notification");
        settle();

        NotificationManager manager = (NotificationManager)
                settings.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification is expected, so a second post or a leftover from setup would
        // fail here.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("play_action_channel", notification.getChannelId());
        assertEquals("Test 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Test message 1", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // FLAG_AUTO_CANCEL is a bit in flags and is tested by masking, since other flags may be
        // set too.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The PendingIntent's saved intent shows that tapping the notification opens
        // MainPreferenceActivity again.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainPreferenceActivity.class.getName(), tap.getComponent().getClassName());
        // The channel must exist in the manager, not just be named on the notification.
        assertNotNull(manager.getNotificationChannel("play_action_channel"));
    }
}
