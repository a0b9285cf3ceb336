/*
 * Robolectric tests that load one fixed set of event, event-count and tag documents before each
 * test, start the drawer activity, and then open the country, subdivision, tag, search, calendar,
 * favourites and group screens from its top list. Each test checks which event titles those
 * screens show and in what order. DATA is built once from event() and searchTokens() and handed to
 * TestSupport.freshStore in setUp, so every test starts from the same documents. Tests that need
 * more documents (likes, memberships, group events) write them through mStore and settle before
 * the screen that reads them opens.
 */
package jp.co.renrirex.playground.map.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.renrirex.playground.DrawerActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.Screens;
import jp.co.renrirex.playground.TestSupport;

/**
 * From the top event list (DrawerActivity) to the event lists by country, subdivision and tag,
 * the search, the calendar and the favourites, on events put into the Firestore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class BrowseEventsTest {

    /** An event document in example-data.json's shape; extra is more JSON fields or "". */
    private static String event(String id, String name, String country, String subdivision,
                                boolean isPublic, int numLikes, String tags, int ymdStart, int ymdEnd,
                                String searchWords, String extra) {
        // The text ends in a comma, so events concatenated one after another form successive
        // members of the outer JSON object in DATA. extra goes straight after searchTokens, so it
        // must be empty or begin with a comma, as the club and harbor calls do. tags must already
        // be JSON array text. isPublic is written through %s as a bare true or false.
        return """
                "events/%s": {
                  "name": "%s", "about": "About %s", "country": "%s", "subdivision": "%s",
                  "owner": "organizer1", "public": %s, "displayOrder": 1,
                  "numLikes": %d, "numPlays": 0, "tags": %s,
                  "ymdStart": %d, "ymdEnd": %d,
                  "publishedDate": {"$timestamp": "2026-04-01T09:00:00Z"},
                  "searchTokens": %s %s
                },
                """.formatted(id, name, name, country, subdivision, isPublic, numLikes, tags,
                ymdStart, ymdEnd, searchTokens(searchWords), extra);
    }

    /**
     * The searchTokens map that the search expects of an event: every prefix of every word, as the
     * tokenizeText callable cuts words of the Latin alphabet.
     */
    private static String searchTokens(String words) {
        // For "bay sprint" this gives {"b": true, "ba": true, "bay": true, "s": true, "sp": true,
        // ... "sprint": true}, so a query word matches an event when it is a key of this map.
        StringJoiner map = new StringJoiner(", ", "{", "}");
        for (String word : words.split(" ")) {
            // Starting at 1 leaves out the empty prefix, and running up to the length includes the
            // whole word; an empty word from a doubled space adds nothing.
            for (int i = 1; i <= word.length(); i++) {
                map.add("\"" + word.substring(0, i) + "\": true");
            }
        }
        return map.toString();
    }

    /**
     * Most events are chosen in pairs that differ in one field. For example, secret is the only
     * one with public false, club alone has groupMemberOnly, bay and oldtown ended in 2020 while
     * the rest lie in 2099, and spooky has the highest tag count but valid false. The last text
     * block ends without a trailing comma, which closes the object.
     */
    private static final String DATA = "{"
            + event("hills", "Green Hills Score-O", "jp", "13", true, 3, "[\"park\", \"family\"]",
                    20990401, 20991231, "green hills score o", "")
            + event("riverside", "Riverside Sprint", "jp", "27", true, 1, "[\"sprint\"]",
                    20990501, 20990510, "riverside sprint", "")
            + event("bay", "Bay Sprint", "jp", "14", true, 2, "[\"sprint\"]",
                    20200101, 20200102, "bay sprint", "")
            + event("riverwalk", "River Walk", "jp", "14", true, 0, "[\"walk\"]",
                    20990601, 20990601, "river walk", "")
            + event("secret", "Secret River Sprint", "jp", "14", false, 5, "[\"sprint\", \"park\"]",
                    20990101, 20991231, "secret river sprint", "")
            + event("club", "River Sprint Club", "jp", "14", true, 4, "[\"sprint\", \"park\"]",
                    20990101, 20991231, "river sprint club",
                    ", \"groupId\": \"g1\", \"groupMemberOnly\": true")
            + event("central", "Central Park Loop", "us", "NY", true, 2, "[\"park\"]",
                    20990301, 20990301, "central park loop", "")
            + event("harbor", "Harbor Night O", "us", "NY", true, 1, "[\"night\"]",
                    20990201, 20990615, "harbor night o", ", \"type\": \"sustained\"")
            + event("oldtown", "Old Town Walk", "us", "NY", true, 0, "[\"walk\"]",
                    20200301, 20200302, "old town walk", "")
            + """
            "eventCount/2026-11-01": {
              "createdDate": {"$timestamp": "2026-11-01T00:00:00Z"},
              "public": {"jp": {"allRegion": 5, "14": 5}, "fr": {"allRegion": 2}}
            },
            "eventCount/2026-12-01": {
              "createdDate": {"$timestamp": "2026-12-01T00:00:00Z"},
              "public": {"jp": {"allRegion": 12, "13": 1, "27": 1, "14": 10}, "us": {"allRegion": 3, "NY": 3}}
            },
            "tags/park": {"tag": "park", "valid": true, "count": 3},
            "tags/sprint": {"tag": "sprint", "valid": true, "count": 4},
            "tags/walk": {"tag": "walk", "valid": true, "count": 1},
            "tags/spooky": {"tag": "spooky", "valid": false, "count": 9}
            }""";

    /**
     * Kept from setUp so tests can add documents beyond DATA.
     */
    private FirebaseFirestore mStore;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so nothing written by one test is seen by the next.
        mStore = TestSupport.freshStore(DATA);
    }

    /** Starts the app and returns its top event list, settled. */
    private DrawerActivity startApp() {
        // setup() creates, starts and resumes the activity, so the helpers below act on a live,
        // visible screen.
        DrawerActivity activity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        TestSupport.settle();
        Screens.layout(activity);
        Screens.drainStarted(activity);
        return activity;
    }

    /**
     * The cast holds only while the top list fills content_frame; after the search button the
     * fragment there is EventSearchFragment, and this would throw ClassCastException.
     */
    private static DefaultTopEventListFragment topList(DrawerActivity activity) {
        return (DefaultTopEventListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
    }

    /**
     * Works for any of the list screens whose layout has R.id.eventList; findViewById gives null
     * on a screen without it.
     */
    private static RecyclerView eventList(AppCompatActivity activity) {
        return activity.findViewById(R.id.eventList);
    }

    @Test
    public void countryWithFewEventsOpensItsEventList() {
        DrawerActivity app = startApp();
        RecyclerView countries = topList(app).mAreaRecyclerView;

        // The newest eventCount document decides the countries; France is only in an older one.
        List<String> shown = Screens.allTexts(app, countries);
        // Japan 12 and United States 3 are the allRegion counts of eventCount/2026-12-01; France,
        // with 2, appears only in the 2026-11-01 document.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Japan", "12", "United States", "3")));
        assertFalse(shown.toString(), shown.contains("France"));

        Screens.clickRow(app, countries, "United States");
        // With 3 events the country opens EventListActivity directly. Old Town Walk ended in 2020
        // yet is expected below, so this list keeps past events, unlike the calendar.
        EventListActivity list = Screens.follow(app, EventListActivity.class);

        assertEquals("United States", list.getSupportActionBar().getTitle().toString());
        // Public events of that country, most liked first.
        assertEquals(Arrays.asList("Central Park Loop", "Harbor Night O", "Old Town Walk"),
                Screens.titles(list, eventList(list)));
        // Only the sustained event is labelled as having no time limit.
        for (List<String> row : Screens.rows(list, eventList(list))) {
            // Each row must contain "No time limit" exactly when it is Harbor Night O's row, the
            // one event in DATA with type "sustained". Listed order follows numLikes 2, 1 and 0.
            assertEquals(row.toString(), row.contains("Harbor Night O"), row.contains("No time limit"));
        }
    }

    @Test
    public void countryWithMoreThanTenEventsGoesThroughItsSubdivisions() {
        DrawerActivity app = startApp();
        // Japan's count of 12 is above ten, so its row leads to SubdivisionListActivity instead of
        // the event list.
        Screens.clickRow(app, topList(app).mAreaRecyclerView, "Japan");
        SubdivisionListActivity subdivisions = Screens.follow(app, SubdivisionListActivity.class);

        RecyclerView areas = subdivisions.findViewById(R.id.areaList);
        // The three rows come from the keys of jp in the newest count document other than
        // allRegion: 13, 27 and 14.
        assertEquals(Arrays.asList("Kanagawa", "Osaka", "Tokyo"), Screens.titles(subdivisions, areas));

        Screens.clickRow(subdivisions, areas, "Kanagawa");
        // Kanagawa (14) holds bay, riverwalk, secret and club in DATA. Dropping secret (public
        // false) and club (groupMemberOnly) leaves Bay Sprint with 2 likes ahead of River Walk
        // with 0.
        EventListActivity list = Screens.follow(subdivisions, EventListActivity.class);

        // Only Kanagawa's public events: the unpublished one and the group members' one are left
        // out, as are the other prefectures' events.
        assertEquals(Arrays.asList("Bay Sprint", "River Walk"), Screens.titles(list, eventList(list)));
    }

    @Test
    public void tagOfTheTopListOpensTheEventsWithThatTag() {
        DrawerActivity app = startApp();
        // The spooky tag has the largest count (9) but is left out because its valid field is
        // false.
        TopHeaderView header = topList(app).mHeaderView;

        // Valid tags only, most used first.
        assertEquals(Arrays.asList("sprint", "park", "walk"), header.mTagContainer.getTags());

        // Child 1 is "park", the second of sprint (count 4), park (3) and walk (1).
        header.mTagContainer.getChildAt(1).performClick();
        EventListActivity list = Screens.follow(app, EventListActivity.class);

        assertEquals("park", list.getSupportActionBar().getTitle().toString());
        // Park events are hills, secret, club and central. Without the unpublished and group-only
        // ones, hills with 3 likes comes before central with 2.
        assertEquals(Arrays.asList("Green Hills Score-O", "Central Park Loop"),
                Screens.titles(list, eventList(list)));
    }

    @Test
    public void tagListFindsTagsByTheirBeginning() {
        DrawerActivity app = startApp();
        topList(app).mHeaderView.mMoreTextView.performClick();
        TagListActivity tags = Screens.follow(app, TagListActivity.class);
        RecyclerView tagList = tags.findViewById(R.id.recyclerView);
        // Each row is the list of texts in one item, here one tag per row in the same order as the
        // header.
        assertEquals(Arrays.asList(Arrays.asList("sprint"), Arrays.asList("park"), Arrays.asList("walk")),
                Screens.rows(tags, tagList));

        EditText search = tags.findViewById(R.id.search);
        // "sp" begins only "sprint" among the valid tags; spooky also begins with it but is not
        // listed at all.
        search.setText("sp");
        assertEquals(Collections.singletonList(Collections.singletonList("sprint")),
                Screens.rows(tags, tagList));

        Screens.clickRow(tags, tagList, "sprint");
        EventListActivity list = Screens.follow(tags, EventListActivity.class);
        // Sprint events left after the public and group filters are bay (2 likes, ended 2020) and
        // riverside (1 like), so past events stay in and likes decide the order.
        assertEquals(Arrays.asList("Bay Sprint", "Riverside Sprint"), Screens.titles(list, eventList(list)));
    }

    @Test
    public void searchFindsPublicEventsHavingEveryWord() {
        DrawerActivity app = startApp();
        // The search menu item puts EventSearchFragment into content_frame; settling first lets
        // that transaction finish before it is looked up.
        shadowOf(app).clickMenuItem(R.id.search_button);
        TestSupport.settle();
        EventSearchFragment search = (EventSearchFragment) app.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);

        // Both words must be keys of an event's searchTokens. "river" is a prefix of riverside and
        // "spr" of sprint, so Riverside Sprint matches, while Bay Sprint lacks "river".
        search.mEditView.setText("river spr");
        // Moves the main looper clock on by 500 ms and runs whatever falls due before the results
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // "River Walk" lacks "spr"; the unpublished and the group members' events are left out.
        assertEquals(Collections.singletonList("Riverside Sprint"), Screens.titles(app, search.mRecyclerView));

        // Text with no words in it clears the earlier results too.
        search.mEditView.setText("!!");
        // "!!" gives no words, and the one earlier result must be gone afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Collections.emptyList(), Screens.titles(app, search.mRecyclerView));

        // Fewer than two letters empty the list without asking.
        search.mEditView.setText("r");
        // "r" has a single letter, below the two-letter minimum.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Collections.emptyList(), Screens.titles(app, search.mRecyclerView));
    }

    @Test
    public void calendarListsTheCountrysComingEventsByStartDate() {
        DrawerActivity app = startApp();
        topList(app).mHeaderView.mCalendarTextView.performClick();
        // The class's en-rUS qualifier gives the US as country. Harbor starts 20990201 and Central
        // 20990301, so start date puts Harbor first, and Old Town, ended 2020, is dropped.
        EventCalendarActivity calendar = Screens.follow(app, EventCalendarActivity.class);

        // The device's country (US) by default; past events are left out.
        assertEquals(Arrays.asList("Harbor Night O", "Central Park Loop"),
                Screens.titles(calendar, eventList(calendar)));
        for (List<String> row : Screens.rows(calendar, eventList(calendar))) {
            // The same one-to-one check as in the country list: only the sustained event's row
            // carries "No time limit".
            assertEquals(row.toString(), row.contains("Harbor Night O"), row.contains("No time limit"));
        }
    }

    @Test
    public void favouritesListTheEventsTheUserLiked() {
        DrawerActivity app = startApp();
        // Read after startApp and used as likedUser, so the likes below belong to the user the
        // favourites screen lists.
        String uid = FirebaseAuth.getInstance().getUid();
        // Like times of 1000 and 2000 ms put riverside as the newest of this user's likes.
        like("hills", uid, 1000L);
        like("riverside", uid, 2000L);
        // This like has the newest time of all three but belongs to another user, so it must not
        // appear.
        like("bay", "someoneElse", 3000L);

        topList(app).mHeaderView.findViewById(R.id.favoritesView).performClick();
        UserFavoriteEventListActivity favourites = Screens.follow(app, UserFavoriteEventListActivity.class);

        // Newest like first; another user's like is not among them.
        assertEquals(Arrays.asList("Riverside Sprint", "Green Hills Score-O"),
                Screens.titles(favourites, eventList(favourites)));
    }

    @Test
    public void groupSectionOfAUserInMoreThanThirtyGroupsShowsTheNewestTenOfThemAll() {
        // Signs in a fresh user before the app starts; settling lets the task complete so getUid
        // returns its id.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("member@example.org", "secret-pass");
        TestSupport.settle();
        String uid = FirebaseAuth.getInstance().getUid();
        // 31 groups, more than one in-filter takes; each has a public event, g01's the newest.
        for (int i = 1; i <= 31; i++) {
            // The two-digit format gives g01 to g31.
            String group = String.format("g%02d", i);
            // Membership document ids join group and uid, and each has status active.
            mStore.collection("memberships").document(group + "_" + uid)
                    .set(Map.of("groupId", group, "userId", uid, "status", "active"));
            // publishedDate is 2026-04-01T09:00Z minus i days, so g01 is one day older and g31
            // thirty-one, which makes g01 the newest and g31 the oldest.
            mStore.collection("events").document("event" + group).set(Map.of(
                    "name", "Event " + group, "owner", "organizer1", "public", true, "groupId", group,
                    "publishedDate", Date.from(Instant.parse("2026-04-01T09:00:00Z").minus(Duration.ofDays(i)))));
        }
        // The 62 writes are settled before startApp so the header's queries see them.
        TestSupport.settle();

        DrawerActivity app = startApp();
        TopHeaderView header = topList(app).mHeaderView;

        assertEquals(View.VISIBLE, header.mGroupView.getVisibility());
        // The newest ten across all 31 groups are g01 to g10; g31, the one group beyond thirty,
        // holds the oldest event.
        assertEquals(Arrays.asList("Event g01", "Event g02", "Event g03", "Event g04", "Event g05",
                        "Event g06", "Event g07", "Event g08", "Event g09", "Event g10"),
                Screens.titles(app, header.mGroupRecyclerView));
    }

    /** A like as EventUtils.likeEvent writes it. */
    private void like(String eventId, String userId, long time) {
        // Field names match what the favourites query reads: event, likedUser and likedDate.
        Map<String, Object> data = new HashMap<>();
        data.put("event", eventId);
        data.put("likedUser", userId);
        data.put("likedDate", new Date(time));
        // The id eventId_userId allows one like per user and event; writing the same pair again
        // replaces the earlier like.
        mStore.collection("eventLikes").document(eventId + "_" + userId).set(data);
        TestSupport.settle();
    }
}
