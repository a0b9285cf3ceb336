/*
 * Shows one category of an event, read live from Firestore, and offers play, leaderboard and, when
 * the category has a form URL, prize-application rows. onCreate builds the fixed rows and a
 * header, then listens to events/{eventId}/categories/{categoryId}. Each snapshot rebuilds the
 * Category, the header tags and the prize row, then refreshActivity fetches the signed-in user's
 * score from sustainedActivities and shows it on the play row. Row taps route through
 * onItemSelected to the map, leaderboard or form. The header's translate button toggles translated
 * text.
 */
package jp.co.renrirex.playground.map.event;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.SustainedMapActivity;
import jp.co.renrirex.playground.map.live.UserLocationReporter;
import jp.co.renrirex.playground.map.model.Category;
import jp.co.renrirex.playground.map.result.SustainedLeaderboardActivity;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.LoggingUtils;
import jp.co.renrirex.playground.util.SendFormUtils;
import jp.co.renrirex.playground.util.UiUtils;
import jp.co.renrirex.playground.util.recyclerview.HeaderAndFooterRecyclerViewAdapter;
import jp.co.renrirex.playground.util.recyclerview.RecyclerViewUtils;

public class SustainedCategoryActivity extends BaseActivity implements CategoryItemAdapter.OnItemSelectedListener {

    private static final String TAG = "CategoryActivity";

    public static final String KEY_EVENT_ID = "key_event_id";
    public static final String KEY_CATEGORY_ID = "key_category_id";
    public static final String KEY_IS_TEST = "key_is_test";

    /**
     * Static, so it is obtained once when the class is initialized and shared by every instance.
     */
    private static final CollectionReference sEventCollection = FirestoreUtils.getRootCollection("events");

    @BindView(R.id.list) RecyclerView mRecyclerView;

    private CategoryItemAdapter mAdapter;
    private HeaderAndFooterRecyclerViewAdapter mHeaderAndFooterRecyclerViewAdapter;
    private CategoryHeaderView mHeaderView;
    private String mEventId;
    private String mCategoryId;
    private Category mCategory;
    private ListenerRegistration mListenerRegistration;
    /**
     * Set once the prize row is appended, so later snapshots do not add it again.
     */
    private boolean mHasPrizeItem = false;

    private boolean mIsTest = false;
    /**
     * Latest sustainedActivities document for this user and category, passed to
     * SendFormUtils.formAction; it stays null until refreshActivity finds an existing document.
     */
    private DocumentSnapshot mActivitySnapshot;

    private boolean mIsTranslated = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        ButterKnife.bind(this);

        getSupportActionBar().setTitle(R.string.category);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Get intent arguments
        Bundle args = getIntent().getExtras();
        mEventId = args.getString(KEY_EVENT_ID);
        mCategoryId = args.getString(KEY_CATEGORY_ID);
        mIsTest = args.getBoolean(KEY_IS_TEST);

        // Rows are two parallel lists, with label and icon at the same index: play (its label
        // depends on test mode), a blank spacer with icon 0, and the leaderboard.
        List<String> itemLabels = new ArrayList<>();
        List<Integer> itemIcons = new ArrayList<>();
        if (mIsTest) {
            itemLabels.add(getString(R.string.test_play));
        } else {
            itemLabels.add(getString(R.string.play));
        }
        itemIcons.add(R.drawable.icon_walking);

        itemLabels.add("");
        itemIcons.add(0);

