/*
 * Runs the event editor as a single activity whose screens are fragments swapped in
 * R.id.content_frame. Each fragment stores its selection here (event, category, course, spot and
 * so on) before pushing the next screen, and the next screen reads it back. These fields are plain
 * in-memory state shared by all fragments of this activity. The group extras, read once in
 * onCreate, switch the editor between the user's own events and a group's. mBackButtonEnabled
 * gates every way of leaving a screen: the back key, the home button and up navigation.
 */
package jp.co.renrirex.playground.map.editor;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.symbol.GenericSpot;

/**
 * Hosts the event editor. Its fragments replace each other in R.id.content_frame, starting from
 * the admin event list, and share what the user is working on (event, category, course, spot,
 * map, quiz, ticket, passcode) through the getters and setters here. Started from the drawer for
 * the user's own events, or from a group with "key_group_id" for the group's events.
 */
public class AdminActivity extends BaseActivity {

    /**
     * Intent extra keys; all three are optional, and missing booleans default to false.
     */
    public static final String KEY_GROUP_ID = "key_group_id";
    public static final String KEY_GROUP_UNLIMITED_USERS = "key_group_unlimited_users";
    public static final String KEY_GROUP_PAID_FEATURE_UNLOCKED = "key_group_paid_feature_unlocked";

    /**
     * Null means the signed-in user's own events; fragments branch on it to choose what they
     * query.
     */
    private String mCurrentGroupId;
    private boolean mGroupUnlimitedUsers = false;
    private boolean mGroupPaidFeatureUnlocked = false;

    /**
     * Read by onOptionsItemSelected, onSupportNavigateUp and onBackPressed, and changed only
     * through setBackButtonEnabled.
     */
    private boolean mBackButtonEnabled = true;

