/*
 * Tests two translation paths in Robolectric. Tapping drawer item 1002 twice logs the translation
 * of fixed sample sentences under the Translate tag. The translate button on the announcement
 * detail screen replaces the title and message and writes the translations back into the
 * announcement document. One TranslationServer, started with the Firebase app's API key, serves
 * every test in the class. The tests poll with waitUntil because the replies arrive on other
 * threads.
 */
package jp.co.renrirex.playground;

import static jp.co.renrirex.playground.Screens.clickDrawerItem;
import static jp.co.renrirex.playground.Screens.clickRowWithText;
import static jp.co.renrirex.playground.Screens.document;
import static jp.co.renrirex.playground.Screens.layout;
import static jp.co.renrirex.playground.TestSupport.freshStore;
import static jp.co.renrirex.playground.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import jp.co.renrirex.playground.announcement.AnnouncementTopActivity;
import jp.co.renrirex.playground.util.CurrentUserInfo;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import translator.TranslationServer;

/**
 * Translation through the stand-in translation server on this machine. TextTranslator reads
 * its endpoint once, so one server serves the whole class.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslatorTest {

    /**
     * Created by the first setUp and stopped only in stopServer, so every later test reuses the
     * same endpoint.
     */
    private static TranslationServer sServer;
    private Locale mLocale;

    @Before
    public void setUp() throws Exception {
        if (sServer == null) {
            sServer = TranslationServer.start(FirebaseApp.getInstance().getOptions().getApiKey());
            // The property is set once, right after the server starts, and then points at the same
            // URL for the rest of the class.
            System.setProperty("playground.translator.endpoint", sServer.getEndpointUrl());
        }
        // Clears the signed-in user info held by the singleton, so no user carries over between
        // tests.
        CurrentUserInfo.getInstance().clear();
        // Saves the default locale so that tearDown can undo the Japanese locale that the
        // announcement test sets.
        mLocale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        Locale.setDefault(mLocale);
    }

    @AfterClass
    public static void stopServer() {
        if (sServer != null) {
            sServer.stop();
        }
    }

    private static void waitUntil(BooleanSupplier condition) {
        // Waits at most ten seconds of wall time, running one settle per round. On timeout it
        // returns without failing, and the assertions that follow report the problem.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            settle();
        }
    }

    private static List<String> translateLog() {
        List<String> messages = new ArrayList<>();
        // Keeps only messages logged with the Translate tag, in the order they were logged,
        // because the checks compare the whole list.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Translate")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void versionItemTappedTwiceTranslatesTheSample() throws Exception {
        freshStore(StartTest.EVENTS);
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        settle();

        clickDrawerItem(drawer, 1002);
        settle();
        // After a single tap the log must still be empty. Only the second tap starts a
        // translation.
        assertTrue(translateLog().toString(), translateLog().isEmpty());

        clickDrawerItem(drawer, 1002);
        waitUntil(() -> !translateLog().isEmpty());

        // The expected log has both sample sentences prefixed with [ja] by the server, then the
        // detected source language en.
        assertEquals(List.of("結果: [[ja] Hello, world!, [ja] How are you?]", "検出言語: en"), translateLog());
    }

    @Test
    public void announcementTranslatedIntoTheDeviceLanguage() throws Exception {
        // With a Japanese default locale the target language is ja. Later in this test, the
        // announcement that already has a ja title must offer no translate button.
        Locale.setDefault(Locale.JAPAN);
        // The release time is one hour ago, cut to whole seconds. The "ready" notice is 60 seconds
        // older still, so both count as released.
        Instant released = Instant.now().minus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS);
        freshStore("{" + NoticesTest.announcement("closure", released, "detail", true, "") + ","
                + "\"announcements/ready\": {\"active\": true, \"actionType\": \"detail\","
                + " \"releaseDate\": {\"$timestamp\": \"" + released.minusSeconds(60) + "\"},"
                + " \"titles\": {\"en\": \"Title ready\", \"ja\": \"お知らせ\"},"
                + " \"messages\": {\"en\": \"Message ready\", \"ja\": \"本文\"}}"
                + "}");
        AnnouncementTopActivity notices = Robolectric.buildActivity(AnnouncementTopActivity.class).setup().get();
        settle();

        clickRowWithText(notices, notices.findViewById(R.id.recyclerView), "Title closure");
        settle();
        layout(notices);
        View button = notices.findViewById(R.id.translate_button);
        // The closure announcement has no ja text, so the button has to be visible before it is
        // pressed.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        TextView title = notices.findViewById(R.id.title_text);
        // The text is polled until it differs from the original title, which means the translation
        // has been applied.
        waitUntil(() -> !"Title closure".equals(title.getText().toString()));

        assertEquals("[ja] Title closure", title.getText().toString());
        assertEquals("[ja] Message closure",
                ((TextView) notices.findViewById(R.id.message_text)).getText().toString());
        // An extra settle before reading the document lets the write of the translated ja fields
        // complete.
        settle();
        assertEquals("[ja] Title closure", document("announcements/closure").getString("titles.ja"));
        assertEquals("[ja] Message closure", document("announcements/closure").getString("messages.ja"));

        // One already in Japanese offers no translation.
        notices.getSupportFragmentManager().popBackStackImmediate();
        // Pops the detail screen and settles, so the list is showing again before the Japanese row
        // is tapped.
        settle();
        clickRowWithText(notices, notices.findViewById(R.id.recyclerView), "お知らせ");
        settle();
        layout(notices);
        assertEquals(View.GONE, notices.findViewById(R.id.translate_button).getVisibility());
    }
}