        itemLabels.add(getString(R.string.leaderboard_no_time_limit));
        itemIcons.add(R.drawable.icon_leaderboard);
        mAdapter = new CategoryItemAdapter(itemLabels, itemIcons, this);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecoration);

        // The item adapter is wrapped so RecyclerViewUtils.setHeaderView can place the category
        // header above the rows.
        mHeaderAndFooterRecyclerViewAdapter = new HeaderAndFooterRecyclerViewAdapter(mAdapter);
        mRecyclerView.setAdapter(mHeaderAndFooterRecyclerViewAdapter);

        // Header view
        mHeaderView = new CategoryHeaderView(this);
        RecyclerViewUtils.setHeaderView(mRecyclerView, mHeaderView);

        // The listener fires with the current document and again on every change, so the body
        // below can run many times; the registration is kept so onDestroy can remove it.
        mListenerRegistration = sEventCollection.document(mEventId).collection("categories").document(mCategoryId)
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot value, FirebaseFirestoreException error) {
                        // Callbacks arriving after finish() are ignored, so the views of a closing
                        // screen are not touched.
                        if (isFinishing()) return;
                        if (error != null) {
                            Log.w(TAG, "Listen failed.", error);
                            return;
                        }

                        if (value != null && value.exists()) {
                            mCategory = Category.toObject(value);
                            LoggingUtils.logSelectCategory(mCategory);

                            // 賞品申し込み
                            if (!mHasPrizeItem && !TextUtils.isEmpty(mCategory.getFormUrl())) {
                                mAdapter.addItem(getString(R.string.apply_for_prize), R.drawable.icon_mail);
                                mHasPrizeItem = true;
                            }

                            mHeaderView.setCategory(mCategory);

                            // Set tags
                            List<String> tagLabels = new ArrayList<>();
                            List<Integer> colorResIds = new ArrayList<>();

                            tagLabels.add(getString(R.string.no_time_limit));
                            colorResIds.add(R.color.gray_600);

                            if (mCategory.isInactive()) {
                                tagLabels.add(getString(R.string.reference_only));
                                colorResIds.add(R.color.gray_400);

                            } else {
                                // Location
                                if (mCategory.isNoUserLocation()) {
                                    tagLabels.add(getString(R.string.no_current_pos));
                                    colorResIds.add(R.color.gray_600);
                                } else if (mCategory.isAlwaysUserLocation()) {
                                    tagLabels.add(getString(R.string.always_show_current_location));
                                    colorResIds.add(R.color.gray_600);
                                }

                                // Punch
                                if (mCategory.getPunchType().equals("camera")) {
                                    tagLabels.add(getString(R.string.use_camera));
                                    colorResIds.add(R.color.gray_600);
                                } else if (mCategory.getPunchType().equals("manual")) {
                                    tagLabels.add(getString(R.string.no_camera));
                                    colorResIds.add(R.color.gray_600);
                                } else if (mCategory.getPunchType().equals("auto")) {
                                    tagLabels.add(getString(R.string.auto_punch));
                                    colorResIds.add(R.color.gray_600);
                                } else if (mCategory.getPunchType().equals("autoExceptFinish")) {
                                    tagLabels.add(getString(R.string.auto_punch_manual_finish));
                                    colorResIds.add(R.color.gray_600);
                                }
                            }

                            // Each tag gets a four-entry color array built from its resource, with
                            // opaque white as the third entry; gray_600 is the fallback if a label
                            // has no matching color resource.
                            List<int[]> colors = new ArrayList<>();
                            for (int i = 0; i < tagLabels.size(); i++) {
                                int colorResId = R.color.gray_600;
                                if (i < colorResIds.size()) {
                                    colorResId = colorResIds.get(i);
                                }
                                colors.add(new int[] {
                                        getColor(colorResId),
                                        getColor(colorResId),
                                        0xFFFFFFFF,
                                        getColor(colorResId),
                                });
                            }
                            mHeaderView.setTags(tagLabels, colors);

                            mHeaderView.setOnTranslateButtonClickListener(view -> {
                                onTranslateButtonClicked();
                            });

                            // Runs after mCategory is set, because refreshActivity returns early
                            // while it is still null, as on the first onStart.
                            refreshActivity();

                        } else {
                            Log.d(TAG, "Current data: null");
                        }

                    }
                });
    }

    @Override
    protected void onDestroy() {
        if (mListenerRegistration != null) {
            mListenerRegistration.remove();
        }

        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onItemSelected(int position, int iconResId) {
        // Dispatch is by icon resource rather than position, so it still works when the prize row
        // is appended; the spacer's icon 0 matches no branch.
        if (iconResId == R.drawable.icon_walking) {
            startMapActivity();

        } else if (iconResId == R.drawable.icon_leaderboard) {
            startLeaderboardActivity();

        } else if (iconResId == R.drawable.icon_mail) {
            formAction();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-reads the score each time the screen becomes visible, e.g. after returning from the
        // map; on the first start mCategory is still null, so the snapshot listener triggers the
        // first load instead.
        refreshActivity();
    }

    private void refreshActivity() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Both a signed-in user and a loaded category are needed, since the document id joins
        // them.
        if (currentUser == null || mCategory == null) return;

        // E.g. category id "c1" and uid "u9" give the document id "c1_u9".
        String activityId = mCategory.getId() + "_" + currentUser.getUid();
        FirestoreUtils.getRootCollection("sustainedActivities").document(activityId).get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot document) {
                        // A missing document leaves mActivitySnapshot and the play row's subtitle
                        // unchanged.
                        if (document.exists()) {
                            mActivitySnapshot = document;

                            Long time = mActivitySnapshot.getLong("score");
                            if (time != null) {
                                String scoreText = time + "pt";
                                // Row 0 is the play row, so the score shows under it; a score of
                                // 120 becomes "120pt".
                                mAdapter.setSubitemAt(0, scoreText);
                            }
                        }
                    }
                });
    }

    private void startMapActivity() {
        // Play is refused while UserLocationReporter is sharing location; the user is alerted and
        // must stop sharing first.
        if (UserLocationReporter.getInstance().isReportingLocation()) {
            UiUtils.showAlertDialog(this, R.string.info, R.string.stop_location_sharing_before_play);
            return;
        }

        Intent intent = new Intent(this, SustainedMapActivity.class);
        // FLAG_ACTIVITY_SINGLE_TOP reuses a SustainedMapActivity already at the top of the task
        // instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("key_event_id", mEventId);
        intent.putExtra("key_category_id", mCategoryId);
        intent.putExtra("key_is_test", mIsTest);
        startActivity(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    private void startLeaderboardActivity() {
        Intent intent = new Intent(this, SustainedLeaderboardActivity.class);
        intent.putExtra("key_event_id", mEventId);
        intent.putExtra("key_category_id", mCategoryId);
        startActivity(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    private void formAction() {
        // The activity snapshot is null until refreshActivity has found the user's document.
        SendFormUtils.formAction(this, mCategory, mActivitySnapshot);
    }

    private void onTranslateButtonClicked() {
        if (mCategory == null || mHeaderView == null) return;

        // Switching back to the original text needs no request; only the translation path calls
        // Category.translate.
        if (mIsTranslated) {
            mIsTranslated = false;
            mHeaderView.showTranslated(false);

        } else {
            showProgressDialog();
            mCategory.translate(new BooleanCallback() {
                @Override
                public void done(boolean b, Exception e) {
                    dismissProgressDialog();

                    // An exception shows its message, and a false result with no exception shows a
                    // generic failure. Only success sets mIsTranslated and shows the translated
                    // header.
                    if (e != null) {
                        UiUtils.showAlertDialog(SustainedCategoryActivity.this, e.getLocalizedMessage());

                    } else if (!b) {
                        UiUtils.showAlertDialog(SustainedCategoryActivity.this, "Failed to translate.");

                    } else {
                        mIsTranslated = true;
                        mHeaderView.showTranslated(true);
                    }
                }
            });

        }
    }
}
