/*
 * Shows a user's profile as a header plus a short list of sections, loading everything from
 * Firestore before any view is built. onCreate chains three reads in order: the user document,
 * then that user's play-stats documents, then the user's public events. The chain keeps each
 * result in a field, and the stats step sums the current year's totals. Only the last step calls
 * initSubViews, which reads all of those fields to fill the adapter and header. A failure in any
 * step skips the later ones and shows an alert, so the list is never populated.
 */
package jp.co.renrirex.playground.user;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.event.EventListActivity;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.QrCodeActivity;
import jp.co.renrirex.playground.util.UiUtils;
import jp.co.renrirex.playground.util.UserUtils;
import jp.co.renrirex.playground.util.recyclerview.HeaderAndFooterRecyclerViewAdapter;
import jp.co.renrirex.playground.util.recyclerview.RecyclerViewUtils;

import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

public class UserActivity extends BaseActivity implements UserItemAdapter.OnItemSelectedListener {

    public static final String KEY_USER_ID = "key_user_id";

    private static final String TAG = "UserActivity";

    @BindView(R.id.list)
    RecyclerView mRecyclerView;

    private String mUserId;
    private UserHeaderView mHeaderView;
    private UserItemAdapter mAdapter;
    private HeaderAndFooterRecyclerViewAdapter mHeaderAndFooterRecyclerViewAdapter;

    private DocumentSnapshot mUserSnap;
    private List<DocumentSnapshot> mStatsList = null;
    private List<DocumentSnapshot> mEventList = null;

    /**
     * Current-year totals written by the stats step and formatted in initSubViews. The divisions
     * there treat distance as metres and duration as seconds.
     */
    double mYearDistance;
    long mYearDuration;
    long mYearPlays;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        ButterKnife.bind(this);

