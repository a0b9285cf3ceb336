/*
 * Shows one category of an event and offers the next steps for it: play, PDF map, live view,
 * results and leaderboard. The event and category ids and the mode flags come from the launching
 * intent. onCreate first loads the "courses" purchase packages and the signed-in user's valid
 * invoices, and only then subscribes to the category's Firestore document. The first snapshot
 * builds the action list, and every snapshot refreshes the header tags. Row taps are routed by
 * icon resource id to the next screens; play first passes login, location-sharing and display-name
 * checks. Premium PDF maps are resolved to a URL and then opened or previewed depending on whether
 * an invoice exists.
 */
package jp.co.renrirex.playground.map.event;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.revenuecat.purchases.Package;

import java.util.ArrayList;
import java.util.List;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.auth.AuthUiActivity;
import jp.co.renrirex.playground.export.pdfmap.ExportCoursePdfMapActivity;
import jp.co.renrirex.playground.export.pdfmap.PreviewPdfActivity;
import jp.co.renrirex.playground.export.pdfspotsheet.ExportCoursePdfSpotSheetActivity;
import jp.co.renrirex.playground.map.live.CategoryLiveMapActivity;
import jp.co.renrirex.playground.map.live.UserLocationReporter;
import jp.co.renrirex.playground.map.model.Category;
import jp.co.renrirex.playground.map.result.CategoryLeaderboardActivity;
import jp.co.renrirex.playground.map.result.CategoryResultListActivity;
import jp.co.renrirex.playground.map.result.team.TeamLeaderboardActivity;
import jp.co.renrirex.playground.map.result.team.TeamResultListActivity;
import jp.co.renrirex.playground.purchase.Invoice;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.FirebaseStorageUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.LoggingUtils;
import jp.co.renrirex.playground.util.ObjectCallback;
import jp.co.renrirex.playground.util.PurchaseUtils;
import jp.co.renrirex.playground.util.UiUtils;
import jp.co.renrirex.playground.util.recyclerview.HeaderAndFooterRecyclerViewAdapter;
import jp.co.renrirex.playground.util.recyclerview.RecyclerViewUtils;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Receives row taps through CategoryItemAdapter.OnItemSelectedListener. Its state fields are
 * filled asynchronously, so mCategory, mInvoice and mPackages can each still be null while the
 * screen is already showing.
 */
public class CategoryActivity extends BaseActivity implements CategoryItemAdapter.OnItemSelectedListener {

    /**
     * Intent extra keys read in onCreate. Each boolean flag reads as false when its key is absent,
     * while the event and category ids are needed to build the Firestore path in initSubViews.
     */
    public static final String KEY_EVENT_ID = "key_event_id";
    public static final String KEY_CATEGORY_ID = "key_category_id";
    public static final String KEY_PLAY_ENABLED = "key_play_enabled";
    public static final String KEY_PAYMENT_NEEDED = "key_payment_needed";
    public static final String KEY_IS_TEST = "key_is_test";
    public static final String KEY_IS_ADMIN = "key_is_admin";
    public static final String KEY_IS_PAID_FEATURE_AVAILABLE = "key_is_paid_feature_available";
    public static final String KEY_IS_ENTRY_NUMBER_REQUIRED = "key_is_entry_number_required";
    public static final String KEY_IS_FOR_TRIAL = "key_is_for_trial";
    private static final String TAG = "CategoryActivity";
    /**
     * Static reference for the "events" collection. initSubViews walks from it to
     * events/{eventId}/categories/{categoryId}.
     */
    private static final CollectionReference sEventCollection =
            FirestoreUtils.getRootCollection("events");

    @BindView(R.id.list)
    RecyclerView mRecyclerView;

    /**
     * Used to build the Firestore paths and forwarded as extras to every screen this activity
     * starts.
     */
    private String mEventId, mCategoryId;
    /**
     * Wraps mAdapter so a header view can sit above the rows; both are created together on the
     * first category snapshot.
     */
    private HeaderAndFooterRecyclerViewAdapter mHeaderAndFooterRecyclerViewAdapter;
    private CategoryItemAdapter mAdapter;
    /**
     * Created once on the first snapshot; its tags are replaced on every later snapshot.
     */
    private CategoryHeaderView mHeaderView;
    /**
     * Copied from the intent in onCreate. mIsTest and mIsAdmin decide which rows the list gets and
     * whether play can start at all.
     */
    private boolean mPlayEnabled = false, mPaymentNeeded = false, mIsTest = false, mIsAdmin = false,
            mIsPaidFeatureAvailable = false, mIsEntryNumberRequired = false, mIsForTrial = false;