    private DocumentSnapshot mCurrentEvent;
    private DocumentSnapshot mCurrentCategory;
    private List<DocumentSnapshot> mCurrentCategories;
    private DocumentSnapshot mCurrentCourse;
    private List<DocumentSnapshot> mCurrentControls;
    private DocumentSnapshot mCurrentSpot;
    private LatLng mCurrentLatLng;
    private String mNewSpotName;
    private DocumentSnapshot mCurrentMap;
    private DocumentSnapshot mCurrentQuiz;
    private DocumentSnapshot mCurrentTicket;
    private String mCurrentPasscode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Started without extras, the group fields keep their defaults: no group and both flags
        // false.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String groupId = extras.getString(KEY_GROUP_ID);
            // An empty id is treated as no group, so the editor shows the user's own events.
            mCurrentGroupId = TextUtils.isEmpty(groupId) ? null : groupId;
            mGroupUnlimitedUsers = extras.getBoolean(KEY_GROUP_UNLIMITED_USERS, false);
            mGroupPaidFeatureUnlocked = extras.getBoolean(KEY_GROUP_PAID_FEATURE_UNLOCKED, false);
        }

        // After a re-creation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new AdminEventListFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While going back is disabled (e.g. during a purchase) the home button does nothing, and
        // the fragments do not see it.
        if (item.getItemId() == android.R.id.home && !mBackButtonEnabled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reached for the home button when no fragment handled it: goes back one screen, or closes
     * the editor from its first screen.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (!mBackButtonEnabled) {
            return true;
        }
        FragmentManager fm = getSupportFragmentManager();
        // The first list is added in onCreate without the back stack, so a count of 0 means the
        // user is on that list and the activity closes.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (!mBackButtonEnabled) {
            return;
        }
        // The default handling pops the fragment back stack first and finishes the activity only
        // when it is empty.
        super.onBackPressed();
    }

    /**
     * Disables or enables both the back key and the home button, for steps that must not be left
     * half way.
     */
    public void setBackButtonEnabled(boolean enabled) {
        mBackButtonEnabled = enabled;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Hiding the up arrow makes the disabled state visible; the flag alone would only make
            // the button ignore taps.
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /**
     * The group whose events are edited, or null when the user edits the events they manage.
     */
    @Nullable
    public String getCurrentGroupId() {
        return mCurrentGroupId;
    }

    public boolean isGroupPaidFeatureUnlocked() {
        return mGroupPaidFeatureUnlocked;
    }

    public boolean isGroupUnlimitedUsers() {
        return mGroupUnlimitedUsers;
    }

    public DocumentSnapshot getCurrentEvent() {
        return mCurrentEvent;
    }

    public void setCurrentEvent(DocumentSnapshot currentEvent) {
        mCurrentEvent = currentEvent;
    }

    public DocumentSnapshot getCurrentCategory() {
        return mCurrentCategory;
    }

    public void setCurrentCategory(DocumentSnapshot currentCategory) {
        mCurrentCategory = currentCategory;
    }

    /**
     * The event's categories in display order, handed to the category sort screen.
     */
    public List<DocumentSnapshot> getCurrentCategories() {
        return mCurrentCategories;
    }

    public void setCurrentCategories(List<DocumentSnapshot> currentCategories) {
        mCurrentCategories = currentCategories;
    }

    public DocumentSnapshot getCurrentCourse() {
        return mCurrentCourse;
    }

    public void setCurrentCourse(DocumentSnapshot currentCourse) {
        mCurrentCourse = currentCourse;
    }

    /**
     * The spot documents of the current course's control list, in course order (one entry per
     * occurrence, null where a spot is not loaded), handed to the control sort screen.
     */
    public List<DocumentSnapshot> getCurrentControls() {
        return mCurrentControls;
    }

    public void setCurrentControls(List<DocumentSnapshot> currentControls) {
        mCurrentControls = currentControls;
    }

    /**
     * The spot being edited; null when a new spot is created at getCurrentLatLng.
     */
    public DocumentSnapshot getCurrentSpot() {
        return mCurrentSpot;
    }

    public void setCurrentSpot(DocumentSnapshot currentSpot) {
        mCurrentSpot = currentSpot;
    }

    public LatLng getCurrentLatLng() {
        return mCurrentLatLng;
    }

    public void setCurrentLatLng(LatLng currentLatLng) {
        mCurrentLatLng = currentLatLng;
    }

    /**
     * The name proposed for a new spot, as worked out by setNewSpotName.
     */
    public String getNewSpotName() {
        return mNewSpotName;
    }

    /**
     * Works out a name for a new spot from the event's existing spots: one more than the highest
     * number used as a spot name (spots "1", "2" and "5" give "6"). Without numeric names it is
     * the spot count plus one, raised until no spot has that name.
     */
    public void setNewSpotName(Collection<GenericSpot> spots) {
        // Names are trimmed and kept in a set, so duplicates count once: spots "A", "A" and " A"
        // give the set {"A"}, its size is 1, and the proposal is "2".
        Set<String> names = new HashSet<>();
        // Stays 0 until a numeric name is seen; hasNumber tells a real "0" apart from no number at
        // all.
        long maxNumber = 0;
        boolean hasNumber = false;
        if (spots != null) {
            for (GenericSpot spot : spots) {
                String name = spot.getName();
                if (name == null) {
                    continue;
                }
                name = name.trim();
                names.add(name);
                // The limit of 18 digits keeps every match below Long.MAX_VALUE, so parseLong
                // cannot overflow and maxNumber + 1 cannot wrap. Leading zeros count by value:
                // "007" counts as 7.
                if (name.matches("[0-9]{1,18}")) {
                    hasNumber = true;
                    maxNumber = Math.max(maxNumber, Long.parseLong(name));
                }
            }
        }
        // Example: for "A", "B" and "3" a number exists, so 3 + 1 gives 4. For "A" and "B" alone,
        // 2 distinct names + 1 gives 3.
        long number = hasNumber ? maxNumber + 1 : names.size() + 1;
        // The final check guarantees the proposal never equals an existing trimmed name, whichever
        // way it was derived.
        while (names.contains(String.valueOf(number))) {
            number++;
        }
        mNewSpotName = String.valueOf(number);
    }

    public DocumentSnapshot getCurrentMap() {
        return mCurrentMap;
    }

    public void setCurrentMap(DocumentSnapshot currentMap) {
        mCurrentMap = currentMap;
    }

    public DocumentSnapshot getCurrentQuiz() {
        return mCurrentQuiz;
    }

    public void setCurrentQuiz(DocumentSnapshot currentQuiz) {
        mCurrentQuiz = currentQuiz;
    }

    public DocumentSnapshot getCurrentTicket() {
        return mCurrentTicket;
    }

    public void setCurrentTicket(DocumentSnapshot currentTicket) {
        mCurrentTicket = currentTicket;
    }

    /**
     * The passcode being edited on the current ticket; null for a new passcode.
     */
    public String getCurrentPasscode() {
        return mCurrentPasscode;
    }

    public void setCurrentPasscode(String currentPasscode) {
        mCurrentPasscode = currentPasscode;
    }
}