        getSupportActionBar().setTitle(R.string.profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The launching intent must carry extras holding KEY_USER_ID; every later query and menu
        // check keys on this id.
        mUserId = getIntent().getExtras().getString(KEY_USER_ID);

        FirestoreUtils.getDocumentPromise(FirestoreUtils.getRootCollection("users").document(mUserId))
        .then(new DonePipe<DocumentSnapshot, QuerySnapshot, Exception, Void>() {
            @Override
            public Promise<QuerySnapshot, Exception, Void> pipeDone(DocumentSnapshot documentSnapshot) {
                // The user snapshot is kept for initSubViews, which reads its image and display
                // name only after all three reads succeed.
                mUserSnap = documentSnapshot;
                return FirestoreUtils.getDocumentsPromise(FirestoreUtils.getRootCollection("statsUserPlay")
                        .whereEqualTo("userId", mUserId));
            }
        })
        .then(new DonePipe<QuerySnapshot, QuerySnapshot, Exception, Void>() {
            @Override
            public Promise<QuerySnapshot, Exception, Void> pipeDone(QuerySnapshot querySnapshot) {

                mStatsList = querySnapshot.getDocuments();

                int year = Calendar.getInstance().get(Calendar.YEAR);

                // The totals are reset before summing so only documents from this pass are
                // counted.
                mYearDistance = 0;
                mYearDuration = 0;
                mYearPlays = 0;

                // sum up the stats of the current year
                for (DocumentSnapshot statsSnap : mStatsList) {
                    Long docYear = statsSnap.getLong("year");
                    // Documents with no year, or from another year, are skipped. Missing numeric
                    // fields below are treated as zero by skipping the add.
                    if (docYear == null || docYear.intValue() != year) {
                        continue;
                    }
                    Double distance = statsSnap.getDouble("distance");
                    Long duration = statsSnap.getLong("duration");
                    Long plays = statsSnap.getLong("playCount");
                    if (distance != null) {
                        mYearDistance += distance;
                    }
                    if (duration != null) {
                        mYearDuration += duration;
                    }
                    if (plays != null) {
                        mYearPlays += plays;
                    }
                }

                // Only events flagged public and owned by this user are fetched. Their count
                // becomes the subtitle of the events section.
                return FirestoreUtils.getDocumentsPromise(FirestoreUtils.getRootCollection("events")
                        .whereEqualTo("public", true)
                        .whereEqualTo("owner", mUserId));
            }
        })
        .then(new DoneCallback<QuerySnapshot>() {
            @Override
            public void onDone(QuerySnapshot querySnapshot) {
                mEventList = querySnapshot.getDocuments();
                initSubViews();
            }
        })
        .fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception e) {
                // Reached on failure of any step in the chain. initSubViews is never called, so
                // the list stays without an adapter.
                Log.e(TAG, "onFail: ", e);
                UiUtils.showAlertDialog(UserActivity.this, e.getLocalizedMessage());
            }
        });
    }

    private void initSubViews() {
        List<String> sectionTitles = new ArrayList<>();
        sectionTitles.add(getString(R.string.this_year));

        // With events, the titles become [this year, "", published events], giving indices 0, 1
        // and 2. The empty entry is a separator row, and onItemSelected relies on this order.
        if (mEventList != null && mEventList.size() > 0) {
            sectionTitles.add(""); // separator
            sectionTitles.add(getString(R.string.published_events));
        }

        mAdapter = new UserItemAdapter(sectionTitles, this);

        // Example: 12345 metres gives 12.345, printed with one decimal as "12.3km".
        String distString = String.format(Locale.US, "%.01fkm", mYearDistance / 1000.0);
        // Example: 3725 seconds gives 3725/3600 = 1 hour and (3725/60)%60 = 62%60 = 2 minutes, so
        // "1h 2m".
        String durationString = String.format(Locale.US, "%dh %dm",
                mYearDuration / 3600, (mYearDuration / 60) % 60);
        // No space is inserted, so 1 gives "1play" and 5 gives "5plays". Zero also takes the
        // plural form.
        String plays = String.format(Locale.US, "%d%s", mYearPlays, (mYearPlays != 1) ? "plays" : "play");
        String summary = String.format(Locale.US, "%s \u2022 %s \u2022 %s", distString, durationString, plays);

        mAdapter.setSubitemAt(0, summary);

        if (mEventList != null && mEventList.size() > 0) {
            // Index 2 is the events row, which exists only when the separator and events titles
            // were added above.
            mAdapter.setSubitemAt(2, mEventList.size() + "");
        }

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        // The item adapter is wrapped so a header view can sit above the section rows.
        mHeaderAndFooterRecyclerViewAdapter = new HeaderAndFooterRecyclerViewAdapter(mAdapter);
        mRecyclerView.setAdapter(mHeaderAndFooterRecyclerViewAdapter);

        mHeaderView = new UserHeaderView(this);
        RecyclerViewUtils.setHeaderView(mRecyclerView, mHeaderView);

        mHeaderView.setUserImage(mUserSnap.getString("imageUrl"));
        mHeaderView.setTitle(UserUtils.getDisplayName(mUserSnap.getData(), null));
    }

    @Override
    public void onDestroy() {
        // The adapter is detached before super.onDestroy. The field can still be null if binding
        // never ran.
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_user, menu);

        MenuItem action_qr_code = menu.findItem(R.id.action_qr_code);

        CurrentUserInfo userInfo = CurrentUserInfo.getInstance();

        // The QR code action is shown only when an identified signed-in user is viewing their own
        // profile.
        if (mUserId != null && userInfo != null && userInfo.isIdentified()
                && mUserId.equals(userInfo.getUid())) {
            action_qr_code.setVisible(true);
        } else {
            action_qr_code.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_qr_code) {
            showQrCode();
            return true;
        }
        else if (item.getItemId() == android.R.id.home) {
            // After finish(), the call still falls through to the superclass handler, which
            // returns its own result.
            UserActivity.this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(int index) {
        if (mUserId == null) {
            return;
        }

        Intent intent;

        // Index 0 opens the year stats and index 2 opens the user's event list. Index 1, the
        // separator, and any other index start nothing.
        if (index == 0) {
            intent = new Intent(this, UserStatsActivity.class);
            intent.putExtra("key_user_id", mUserId);
        }
        else if (index == 1) {
            intent = null;
        }
        else if (index == 2) {
            intent = new Intent(this, EventListActivity.class);
            intent.putExtra("key_owner_id", mUserId);
        }
        else {
            intent = null;
        }

        if (intent != null) {
            UserActivity.this.startActivity(intent);
            // The slide transition is applied only on API level 29 and above; older versions use
            // the default animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                UserActivity.this.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            }
        }
    }

    private void showQrCode() {
        CurrentUserInfo userInfo = CurrentUserInfo.getInstance();
        // Returns without opening anything when no user info exists or the user is anonymous.
        if (userInfo == null || userInfo.isAnonymous()) {
            return;
        }

        Intent intent = new Intent(this, QrCodeActivity.class);
        intent.putExtra("key_title", getString(R.string.my_qr_code));
        // The QR payload embeds the current user's uid, and the detail text shows the display name
        // and uid on two lines.
        intent.putExtra("key_qr_string", String.format("renrirex://user/view/%s", userInfo.getUid()));
        intent.putExtra("key_text", "");
        intent.putExtra("key_detail_text", String.format("%s\n%s", userInfo.getDisplayName(), userInfo.getUid()));
        startActivity(intent);
    }
}