    /**
     * Latest category parsed from the snapshot listener; each snapshot replaces it, so the tap
     * handlers see the newest data.
     */
    private Category mCategory;

    /**
     * Kept so onDestroy can detach the snapshot listener.
     */
    private ListenerRegistration mCategoryListenerRegistration = null;
    /**
     * First valid invoice for the current user, event and category; a non-null value means the
     * paid item counts as purchased. It is set by the onCreate chain and refreshed in onResume.
     */
    private Invoice mInvoice;
    /**
     * Packages fetched for "courses"; the tag builder searches them for the one whose identifier
     * equals the category's paid item package id, to show its price.
     */
    private List<Package> mPackages;
    /**
     * Whether the header currently shows translated text; flipped only by
     * onTranslateButtonClicked.
     */
    private boolean mIsTranslated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        ButterKnife.bind(this);
        getSupportActionBar().setTitle(R.string.category);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Launch parameters copied into fields once; later changes to the intent are not read
        // again.
        Bundle b = getIntent().getExtras();
        mEventId = b.getString(KEY_EVENT_ID);
        mCategoryId = b.getString(KEY_CATEGORY_ID);
        mPlayEnabled = b.getBoolean(KEY_PLAY_ENABLED);
        mPaymentNeeded = b.getBoolean(KEY_PAYMENT_NEEDED);
        mIsTest = b.getBoolean(KEY_IS_TEST);
        mIsAdmin = b.getBoolean(KEY_IS_ADMIN);
        mIsPaidFeatureAvailable = b.getBoolean(KEY_IS_PAID_FEATURE_AVAILABLE);
        mIsEntryNumberRequired = b.getBoolean(KEY_IS_ENTRY_NUMBER_REQUIRED);
        mIsForTrial = b.getBoolean(KEY_IS_FOR_TRIAL);

        if (mIsAdmin) {
            // Different background color in management mode.
            mRecyclerView.setBackgroundResource(R.color.organized_event_background);
        }

        // The purchase chain runs before any list is built, so that mPackages and mInvoice are
        // already set when the first snapshot decides row status and price tags. initSubViews is
        // called from always(), so the screen loads even when the chain fails.
        PurchaseUtils.getPackagesPromise("courses")
                .then(new DonePipe<List<Package>, List<Invoice>, Exception, Void>() {
                    @Override
                    public Promise<List<Invoice>, Exception, Void> pipeDone(List<Package> packages) {
                        // Stored before the invoice step, so a price tag can still be found if the
                        // invoice lookup later fails.
                        mPackages = packages;
                        FirebaseAuth auth = FirebaseAuth.getInstance();
                        FirebaseUser user = auth.getCurrentUser();
                        // Signed-out users skip the invoice lookup. Returning an already-resolved
                        // promise with null keeps the chain moving, so done and always still run.
                        if (user != null) {
                            return PurchaseUtils.getValidInvoicesPromise(user.getUid(), mEventId, mCategoryId);
                        } else {
                            return new DeferredObject<List<Invoice>, Exception, Void>()
                                    .resolve(null)
                                    .promise();
                        }
                    }
                })
                .done(new DoneCallback<List<Invoice>>() {
                    @Override
                    public void onDone(List<Invoice> result) {
                        // A null or empty result leaves mInvoice as it was; only the first invoice
                        // in the list is kept.
                        if (result != null && result.size() > 0) {
                            mInvoice = result.get(0);
                        }
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception result) {
                        // A failure only shows a toast; the always step still starts the category
                        // listener without purchase data.
                        UiUtils.showToast(CategoryActivity.this, result.getLocalizedMessage());
                    }
                })
                .always(new AlwaysCallback<List<Invoice>, Exception>() {
                    @Override
                    public void onAlways(Promise.State state,
                                         List<Invoice> resolved,
                                         Exception rejected) {
                        // The listener is registered here, after the purchase data settles, rather
                        // than directly in onCreate.
                        initSubViews();
                    }
                });
    }

    /**
     * Re-queries valid invoices every time the screen resumes, so mInvoice and the first row's
     * status follow purchases that happen while the screen is hidden.
     */
    @Override
    protected void onResume() {
        super.onResume();
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        // Without a signed-in user there is nothing to query, and mInvoice keeps its current
        // value.
        if (user == null) return;

        PurchaseUtils.getValidInvoicesPromise(user.getUid(), mEventId, mCategoryId)
                .done(new DoneCallback<List<Invoice>>() {
                    @Override
                    public void onDone(List<Invoice> invoices) {
                        // An empty result never clears an earlier mInvoice; only a found invoice
                        // replaces it.
                        if (invoices.size() > 0) {
                            mInvoice = invoices.get(0);
                        }

                        // onResume can finish before the first snapshot, while mCategory and
                        // mAdapter are still null; in that case initSubViews sets the status when
                        // it builds the list. Test and admin lists are skipped, because for admin
                        // row 0 is the live-watching row rather than play.
                        if (!mIsTest && !mIsAdmin && mCategory != null && mAdapter != null
                                && mCategory.hasPaidItem()) {
                            // update the purchase status of the first item
                            String text;
                            // Priority of the row-0 subtitle: an invoice gives "purchased";
                            // otherwise a pending paid item gives "verifying"; otherwise
                            // "purchasable".
                            if (mInvoice != null) {
                                text = getString(R.string.purchased);
                            } else if (mCategory.isPaidItemPending()) {
                                text = getString(R.string.verifying_price_setting);
                            } else {
                                text = getString(R.string.purchasable);
                            }
                            // Row 0 is the play row in the normal, non-test and non-admin list.
                            mAdapter.setSubitemAt(0, text);
                        }
                    }
                });
    }

    /**
     * Subscribes to the category document. Firestore calls the listener once with the current data
     * and again on each change; the rows are built on the first call, and the header tags are
     * rebuilt on every call.
     */
    private void initSubViews() {
        mCategoryListenerRegistration = sEventCollection
                .document(mEventId)
                .collection("categories")
                .document(mCategoryId)
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(
                            @Nullable DocumentSnapshot snapshot,
                            @Nullable FirebaseFirestoreException e) {
                        // Callbacks that arrive while the activity is finishing are dropped, so no
                        // views are touched during teardown.
                        if (isFinishing()) return;
                        // Errors are only logged, and the screen keeps whatever it last showed.
                        if (e != null) {
                            Log.w(TAG, "Listen failed.", e);
                            return;
                        }

                        // A missing document is only logged; no list or header is built until a
                        // snapshot that exists arrives.
                        if (snapshot != null && snapshot.exists()) {
                            mCategory = Category.toObject(snapshot);
                            // Logged on every snapshot, including later updates, not only when the
                            // screen opens.
                            LoggingUtils.logSelectCategory(mCategory);

                            // The rows are built only once. Later snapshots do not add or remove
                            // rows even if, for example, hasPremiumMap changes.
                            if (mAdapter == null) {
                                // itemList and iconList are parallel: row i shows text i with icon
                                // i. Spacer and note rows use icon 0, which matches no branch in
                                // onItemSelected, so tapping them does nothing. For example, a
                                // normal user on a premium-map category gets 7 rows: play, get
                                // PDF, spacer, live, spacer, results, leaderboard.
                                List<String> itemList = new ArrayList<>();
                                List<Integer> iconList = new ArrayList<>();
                                // Test list: test play, an optional PDF row, a spacer and test
                                // results. It has no live or leaderboard row.
                                if (mIsTest) {
                                    itemList.add(getString(R.string.test_play));
                                    iconList.add(R.drawable.icon_walking);
                                    // Both PDF variants use icon_pdf, so onItemSelected checks
                                    // hasPremiumMap again to choose between download and export.
                                    // Without a premium map, the export row is added only when
                                    // isItadakiApp is false.
                                    if (mCategory.hasPremiumMap()) {
                                        itemList.add(getString(R.string.get_pdf_map));
                                        iconList.add(R.drawable.icon_pdf);
                                    } else if (!CommonUtils.isItadakiApp()) {
                                        itemList.add(getString(R.string.export_pdf_map));
                                        iconList.add(R.drawable.icon_pdf);
                                    }
                                    itemList.add(""); // spacer
                                    iconList.add(0);
                                    itemList.add(getString(R.string.test_results));
                                    iconList.add(R.drawable.icon_result);
                                } else {
                                    // Admins get no play or PDF rows, so their list is live, note,
                                    // results and leaderboard: 4 rows, and row 0 is live watching.
                                    if (!mIsAdmin) {
                                        itemList.add(getString(R.string.play));
                                        iconList.add(R.drawable.icon_walking);
                                        if (mCategory.hasPremiumMap()) {
                                            itemList.add(getString(R.string.get_pdf_map));
                                            iconList.add(R.drawable.icon_pdf);
                                        } else if (!CommonUtils.isItadakiApp()) {
                                            itemList.add(getString(R.string.export_pdf_map));
                                            iconList.add(R.drawable.icon_pdf);
                                        }
                                        itemList.add(""); // spacer
                                        iconList.add(0);
                                    }
                                    itemList.add(getString(R.string.live_watching));
                                    iconList.add(R.drawable.icon_live_map);
                                    if (mIsAdmin) {
                                        // The admin note takes the spacer's place; the leading
                                        // newline adds space above its text.
                                        itemList.add("\n" + getString(R.string.admin_results_note));
                                        iconList.add(0);
                                    } else {
                                        itemList.add(""); // spacer
                                        iconList.add(0);
                                    }
                                    itemList.add(getString(R.string.results));
                                    iconList.add(R.drawable.icon_result);
                                    itemList.add(getString(R.string.leaderboard));
                                    iconList.add(R.drawable.icon_leaderboard);
                                }
                                // The adapter reports taps back to this activity through
                                // onItemSelected(position, iconResId).
                                mAdapter = new CategoryItemAdapter(itemList, iconList, CategoryActivity.this);

                                // Same status rule as onResume. It is needed here as well because
                                // the onResume callback may have run before the adapter existed.
                                if (!mIsTest && !mIsAdmin && mCategory.hasPaidItem()) {
                                    // update the purchase status of the first item
                                    String text;
                                    if (mInvoice != null) {
                                        text = getString(R.string.purchased);
                                    } else if (mCategory.isPaidItemPending()) {
                                        text = getString(R.string.verifying_price_setting);
                                    } else {
                                        text = getString(R.string.purchasable);
                                    }
                                    mAdapter.setSubitemAt(0, text);
                                }

                                mRecyclerView.setHasFixedSize(true);
                                mRecyclerView.setLayoutManager(new LinearLayoutManager(CategoryActivity.this));

                                // divider
                                DividerItemDecoration dividerDecoration =
                                        new DividerItemDecoration(CategoryActivity.this,
                                                DividerItemDecoration.VERTICAL);
                                mRecyclerView.addItemDecoration(dividerDecoration);

                                // The wrapper is set on the RecyclerView before the header block
                                // below runs on the same first snapshot.
                                mHeaderAndFooterRecyclerViewAdapter =
                                        new HeaderAndFooterRecyclerViewAdapter(mAdapter);
                                mRecyclerView.setAdapter(mHeaderAndFooterRecyclerViewAdapter);
                            }

                            if (mHeaderView == null) {
                                // The header is built once and given the category from the first
                                // snapshot; later snapshots reach it only through setTags.
                                mHeaderView = new CategoryHeaderView(CategoryActivity.this);
                                RecyclerViewUtils.setHeaderView(mRecyclerView, mHeaderView);
                                mHeaderView.setCategory(mCategory);

                                if (mIsAdmin) {
                                    // Different background color in management mode.
                                    mHeaderView.setBackgroundColor(
                                            getResources().getColor(R.color.organized_event_background));
                                }
                                // The translate button toggles between original and translated
                                // text through onTranslateButtonClicked.
                                mHeaderView.setOnTranslateButtonClickListener(view -> onTranslateButtonClicked());
                            }

                            // Update header tags
                            List<String> tags = new ArrayList<>();
                            // Parallel to tags: each branch below adds one text and one color
                            // resource together, so index i of both lists describes the same tag.
                            List<Integer> tagColorResIdList = new ArrayList<>();

                            // paid item
                            if (mCategory.hasPaidItem()) {
                                // Paid-item tag priority: invoice expiration status, then
                                // "verifying price setting" while pending, then the formatted
                                // price of the matching package. If mPackages is null or no
                                // package id matches, no paid tag is shown.
                                if (mInvoice != null) {
                                    tags.add(mInvoice.getExpirationStatusString(CategoryActivity.this));
                                    tagColorResIdList.add(R.color.flat_color_belize_hole);
                                } else if (mCategory.isPaidItemPending()) {
                                    tags.add(getString(R.string.verifying_price_setting));
                                    tagColorResIdList.add(R.color.flat_color_pomegranate);
                                } else if (mPackages != null) {
                                    // Linear search over the packages; the first identifier match
                                    // supplies the price, and the loop stops there.
                                    for (Package p : mPackages) {
                                        if (p.getIdentifier().equals(mCategory.getPaidItemPackageId())) {
                                            tags.add(p.getProduct().getPrice().getFormatted());
                                            tagColorResIdList.add(R.color.flat_color_belize_hole);
                                            break;
                                        }
                                    }
                                }
                            } else if (mIsForTrial) {
                                // The practice tag appears only when the category has no paid
                                // item.
                                tags.add(getString(R.string.unlimited_plays_for_practice));
                                tagColorResIdList.add(R.color.flat_color_emerald);
                            }

                            // premium map
                            if (mCategory.hasPremiumMap()) {
                                tags.add(getString(R.string.pdf_map));
                                tagColorResIdList.add(R.color.flat_color_belize_hole);
                            }

                            // combine team scores
                            if (mCategory.combineTeamScores()) {
                                tags.add(getString(R.string.team));
                                tagColorResIdList.add(R.color.flat_color_pomegranate);
                            }

                            // battery saver mode
                            if ("continuousSaver".equals(mCategory.getLocationTrackingMode())) {
                                // The equals call starts from the literal, so a null tracking mode
                                // gives false instead of throwing.
                                tags.add(getString(R.string.battery_saver_mode_short));
                                tagColorResIdList.add(R.color.flat_color_pomegranate);
                            }

                            // An inactive category shows only the "reference only" tag in this
                            // block; its start time, course type, location and punch tags are
                            // skipped.
                            if (mCategory.isInactive()) {
                                // inactive
                                tags.add(getString(R.string.reference_only));
                                tagColorResIdList.add(R.color.gray_400);
                            } else {
                                // start time
                                if (mCategory.isMassStart()) {
                                    // The variable holds the date pattern, which yields a
                                    // year-month-day stamp with 24-hour hours and minutes after
                                    // the start label.
                                    String timeZone = "yyyy-MM-dd HH:mm";
                                    tags.add(getString(R.string.start_button) + " " + DateFormat.format(timeZone, mCategory.getStartTime()));
                                    tagColorResIdList.add(R.color.flat_color_pomegranate);
                                }

                                // course type
                                if (mCategory.getType().equals("free")) {
                                    // Only the course types "free" and "point" get a tag; any
                                    // other value adds none.
                                    tags.add(getString(R.string.start_anywhere));
                                    tagColorResIdList.add(R.color.gray_600);
                                } else if (mCategory.getType().equals("point")) {
                                    tags.add(getString(R.string.straight_ordered));
                                    tagColorResIdList.add(R.color.gray_600);
                                }

                                // user location
                                if (mCategory.isNoUserLocation()) {
                                    // If both location flags are set, the "no current position"
                                    // tag wins, because it is checked first.
                                    tags.add(getString(R.string.no_current_pos));
                                    tagColorResIdList.add(R.color.gray_600);
                                } else if (mCategory.isAlwaysUserLocation()) {
                                    tags.add(getString(R.string.always_show_current_location));
                                    tagColorResIdList.add(R.color.gray_600);
                                }

                                // punch type
                                if (mCategory.getPunchType().equals("camera")) {
                                    // Four punch types map to tags; any other value adds none.
                                    tags.add(getString(R.string.use_camera));
                                    tagColorResIdList.add(R.color.gray_600);
                                } else if (mCategory.getPunchType().equals("manual")) {
                                    tags.add(getString(R.string.no_camera));
                                    tagColorResIdList.add(R.color.gray_600);
                                } else if (mCategory.getPunchType().equals("auto")) {
                                    tags.add(getString(R.string.auto_punch));
                                    tagColorResIdList.add(R.color.gray_600);
                                } else if (mCategory.getPunchType().equals("autoExceptFinish")) {
                                    tags.add(getString(R.string.auto_punch_manual_finish));
                                    tagColorResIdList.add(R.color.gray_600);
                                }
                            }

                            // Builds a 4-color array for each tag: the tag's color in slots 0, 1
                            // and 3, and white in slot 2. The index check falls back to gray_600
                            // if the color list is shorter, though the branches above always add
                            // to both lists together.
                            List<int[]> tagColors = new ArrayList<>();
                            for (int i = 0; i < tags.size(); i++) {
                                int tagColorResId = R.color.gray_600;
                                if (i < tagColorResIdList.size()) {
                                    tagColorResId = tagColorResIdList.get(i);
                                }

                                int[] colors = new int[]{
                                        getColor(tagColorResId),
                                        getColor(tagColorResId),
                                        Color.WHITE,
                                        getColor(tagColorResId),
                                };
                                tagColors.add(colors);
                            }
                            // Replaces the header's tags with the set built from this snapshot.
                            mHeaderView.setTags(tags, tagColors);
                        } else {
                            // A document that does not exist lands here and leaves the screen
                            // unchanged.
                            Log.d(TAG, "Current data: null");
                        }
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes this screen; the item is still passed to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches on the row's icon rather than its position, so the different row orders of the
     * test, admin and normal lists need no mapping. Rows that share an icon act the same; for
     * example, test results and results both open the result list.
     */
    @Override
    public void onItemSelected(int position, int iconResId) {

        if (iconResId == R.drawable.icon_walking) {
            // Users who are not identified are asked to log in first, unless isItadakiApp is true.
            // Choosing login opens AuthUiActivity without starting play, proceeding starts the map
            // check, and cancel does nothing.
            if (!CurrentUserInfo.getInstance().isIdentified() &&
                    !CommonUtils.isItadakiApp()) {

                UiUtils.createAlertDialogBuilder(this)
                        .setTitle(R.string.confirmation)
                        .setMessage(R.string.login_before_start_to_save_result)
                        .setPositiveButton(R.string.do_login, (dialog, which) -> {
                            Intent intent = new Intent(this, AuthUiActivity.class);
                            startActivity(intent);
                        })
                        .setNegativeButton(R.string.proceed_without_login, (dialog, which) -> {
                            startMapActivity();
                        })
                        .setNeutralButton(R.string.cancel, null)
                        .show();
            } else {
                startMapActivity();
            }
        } else if (iconResId == R.drawable.icon_live_map) {
            startLiveMapActivity();
        } else if (iconResId == R.drawable.icon_result) {
            startResultListActivity();
        } else if (iconResId == R.drawable.icon_leaderboard) {
            startLeaderboardActivity();
        } else if (iconResId == R.drawable.icon_pdf) {
            // PDF row: a paid premium map opens the file when there is an invoice or in test mode,
            // and otherwise shows the purchase preview; a free premium map opens directly. Without
            // a premium map, the row exports a PDF unless isItadakiApp is true.
            if (mCategory != null && mCategory.hasPremiumMap()) {
                if (mCategory.hasPaidItem()) {
                    if (mInvoice != null || mIsTest) {
                        openStorageFile();
                    } else {
                        previewStorageFile();
                    }
                } else {
                    openStorageFile();
                }
            } else if (!CommonUtils.isItadakiApp()) {
                exportPdf();
            }
        }
    }

    /**
     * Offers a three-entry export dialog. Index 0 starts the map export and index 1 the spot sheet
     * export; index 2, cancel, leaves the intent null, so nothing starts. The course id comes from
     * mCategory.getCourse().
     */
    private void exportPdf() {
        if (mCategory == null) return;
        final String[] items = {
                getString(R.string.export_pdf_map),
                getString(R.string.export_pdf_spot_sheet),
                getString(R.string.cancel),
        };
        UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.export)
                .setItems(items, (di, i) -> {
                    Intent intent = null;
                    if (i == 0) {
                        intent = new Intent(this, ExportCoursePdfMapActivity.class);
                    } else if (i == 1) {
                        intent = new Intent(this, ExportCoursePdfSpotSheetActivity.class);
                    }
                    if (intent != null) {
                        intent.putExtra("key_event_id", mEventId);
                        intent.putExtra("key_course_id", mCategory.getCourse());
                        startActivity(intent);

                        // The slide animation is applied only on Android 10 (API 29) and later;
                        // older versions use the default transition.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                        }
                    }
                })
                .show();
    }

    /**
     * Refuses to start play while location sharing is active. It then reads the entry number and
     * display name saved for this event to decide whether an input dialog is needed first.
     */
    private void startMapActivity() {
        if (UserLocationReporter.getInstance().isReportingLocation()) {
            // Playing is not allowed while location sharing is active.
            UiUtils.showAlertDialog(this, R.string.info, R.string.stop_location_sharing_before_play);
            return;
        }

        int entryNumber = CurrentUserInfo.getInstance().getEntryNumber(mEventId);
        // A saved number greater than zero becomes the dialog hint; for example, 12 becomes "12",
        // and 0 or a negative number gives no hint.
        String entryNumberHint = entryNumber > 0 ? entryNumber + "" : null;
        String displayName = CurrentUserInfo.getInstance().getDisplayName(mEventId);

        // Team-score categories always show the input dialog, even when a name and number are
        // already saved. Solo play shows it only when the display name is empty, or when an entry
        // number is required and the saved one is 0 or less, and passes mIsEntryNumberRequired
        // where the team branch passes true. For example, a required number with a saved value of
        // 0 opens the dialog, while a saved name with no required number starts at once.
        if (mCategory.combineTeamScores()) {
            // results should be combined with team members'

            UiUtils.showDisplayNameInputDialog(this,
                    mEventId,
                    getString(R.string.play),
                    getString(R.string.enter_display_name_and_team_number_to_combine_scores_note),
                    displayName,
                    true,
                    entryNumberHint,
                    true,
                    true,
                    false,
                    null,
                    false,
                    getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Play starts only when the dialog's OK button is pressed.
                            doStartMapActivity();
                        }
                    });
        } else {
            // solo results
            if ((mIsEntryNumberRequired && entryNumber <= 0) || TextUtils.isEmpty(displayName)) {
                // Ask for the display name (and the entry number if required) before playing.
                UiUtils.showDisplayNameInputDialog(this,
                        mEventId,
                        getString(R.string.play),
                        getString(R.string.enter_display_name),
                        displayName,
                        true,
                        entryNumberHint,
                        true,
                        mIsEntryNumberRequired,
                        false,
                        null,
                        false,
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doStartMapActivity();
                            }
                        });
            } else {
                doStartMapActivity();
            }
        }
    }

    /**
     * Admins never reach the map: the method returns without doing anything for them. The map
     * screen is named by a class-name string, and SINGLE_TOP reuses that screen if it is already
     * on top of the task. The extra keys repeat this class's key strings and add the category's
     * team size.
     */
    private void doStartMapActivity() {
        if (!mIsAdmin) {
            Intent intent = new Intent();
            intent.setClassName(this, "jp.co.renrirex.playground.map.MapActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("key_event_id", mEventId);
            intent.putExtra("key_category_id", mCategoryId);
            intent.putExtra("key_play_enabled", mPlayEnabled);
            intent.putExtra("key_payment_needed", mPaymentNeeded);
            intent.putExtra("key_team_size", mCategory.getTeamSize());
            intent.putExtra("key_is_test", mIsTest);
            startActivity(intent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            }
        }
    }

    /**
     * Opens the live map for this category, passing the admin flag so that screen can adapt to
     * management mode.
     */
    private void startLiveMapActivity() {
        Intent intent = new Intent(this, CategoryLiveMapActivity.class);
        intent.putExtra("key_event_id", mEventId);
        intent.putExtra("key_category_id", mCategoryId);
        intent.putExtra("key_is_admin", mIsAdmin);
        startActivity(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    /**
     * Team-score categories open the team result list, and others the solo list. Both receive the
     * same extras; only the target class differs.
     */
    private void startResultListActivity() {
        Intent intent;
        if (mCategory.combineTeamScores()) {
            intent = new Intent(this, TeamResultListActivity.class);
            intent.putExtra("key_event_id", mEventId);
            intent.putExtra("key_category_id", mCategoryId);
            intent.putExtra("key_category_type", mCategory.getType());
            intent.putExtra("key_category_name", mCategory.getName());
            intent.putExtra("key_is_test", mIsTest);
            intent.putExtra("key_is_admin", mIsAdmin);
            intent.putExtra("key_is_paid_feature_available", mIsPaidFeatureAvailable);
        } else {
            intent = new Intent(this, CategoryResultListActivity.class);
            intent.putExtra("key_event_id", mEventId);
            intent.putExtra("key_category_id", mCategoryId);
            intent.putExtra("key_category_type", mCategory.getType());
            intent.putExtra("key_category_name", mCategory.getName());
            intent.putExtra("key_is_test", mIsTest);
            intent.putExtra("key_is_admin", mIsAdmin);
            intent.putExtra("key_is_paid_feature_available", mIsPaidFeatureAvailable);
        }
        startActivity(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    /**
     * Does nothing in test mode, where the list also has no leaderboard row. Team-score categories
     * open the team leaderboard, and others the solo one.
     */
    private void startLeaderboardActivity() {
        if (!mIsTest) {
            Intent intent;
            if (mCategory.combineTeamScores()) {
                intent = new Intent(this, TeamLeaderboardActivity.class);
                intent.putExtra("key_event_id", mEventId);
                intent.putExtra("key_category_id", mCategoryId);
                intent.putExtra("key_category_type", mCategory.getType());
                intent.putExtra("key_category_name", mCategory.getName());
                intent.putExtra("key_is_admin", mIsAdmin);
                intent.putExtra("key_is_paid_feature_available", mIsPaidFeatureAvailable);
            } else {
                intent = new Intent(this, CategoryLeaderboardActivity.class);
                intent.putExtra("key_event_id", mEventId);
                intent.putExtra("key_category_id", mCategoryId);
                intent.putExtra("key_category_type", mCategory.getType());
                intent.putExtra("key_category_name", mCategory.getName());
                intent.putExtra("key_is_admin", mIsAdmin);
                intent.putExtra("key_is_paid_feature_available", mIsPaidFeatureAvailable);
            }
            startActivity(intent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            }
        }
    }

    private void getStorageFileUrl(ObjectCallback<String> callback) {
        // A one-element array, so the anonymous callbacks below can write the http result into a
        // captured local.
        final Uri[] uri = {null};
        FirestoreUtils.getDocumentPromise(
                FirestoreUtils.getRootCollection("premiumMaps")
                        .document(mCategory.getPremiumMap())
        )
                .then(new DonePipe<DocumentSnapshot, Uri, Exception, Void>() {
                    @Override
                    public Promise<Uri, Exception, Void> pipeDone(DocumentSnapshot result) {
                        String url = result.getString("url");
                        if (url != null && url.startsWith("gs://")) {
                            StorageReference storage =
                                    FirebaseStorage.getInstance().getReferenceFromUrl(url);
                            return FirebaseStorageUtils.getDownloadUrlPromise(storage);
                        } else if (url != null &&
                                (url.startsWith("http://") || url.startsWith("https://"))) {
                            // The http(s) case stores the parsed URL here and still resolves the
                            // pipe with null, so done must check uri[0].
                            uri[0] = Uri.parse(url);
                        }
                        return new DeferredObject<Uri, Exception, Void>()
                                .resolve(null)
                                .promise();
                    }
                })
                .done(new DoneCallback<Uri>() {
                    @Override
                    public void onDone(Uri result) {
                        if (result != null) {
                            uri[0] = result;
                        }

                        if (uri[0] != null) {
                            callback.done(uri[0].toString(), null);
                        } else {
                            // A document with no url field, or one with an unrecognized scheme,
                            // ends here.
                            callback.done(null, new Exception("Could not get url"));
                        }
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        // Reached when the document read or the download-URL lookup rejects.
                        callback.done(null, e);
                    }
                });
    }

    /**
     * Used for a paid premium map without an invoice. It resolves the URL and, after confirmation,
     * shows it in PreviewPdfActivity instead of opening the full file.
     */
    private void previewStorageFile() {
        if (mCategory != null && mCategory.hasPremiumMap()) {
            // show progress
            showProgressDialog();

            getStorageFileUrl(new ObjectCallback<String>() {
                @Override
                public void done(String url, Exception e) {
                    // hide progress
                    dismissProgressDialog();

                    // The progress dialog is dismissed first, so every outcome below shows over a
                    // screen without a spinner.
                    if (e != null) {
                        UiUtils.showAlertDialog(CategoryActivity.this, e.getLocalizedMessage());
                    } else if (url == null) {
                        UiUtils.showAlertDialog(CategoryActivity.this, "Could not get url");
                    } else {
                        UiUtils.createAlertDialogBuilder(CategoryActivity.this)
                                .setTitle(R.string.confirmation)
                                .setMessage(R.string.purchase_course_and_download_map_message)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(CategoryActivity.this, PreviewPdfActivity.class);
                                                intent.putExtra("key_pdf_path", url);
                                                startActivity(intent);
                                            }
                                        })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }
                }
            });
        }
    }

    /**
     * Used when the map is free, purchased or in test mode. It resolves the same URL and, after
     * confirmation, hands it to the browser.
     */
    private void openStorageFile() {
        if (mCategory != null && mCategory.hasPremiumMap()) {
            // show progress
            showProgressDialog();

            getStorageFileUrl(new ObjectCallback<String>() {
                @Override
                public void done(String url, Exception e) {
                    // hide progress
                    dismissProgressDialog();

                    if (e != null) {
                        UiUtils.showAlertDialog(CategoryActivity.this, e.getLocalizedMessage());
                    } else if (url == null) {
                        UiUtils.showAlertDialog(CategoryActivity.this, "Could not get url");
                    } else {
                        UiUtils.createAlertDialogBuilder(CategoryActivity.this)
                                .setTitle(R.string.confirmation)
                                .setMessage(R.string.download_map_message)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                UiUtils.openBrowser(CategoryActivity.this, url);
                                            }
                                        })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }
                }
            });
        }
    }

    /**
     * Removes the snapshot listener so no more callbacks reach this activity, and detaches the
     * adapter from the RecyclerView, before the superclass finishes destroying it.
     */
    @Override
    protected void onDestroy() {
        if (mCategoryListenerRegistration != null) {
            mCategoryListenerRegistration.remove();
        }
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        super.onDestroy();
    }

    /**
     * Switching back to the original text is immediate and local. Switching to translated text
     * calls mCategory.translate on each request, and mIsTranslated becomes true only after a
     * successful result; an error takes precedence over the result flag.
     */
    private void onTranslateButtonClicked() {
        if (mCategory == null || mHeaderView == null) return;

        if (mIsTranslated) {
            mIsTranslated = false;
            // Show the original text again.
            mHeaderView.showTranslated(false);
        } else {
            showProgressDialog();
            mCategory.translate(new BooleanCallback() {
                @Override
                public void done(boolean result, Exception e) {
                    dismissProgressDialog();
                    if (e != null) {
                        UiUtils.showAlertDialog(CategoryActivity.this, e.getLocalizedMessage());
                    } else if (result) {
                        mIsTranslated = true;
                        mHeaderView.showTranslated(true);
                    } else {
                        UiUtils.showAlertDialog(CategoryActivity.this, "Failed to translate.");
                    }
                }
            });
        }
    }
}
