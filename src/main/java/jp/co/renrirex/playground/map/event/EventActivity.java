/*
 * Shows one event as a list of its categories, with a header of event details, likes, messaging
 * badges and play counts, and a footer. onCreate loads the event document, the store packages, the
 * user's valid invoices and, for entry-required events, the user's entries, in that order and
 * saved into fields, then calls loadData to build the list and start the Firestore listeners. A
 * one-minute Handler loop, started by onStart and stopped by onStop, reloads the user's entries so
 * approvals by the organizer appear without reopening. Tapping a category checks entry status,
 * trial rules and remaining free plays before opening the category screen, and the add-plays flow
 * sells extra play slots through an in-app purchase. After a purchase it records the payment on
 * the event and restarts this screen.
 */
package jp.co.renrirex.playground.map.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.models.StoreTransaction;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jp.co.renrirex.playground.BaseActivity;
import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.auth.AuthUiActivity;
import jp.co.renrirex.playground.map.entry.Entry;
import jp.co.renrirex.playground.map.entry.EntryUtils;
import jp.co.renrirex.playground.map.messaging.MessagingUtils;
import jp.co.renrirex.playground.map.model.Category;
import jp.co.renrirex.playground.map.model.Course;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.purchase.Invoice;
import jp.co.renrirex.playground.util.BooleanCallback;
import jp.co.renrirex.playground.util.CalendarUtils;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.EventUtils;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.LoggingUtils;
import jp.co.renrirex.playground.util.ObjectCallback;
import jp.co.renrirex.playground.util.PurchaseUtils;
import jp.co.renrirex.playground.util.RemoteConfigUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.SubscriptionUtils;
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
 * Hosts the category list and receives taps from CategoryAdapter through onCategorySelected and
 * onEntryButtonTapped; most fields stay null until the load chain in onCreate finishes, so later
 * methods guard on them.
 */
public class EventActivity extends BaseActivity implements CategoryAdapter.OnCategorySelectedListener {

    private static final String TAG = "EventActivity";
    /**
     * Every event, category and payment write in this screen is addressed under this root
     * collection, keyed by mEventId.
     */
    private static final CollectionReference sEventCollection = FirestoreUtils.getRootCollection("events");

    /**
     * These three keys are read in onCreate and reused when this screen restarts itself after a
     * purchase, so a new caller must set all three.
     */
    public static final String KEY_EVENT_ID = "key_event_id";
    public static final String KEY_IS_TEST = "key_is_test";
    public static final String KEY_IS_ADMIN = "key_is_admin";

    /**
     * Bound by ButterKnife in onCreate; onDestroy still checks it for null before detaching the
     * adapter.
     */
    @BindView(R.id.categoryList) RecyclerView mRecyclerView;

    /**
     * The current user's entries, or null when the event needs no entry, when loading failed or
     * before loading; replaced after each poll and after every create, update or cancel, and read
     * by getEntry and hasAcceptedEntry.
     */
    private List<Entry> mEntries;
    private CategoryAdapter mAdapter;
    private HeaderAndFooterRecyclerViewAdapter mHeaderAndFooterRecyclerViewAdapter;
    private EventHeaderView mHeaderView;
    private EventFooterView mFooterView;
    /**
     * Kept so the header can show likes and so a purchase can write payment info back through its
     * reference.
     */
    private DocumentSnapshot mEventSnap;
    /**
     * Null until the event document loads; almost every method below assumes it is set, which only
     * holds once the onCreate chain has reached loadData.
     */
    private Event mEvent;

    private String mEventId;
    private boolean mIsTest = false;
    private boolean mIsAdmin = false;
    private boolean mIsTranslated = false;

    /**
     * The same list instance is handed to CategoryAdapter, so it is cleared and refilled in place
     * rather than replaced.
     */
    private List<DocumentSnapshot> mCategorySnaps;
    private ListenerRegistration mFreePlayerListener;
    /**
     * Null until the course list loads; onCategorySelected treats null as no trial courses.
     */
    private Set<String> mTrialCourseIds, mInvalidCourseIds;
    private ListenerRegistration mPublicPostListener;
    private BroadcastReceiver mPrivatePostReceiver;
    /**
     * Created only when the load chain finishes for an entry-required event, so startTimer and
     * stopTimer do nothing for other events or before loading ends.
     */
    private Handler mHandler;
    private List<com.revenuecat.purchases.Package> mPackages;
    private List<Invoice> mInvoices;
    /**
     * Today's count of free plays from the playCount listener; it stays 0 when that listener is
     * never started, which affects the payment check in onCategorySelected.
     */
    private int mNumFreePlays;

    /**
     * Stops polling first so no queued runnable fires during teardown, then drops both Firestore
     * listeners and the local broadcast receiver that loadData registered.
     */
    @Override
    protected void onDestroy() {
        stopTimer();

        if (mFreePlayerListener != null) {
            mFreePlayerListener.remove();
        }

        if (mPublicPostListener != null) {
            mPublicPostListener.remove();
        }

        if (mPrivatePostReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mPrivatePostReceiver);
        }

        if (mRecyclerView != null) {
            // Detaching the adapter releases the header and footer views it holds.
            mRecyclerView.setAdapter(null);
        }

        super.onDestroy();
    }

    /**
     * Only starts the asynchronous loading; the list, header and listeners are built later in
     * loadData once the event document is known.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        ButterKnife.bind(this);

        getSupportActionBar().setTitle(R.string.event);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Get args
        Bundle extras = getIntent().getExtras();
        // The event id must be present in the extras because every Firestore path below is built
        // from it.
        mEventId = extras.getString(KEY_EVENT_ID);
        mIsTest = extras.getBoolean(KEY_IS_TEST);
        mIsAdmin = extras.getBoolean(KEY_IS_ADMIN);

        // Admin viewers get a distinct list background so organizer screens are told apart.
        if (mIsAdmin) {
            mRecyclerView.setBackgroundResource(R.color.organized_event_background);
        }

        // Each pipe stores its result in a field and returns the next promise; a rejection at any
        // stage skips the later stages and goes to fail, while always runs either way, so loadData
        // still runs when a later stage such as invoices fails.
        FirestoreUtils.getDocumentPromise(sEventCollection.document(mEventId))
                .then(new DonePipe<DocumentSnapshot, List<com.revenuecat.purchases.Package>, Exception, Void>() {
                    @Override
                    public Promise<List<com.revenuecat.purchases.Package>, Exception, Void> pipeDone(DocumentSnapshot result) {
                        mEventSnap = result;
                        mEvent = Event.toObject(mEventSnap);

                        LoggingUtils.logSelectEvent(mEvent);

                        // With && binding tighter than ||, the dialog appears when the event is
                        // missing, or when it is unpublished and the viewer is neither admin nor
                        // in test mode; for example isPublic false, admin false, test true passes
                        // through.
                        if (mEvent == null || !mEvent.isPublic() && !mIsAdmin && !mIsTest) {
                            new AlertDialog.Builder(EventActivity.this)
                                    .setTitle(R.string.error)
                                    .setMessage(R.string.event_is_currently_unpublished)
                                    .setPositiveButton(R.string.ok, (dialog, which) -> finish())
                                    .setCancelable(false)
                                    .show();
                            // Rejecting here skips the package, invoice and entry loading; the
                            // dialog's button finishes the screen.
                            return new DeferredObject<List<com.revenuecat.purchases.Package>, Exception, Void>()
                                    .reject(new Exception(getString(R.string.event_is_currently_unpublished)))
                                    .promise();
                        }

                        // Get in-app purchase packages
                        return PurchaseUtils.getPackagesPromise("courses");
                    }
                })
                .then(new DonePipe<List<com.revenuecat.purchases.Package>, List<Invoice>, Exception, Void>() {
                    @Override
                    public Promise<List<Invoice>, Exception, Void> pipeDone(List<com.revenuecat.purchases.Package> result) {
                        mPackages = result;

                        // Get in-app purchase invoices
                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                        // Signed-out users resolve with null invoices instead of failing, so the
                        // chain still reaches the entry stage.
                        if (user != null) {
                            return PurchaseUtils.getValidInvoicesPromise(user.getUid(), mEventId);
                        } else {
                            return new DeferredObject<List<Invoice>, Exception, Void>()
                                    .resolve(null)
                                    .promise();
                        }
                    }
                })
                .then(new DonePipe<List<Invoice>, List<Entry>, Exception, Void>() {
                    @Override
                    public Promise<List<Entry>, Exception, Void> pipeDone(List<Invoice> result) {
                        mInvoices = result;

                        // Get entries
                        if (mEvent.isEntryRequired()) {
                            return EntryUtils.getMyEntriesPromise(mEventId);
                        } else {
                            return new DeferredObject<List<Entry>, Exception, Void>()
                                    .resolve(null)
                                    .promise();
                        }
                    }
                })
                .done(new DoneCallback<List<Entry>>() {
                    @Override
                    public void onDone(List<Entry> result) {
                        mEntries = result;
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        UiUtils.showToast(EventActivity.this, e.getLocalizedMessage());
                        Log.e(TAG, Objects.requireNonNull(e.getLocalizedMessage()));
                    }
                })
                .always(new AlwaysCallback<List<Entry>, Exception>() {
                    // Runs after success or failure alike; mEvent is only null when the event
                    // document itself could not be read or converted, in which case there is
                    // nothing to build.
                    @Override
                    public void onAlways(Promise.State state, List<Entry> resolved, Exception rejected) {
                        // Nothing to show without event data
                        if (mEvent == null) {
                            return;
                        }

                        loadData();

                        if (mEvent.isEntryRequired()) {
                            // Start polling
                            mHandler = new Handler();
                            startTimer();
                        }
                    }
                });
    }

    /**
     * Builds the adapter, header, footer and listeners from the fields filled by onCreate, then
     * loads categories and courses; it must run only once because it registers a receiver and
     * listeners that onDestroy removes only by their last reference.
     */
    private void loadData() {
        // The screen may already be closing, for example after the unpublished dialog or a back
        // press while loading.
        if (isFinishing()) {
            return;
        }

        // Starts empty and is filled by the category query below; the adapter shows nothing until
        // then.
        mCategorySnaps = new ArrayList<>();

        // Setup adapter to show hide buttons
        boolean enableTracking = mEvent.isEntryRequired() && !mIsAdmin && !mIsTest;
        mAdapter = new CategoryAdapter(mCategorySnaps, mEvent, mIsTest, enableTracking, this);
        mAdapter.setPackagesAndInvoices(mPackages, mInvoices);
        mAdapter.setEntries(mEntries);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecoration);
        // The wrapper adds header and footer rows around CategoryAdapter; listenFreePlayers later
        // reads the header back from it.
        mHeaderAndFooterRecyclerViewAdapter = new HeaderAndFooterRecyclerViewAdapter(mAdapter);
        mRecyclerView.setAdapter(mHeaderAndFooterRecyclerViewAdapter);

        // Setup header
        mHeaderView = new EventHeaderView(this);
        mHeaderView.setIsAdmin(mIsAdmin);
        mHeaderView.setIsTest(mIsTest);
        mHeaderView.setEvent(mEvent);
        mHeaderView.setupLikeUi(mEventSnap);
        // Live and message buttons are disabled only for a non-admin on an entry-required event
        // with no accepted entry; for example a pending request keeps them disabled until a poll
        // sees it accepted.
        mHeaderView.setDisableLiveAndMessageButtons(!mIsAdmin && mEvent.isEntryRequired() && !hasAcceptedEntry());
        RecyclerViewUtils.setHeaderView(mRecyclerView, mHeaderView);

        // Setup private messaging
        mPrivatePostReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mHeaderView.updatePrivateMessageBadge();
            }
        };
        IntentFilter privatePostFilter = new IntentFilter("broadcast_event_private_post");
        LocalBroadcastManager.getInstance(this).registerReceiver(mPrivatePostReceiver, privatePostFilter);

        // Setup public messaging
        listenPublicPosts();

        mFooterView = new EventFooterView(this);
        RecyclerViewUtils.setFooterView(mRecyclerView, mFooterView);
        mFooterView.setEvent(mEvent);

        // Loads the categories, hands them to the header, then loads the event's courses to mark
        // trial and unavailable ones.
        FirestoreUtils.getDocumentsPromise(getQuery())
                .then(new DonePipe<QuerySnapshot, Set<Course>, Exception, Void>() {
                    @Override
                    public Promise<Set<Course>, Exception, Void> pipeDone(QuerySnapshot result) {
                        // Refilling the shared list in place lets the adapter see the rows without
                        // being rebuilt.
                        mCategorySnaps.clear();
                        mCategorySnaps.addAll(result.getDocuments());

                        // Update header data
                        mHeaderView.setCategories(result.getDocuments());

                        // Get courses
                        return EventUtils.getCourses(mEventId);
                    }
                })
                .then(new DoneCallback<Set<Course>>() {
                    @Override
                    public void onDone(Set<Course> result) {
                        mTrialCourseIds = EventUtils.getTrialCourseIds(result);
                        mInvalidCourseIds = EventUtils.getInvalidCourseIds(result);
                        mAdapter.setTrialAndInvalidCourseIds(mTrialCourseIds, mInvalidCourseIds);
                        // The single full redraw after both categories and course flags are known.
                        mAdapter.notifyDataSetChanged();
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        UiUtils.showAlertDialog(EventActivity.this, e.getLocalizedMessage());
                        Log.e(TAG, Objects.requireNonNull(e.getLocalizedMessage()));
                    }
                });

        // The play counter only applies when the event limits free players; the add-plays button
        // is wired in both the counted and unlimited cases.
        if (EventUtils.isNumFreePlayersLimited(mEvent)) {
            mHeaderView.showPlayCountView(true);
            mHeaderView.setOnAddPlaysButtonClickListener(v -> {
                onAddPlaysButtonClicked();
            });

            // Counting applies only to events with no ticket and without unlimited users; for
            // example a limit of 10 first shows 10 of 10 until the daily count arrives.
            if (TextUtils.isEmpty(mEvent.getTicket()) && !mEvent.getUnlimitedUsers()) {
                // Show number of free plays
                int limit = mEvent.getCurrentPlayerLimit();
                mHeaderView.setNumPlays(limit, limit);
                mHeaderView.setNumPlaysExpireDate(mEvent.getEarliestExpireDateForCurrentExtraPlays());

                // Get number of free plays
                listenFreePlayers();
            } else {
                // Allow unlimited use for ticketed or unlimited-user events
                mHeaderView.setNumPlays(Integer.MAX_VALUE, Integer.MAX_VALUE);
            }
        } else {
            mHeaderView.showPlayCountView(false);
        }

        mHeaderView.setOnTranslateButtonClickListener(v -> {
            onTranslateButtonClicked();
        });
    }

    /**
     * Clearing pending callbacks first keeps a single polling loop even when this is called from
     * both onStart and the load chain.
     */
    private void startTimer() {
        if (mHandler == null) {
            return;
        }
        mHandler.removeCallbacksAndMessages(null);

        // The runnable reposts itself after each run, so entries are refreshed every 60000 ms (one
        // minute) until stopTimer clears the Handler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A finishing screen ends the loop by not reposting.
                if (isFinishing()) {
                    return;
                }

                timerAction();
                mHandler.postDelayed(this, 60000);
            }
        }, 60000);
    }

    /**
     * Called from onStop and onDestroy; onStart restarts the loop, so polling only happens while
     * the screen is visible.
     */
    private void stopTimer() {
        if (mHandler == null) {
            return;
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Reloads the user's entries so a request the organizer accepts or rejects updates the rows
     * and the header buttons within a minute.
     */
    private void timerAction() {
        // Get entries
        EntryUtils.getMyEntriesPromise(mEventId)
                .then(new DoneCallback<List<Entry>>() {
                    @Override
                    public void onDone(List<Entry> result) {
                        mEntries = result;

                        // Update adapter
                        mAdapter.setEntries(mEntries);

                        // Update live and message buttons
                        mHeaderView.setDisableLiveAndMessageButtons(!mIsAdmin && mEvent.isEntryRequired() && !hasAcceptedEntry());
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        UiUtils.showAlertDialog(EventActivity.this, "Error", e.getLocalizedMessage());
                    }
                });
    }

    /**
     * Listens to one document per event per UTC day that holds the number of free plays used, and
     * updates the header with the remaining count on each change.
     */
    private void listenFreePlayers() {
        mNumFreePlays = 0;

        // The day key is computed once here, so the listener stays on the date that was current
        // when loadData ran.
        String ymdUtc = Strings.getYmdInUtc(new Date());
        mFreePlayerListener = FirestoreUtils.getRootCollection("playCount")
                .document(mEventId)
                .collection("dailyCount")
                .document(ymdUtc)
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException error) {
                        // A null snapshot, for example on a listener error, or a missing playCount
                        // field keeps the previous count, which starts at 0.
                        if (snapshot != null) {
                            Long numFreePlays = snapshot.getLong("playCount");
                            if (numFreePlays != null) {
                                mNumFreePlays = numFreePlays.intValue();
                            }
                        }

                        int limit = mEvent.getCurrentPlayerLimit();
                        // Remaining plays never go below zero; for example a limit of 10 with 3
                        // used shows 7, and 12 used shows 0.
                        int remain = Math.max(0, limit - mNumFreePlays);

                        // Read through the wrapping adapter, where RecyclerViewUtils.setHeaderView
                        // placed it.
                        EventHeaderView headerView = (EventHeaderView) mHeaderAndFooterRecyclerViewAdapter.getHeaderView();
                        if (headerView != null) {
                            headerView.setNumPlays(remain, limit);
                            headerView.setNumPlaysExpireDate(mEvent.getEarliestExpireDateForCurrentExtraPlays());
                        }
                    }
                });
    }

    /**
     * Watches the newest public post of the event (the query is limited to one document) and shows
     * the unread badge when it is newer than the stored read date and was sent by someone else.
     */
    private void listenPublicPosts() {
        String eventId = mEvent.getId();

        Query query = MessagingUtils.getQueryPublicPosts(eventId, null, true,
                null,
                1);
        mPublicPostListener = query.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException error) {
                if (snapshot == null || snapshot.isEmpty()) {
                    return;
                }

                DocumentSnapshot latestDoc = snapshot.getDocuments().get(0);
                Date latestCreatedDate = latestDoc.getDate("sendDate");
                Date readDate = MessagingUtils.getPublicPostReadDate(eventId);
                // The post counts as already read only when both dates exist and sendDate is
                // strictly before the read date; an equal time or a missing date still shows the
                // badge.
                if (latestCreatedDate != null && readDate != null && latestCreatedDate.before(readDate)) {
                    return;
                }

                // Ignore if sent by current user
                String myUserId = FirebaseAuth.getInstance().getUid();
                // Posts from the signed-in user never raise the badge.
                if (myUserId != null && myUserId.equals(latestDoc.getString("senderId"))) {
                    return;
                }

                mHeaderView.showPublicMessageBadge();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_event, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The help button is shown only to admins, and only when remote config supplies help content.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem infoButton = menu.findItem(R.id.info_button);
        if (infoButton != null) {
            infoButton.setVisible(mIsAdmin && !TextUtils.isEmpty(RemoteConfigUtils.getEventOrganizeHelpContent()));
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returns true here, while the share and home branches fall through to the superclass.
        if (id == R.id.info_button) {
            UiUtils.openBrowserOrAlertDialog(this, RemoteConfigUtils.getEventOrganizeHelpContent());
            return true;
        }

        if (id == R.id.share_button) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Event");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://app.eventmap.example/events/" + mEventId);
            startActivity(Intent.createChooser(sendIntent, "Share Event"));
        } else if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * On the first start mHandler and mAdapter are still null, so only later starts resume polling
     * and refresh the invoices, for example after returning from a purchase elsewhere.
     */
    @Override
    public void onStart() {
        super.onStart();
        startTimer();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null && mAdapter != null) {
            PurchaseUtils.getValidInvoices(user.getUid(), mEventId, new PurchaseUtils.InvoicesCallback() {
                @Override
                public void done(List<Invoice> invoices, Exception e) {
                    // On error the previously loaded invoices are kept.
                    if (e != null) {
                        return;
                    }

                    mInvoices = invoices;
                    mAdapter.setPackagesAndInvoices(mPackages, mInvoices);
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        stopTimer();
    }

    /**
     * Test mode lists every category including unpublished ones; normal mode only public ones;
     * both are ordered by displayOrder.
     */
    private Query getQuery() {
        if (mIsTest) {
            return sEventCollection.document(mEventId).collection("categories")
                    .orderBy("displayOrder");
        } else {
            return sEventCollection.document(mEventId).collection("categories")
                    .whereEqualTo("public", true)
                    .orderBy("displayOrder");
        }
    }

    /**
     * Checks trial, entry and course rules, then opens the matching category screen with the play
     * and payment flags it needs.
     */
    @Override
    public void onCategorySelected(DocumentSnapshot snapshot) {
        Category category = Category.toObject(snapshot);
        if (category == null) {
            UiUtils.showAlertDialog(this, "Failed to get category data.");
            return;
        }

        String courseId = category.getCourse();
        // A category counts as a trial only when its course is in the trial set and the category
        // itself allows trial duration; for example a trial course whose category lacks that flag
        // is handled as a normal play.
        boolean isForTrial = mTrialCourseIds != null && mTrialCourseIds.contains(courseId);
        isForTrial = isForTrial && category.isDurationMinutesForTrial();

        // Handle entry here, continue only if accepted
        if (!mIsAdmin && !mIsTest && mEvent.isEntryRequired() && !isForTrial) {
            Entry entry = getEntry(snapshot.getId());
            if (entry == null || !"accepted".equals(entry.getStatus())) {
                UiUtils.showAlertDialog(this, R.string.your_request_not_approved);
                return;
            }

            if (!mEvent.isEntryPermissionViewEnabled()) {
                UiUtils.showAlertDialog(this, R.string.organizer_has_limited_your_access);
                return;
            }
        }

        // No course set
        if (TextUtils.isEmpty(courseId)) {
            UiUtils.showAlertDialog(this, R.string.course_not_set);
            return;
        }

        // Open category
        if (mEvent == null) {
            UiUtils.showAlertDialog(this, "Failed to get event data.");
            return;
        }

        Intent intent;
        // Both sustained event types open SustainedCategoryActivity; every other type opens
        // CategoryActivity.
        if (Event.TYPE_SUSTAINED.equals(mEvent.getType())
                || Event.TYPE_SUSTAINED_MULTIPLE.equals(mEvent.getType())) {
            intent = new Intent(this, SustainedCategoryActivity.class);
        } else {
            intent = new Intent(this, CategoryActivity.class);
        }

        intent.putExtra("key_event_id", mEventId);
        intent.putExtra("key_category_id", snapshot.getId());
        intent.putExtra("key_is_test", mIsTest);
        intent.putExtra("key_is_admin", mIsAdmin);

        // Payment is needed when no free plays remain and the category is not a trial; for example
        // a limit of 5 with 5 used gives 0, so it is true. When the daily listener never ran the
        // count is 0, so this is true only for a limit of 0 or less.
        boolean isPaymentNeeded = mEvent.getCurrentPlayerLimit() - mNumFreePlays <= 0 && !isForTrial;
        intent.putExtra("key_payment_needed", isPaymentNeeded);

        // Play stays enabled unless the event requires entry and the organizer has turned off play
        // permission.
        boolean isPlayEnabled = true;
        if (mEvent.isEntryRequired() && !mEvent.isEntryPermissionPlayEnabled()) {
            isPlayEnabled = false;
        }
        intent.putExtra("key_play_enabled", isPlayEnabled);

        intent.putExtra("key_is_for_trial", isForTrial);
        intent.putExtra("key_is_entry_number_required", mEvent.isEntryNumberRequired());

        // Admins wait for a paid-feature check before opening, so the target screen knows whether
        // paid tools may be used; on error the screen is not opened.
        if (mIsAdmin) {
            EventUtils.checkPaidFeatureAvailable(mEvent, new BooleanCallback() {
                @Override
                public void done(boolean available, Exception e) {
                    if (e != null) {
                        UiUtils.showAlertDialog(EventActivity.this, e.getLocalizedMessage());
                        return;
                    }

                    intent.putExtra("key_is_paid_feature_available", available);

                    startActivity(intent);
                    // The slide transition is applied only from Android Q upward.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                    }
                }
            });
        } else {
            startActivity(intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
            }
        }
    }

    /**
     * Shows a dialog chosen by the entry's status: pending, accepted or rejected, or starts a new
     * request when there is no entry or its status is another value.
     */
    @Override
    public void onEntryButtonTapped(DocumentSnapshot categorySnap, Entry entry) {
        if (!mEvent.isEntryRequired()) {
            return;
        }

        // Build message
        StringBuilder sb = new StringBuilder();
        // The message joins the user's notices and the organizer's reply; it stays empty when
        // there is no entry.
        if (entry != null) {
            sb.append(getString(R.string.notices_etc));
            sb.append(": ");
            if (entry.getRequestMessage() != null) {
                sb.append(entry.getRequestMessage());
            }
            sb.append("\n");
            sb.append(getString(R.string.message_from_organizer));
            sb.append(": ");
            if (entry.getResponseMessage() != null) {
                sb.append(entry.getResponseMessage());
            }
        }
        String msg = sb.toString();

        // Get status
        String status = null;
        if (entry != null) {
            status = entry.getStatus();
        }

        // Show pending dialog
        if ("pending".equals(status)) {
            final String ITEM_DETAILS = getString(R.string.detailed_info);
            final String ITEM_NOTICES = getString(R.string.amend_notices);
            final String ITEM_CANCEL_REQ = getString(R.string.cancel_request);
            final String[] items = new String[]{
                    ITEM_DETAILS,
                    ITEM_NOTICES,
                    ITEM_CANCEL_REQ,
                    getString(R.string.cancel)
            };
            UiUtils.createAlertDialogBuilder(this)
                    .setTitle(R.string.waiting_approval)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (items[which].equals(ITEM_DETAILS)) {
                                // Show details
                                UiUtils.showInfoDialog(EventActivity.this, getString(R.string.details), msg);
                            } else if (items[which].equals(ITEM_NOTICES)) {
                                // Show amend message dialog
                                final EditText editText = new EditText(EventActivity.this);
                                editText.setHint(R.string.notices_etc);
                                // Pre-fills the current notices so the user edits rather than
                                // retypes them.
                                editText.setText(entry.getRequestMessage());

                                UiUtils.createAlertDialogBuilder(EventActivity.this)
                                        .setTitle(R.string.amend_notices)
                                        .setView(editText)
                                        .setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                entry.setRequestMessage(editText.getText().toString());
                                                // Keeps the status unchanged and only rewrites the
                                                // message.
                                                updateEntry(entry, entry.getStatus(), entry.getRequestMessage());
                                            }
                                        })
                                        .setNegativeButton(R.string.cancel, null)
                                        .show();
                            } else if (items[which].equals(ITEM_CANCEL_REQ)) {
                                // Cancel request
                                cancelEntry(categorySnap.getId());
                            }
                        }
                    })
                    .show();
            return;
        }

        // Show approved dialog
        if ("accepted".equals(status)) {
            UiUtils.showInfoDialog(this, getString(R.string.approved), msg);
            return;
        }

        // Show not approved dialog
        if ("rejected".equals(status)) {
            UiUtils.showAlertDialog(this, getString(R.string.your_request_was_not_approved), msg);
            return;
        }

        // Start request entry
        if (mEvent.isEntryOpen()) {
            if (CurrentUserInfo.getInstance().isIdentified()) {
                showRequestEntryDialog(categorySnap);
            } else {
                UiUtils.createAlertDialogBuilder(this)
                        .setTitle(R.string.confirmation)
                        .setMessage(R.string.login_to_proceed)
                        .setPositiveButton(R.string.do_login, (dialog, which) -> {
                            Intent intent = new Intent(EventActivity.this, AuthUiActivity.class);
                            startActivity(intent);
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        } else {
            UiUtils.showAlertDialog(this, R.string.confirmation, R.string.currently_not_accepted);
        }
    }

    /**
     * Builds a form with a display name, optional notices and, when the event has a meet code, an
     * optional numeric event number that can approve the request at once.
     */
    private void showRequestEntryDialog(DocumentSnapshot categorySnap) {
        boolean emptyMeetCode = TextUtils.isEmpty(mEvent.getMeetCode());

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins are in pixels, not density-independent units.
        layoutParams.setMargins(40, 20, 40, 20);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView text = new TextView(this);
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.email_will_be_sent_to_organizer));
        if (!emptyMeetCode) {
            builder.append("\n");
            builder.append(getString(R.string.enter_event_number_for_automatic_approval));
        }
        text.setText(builder.toString());
        text.setLayoutParams(layoutParams);
        layout.addView(text);

        // Show inputs
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(40, 10, 40, 10);

        // Name
        EditText nameEdit = new EditText(this);
        nameEdit.setLayoutParams(layoutParams2);
        nameEdit.setText(CurrentUserInfo.getInstance().getDisplayName(mEventId));
        nameEdit.setHint(getString(R.string.display_name) + " (" + getString(R.string.required) + ")");
        layout.addView(nameEdit);

        // Notices
        EditText noticesEdit = new EditText(this);
        noticesEdit.setLayoutParams(layoutParams2);
        noticesEdit.setHint(getString(R.string.notices_etc) + " (" + getString(R.string.optional) + ")");
        layout.addView(noticesEdit);

        // Event number
        final EditText eventNumberEdit;
        if (!emptyMeetCode) {
            eventNumberEdit = new EditText(this);
            eventNumberEdit.setLayoutParams(layoutParams2);
            eventNumberEdit.setHint(getString(R.string.event_number) + " (" + getString(R.string.optional) + ")");
            eventNumberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            layout.addView(eventNumberEdit);
        } else {
            eventNumberEdit = null;
        }

        // The positive button gets a null listener here and is replaced after show, because the
        // button only exists once the dialog is shown.
        AlertDialog dialog = UiUtils.createAlertDialogBuilder(this)
                .setTitle(R.string.submit_request)
                .setView(layout)
                .setPositiveButton(R.string.done, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();

        // Override here for dialog dismissal
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString().trim();
                String notices = noticesEdit.getText().toString().trim();
                String eventNumber = null;
                if (eventNumberEdit != null) {
                    eventNumber = eventNumberEdit.getText().toString().trim();
                }

                if (TextUtils.isEmpty(name)) {
                    UiUtils.showToast(EventActivity.this, R.string.enter_display_name);
                    return;
                }

                // Request entry
                Category category = Category.toObject(categorySnap);
                // The request is sent asynchronously; the name is saved right after the call
                // starts, not after it succeeds.
                requestEntry(category, notices, eventNumber);

                // Update current user info
                CurrentUserInfo.getInstance().setDisplayName(name, mEventId);

                dialog.dismiss();
            }
        });
    }

    /**
     * Decides the entry status from the meet code, then updates the existing entry for this
     * category or creates a new one.
     */
    private void requestEntry(Category category, String message, String eventNumber) {
        // Determine status
        String status = "pending";
        // With meet code 1234, entering 1234 gives accepted, leaving it empty gives pending, and
        // entering 99 shows progress for 5 seconds and then an error without writing any entry. An
        // event with no meet code always gives pending.
        if (!TextUtils.isEmpty(mEvent.getMeetCode())) {
            if (mEvent.getMeetCode().equals(eventNumber)) {
                status = "accepted";
            } else if (!TextUtils.isEmpty(eventNumber)) {
                showProgressDialog();
                final Handler handler = new Handler();
                handler.postDelayed(() -> {
                    dismissProgressDialog();
                    UiUtils.showAlertDialog(EventActivity.this, R.string.event_number_is_incorrect);
                }, 5000);
                return;
            }
        }

        // An earlier entry for the same category is reused rather than duplicated.
        Entry entry = getEntry(category.getId());

        // Update existing entry
        if (entry != null) {
            updateEntry(entry, status, message);
            return;
        }

        // Create new entry
        createEntry(category, status, message);
    }

    /**
     * Writes the entry, then reloads all of the user's entries so the rows and header reflect the
     * stored state; the progress dialog closes in always on both paths.
     */
    private void updateEntry(Entry entry, String status, String message) {
        showProgressDialog();
        EntryUtils.updateEntryPromise(entry, status, null, message, false)
                .then(new DonePipe<Boolean, List<Entry>, Exception, Void>() {
                    @Override
                    public Promise<List<Entry>, Exception, Void> pipeDone(Boolean result) {
                        return EntryUtils.getMyEntriesPromise(mEventId);
                    }
                })
                .then(new DoneCallback<List<Entry>>() {
                    @Override
                    public void onDone(List<Entry> result) {
                        mEntries = result;

                        // Update adapter
                        mAdapter.setEntries(mEntries);

                        // Update live and message buttons
                        mHeaderView.setDisableLiveAndMessageButtons(!hasAcceptedEntry());
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        UiUtils.showAlertDialog(EventActivity.this, "Error", e.getLocalizedMessage());
                    }
                })
                .always(new AlwaysCallback<List<Entry>, Exception>() {
                    @Override
                    public void onAlways(Promise.State state, List<Entry> resolved, Exception rejected) {
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Same flow as updateEntry but creates the entry document from the event and category first.
     */
    private void createEntry(Category category, String status, String message) {
        showProgressDialog();
        EntryUtils.createEntryPromise(mEvent, category, status, message)
                .then(new DonePipe<Boolean, List<Entry>, Exception, Void>() {
                    @Override
                    public Promise<List<Entry>, Exception, Void> pipeDone(Boolean result) {
                        return EntryUtils.getMyEntriesPromise(mEventId);
                    }
                })
                .then(new DoneCallback<List<Entry>>() {
                    @Override
                    public void onDone(List<Entry> result) {
                        mEntries = result;

                        // Update adapter
                        mAdapter.setEntries(mEntries);

                        // Update live and message buttons
                        mHeaderView.setDisableLiveAndMessageButtons(!hasAcceptedEntry());
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        UiUtils.showAlertDialog(EventActivity.this, "Error", e.getLocalizedMessage());
                    }
                })
                .always(new AlwaysCallback<List<Entry>, Exception>() {
                    @Override
                    public void onAlways(Promise.State state, List<Entry> resolved, Exception rejected) {
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Does nothing when no entry exists for this category; otherwise cancels it and reloads the
     * entries like updateEntry.
     */
    private void cancelEntry(String categoryId) {
        Entry entry = getEntry(categoryId);
        if (entry == null) {
            return;
        }

        showProgressDialog();
        EntryUtils.cancelEntryPromise(entry)
                .then(new DonePipe<Boolean, List<Entry>, Exception, Void>() {
                    @Override
                    public Promise<List<Entry>, Exception, Void> pipeDone(Boolean result) {
                        return EntryUtils.getMyEntriesPromise(mEventId);
                    }
                })
                .then(new DoneCallback<List<Entry>>() {
                    @Override
                    public void onDone(List<Entry> result) {
                        mEntries = result;

                        // Update adapter
                        mAdapter.setEntries(mEntries);

                        // Update live and message buttons
                        mHeaderView.setDisableLiveAndMessageButtons(!hasAcceptedEntry());
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        UiUtils.showAlertDialog(EventActivity.this, "Error", e.getLocalizedMessage());
                    }
                })
                .always(new AlwaysCallback<List<Entry>, Exception>() {
                    @Override
                    public void onAlways(Promise.State state, List<Entry> resolved, Exception rejected) {
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Returns the first entry matching this event and category, or null when entries are not
     * loaded or the id is null.
     */
    @Nullable
    private Entry getEntry(@Nullable String categoryId) {
        if (mEntries == null || categoryId == null) {
            return null;
        }

        // Get entry
        for (Entry entry : mEntries) {
            if (mEventId.equals(entry.getEventId()) && categoryId.equals(entry.getCategoryId())) {
                return entry;
            }
        }

        return null;
    }

    /**
     * True when any category of this event has an accepted entry, so one approval enables live and
     * message buttons for the whole event.
     */
    private boolean hasAcceptedEntry() {
        if (mEntries == null) {
            return false;
        }

        for (Entry entry : mEntries) {
            if (mEventId.equals(entry.getEventId()) && "accepted".equals(entry.getStatus())) {
                return true;
            }
        }

        return false;
    }

    // Add play quantities ------------------------------------------------------------------------

    private void onAddPlaysButtonClicked() {
        if (isFinishing()) {
            return;
        }

        // Check if signed-in first
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            UiUtils.showAlertDialog(this, R.string.login_required);
            return;
        }

        // A one-element array so the inner callbacks can set and read the flag.
        final boolean[] shouldDiscountApply = {false};

        showProgressDialog();

        // Discount applies to managers with an active pro plan
        Promise<Boolean, Exception, Void> promise;
        // Only event managers can get the discount, and only with an active pro plan; others
        // resolve false at once without a network call.
        if (mEvent.hasManagerPermission(user.getUid())) {
            promise = SubscriptionUtils.checkProPlanActivePromise();
        } else {
            promise = new DeferredObject<Boolean, Exception, Void>().resolve(false).promise();
        }

        promise.then(new DonePipe<Boolean, List<com.revenuecat.purchases.Package>, Exception, Void>() {
                    @Override
                    public Promise<List<com.revenuecat.purchases.Package>, Exception, Void> pipeDone(Boolean result) {
                        shouldDiscountApply[0] = result;

                        // The chosen flag selects which store offering supplies the packages.
                        String event = shouldDiscountApply[0]
                                ? "add_plays_discount"
                                : "add_plays";
                        return PurchaseUtils.getPackagesPromise(event);
                    }
                })
                .then(new DoneCallback<List<com.revenuecat.purchases.Package>>() {
                    @Override
                    public void onDone(List<com.revenuecat.purchases.Package> packages) {
                        if (isFinishing()) {
                            return;
                        }

                        // Populate message body
                        StringBuilder message = new StringBuilder(getString(R.string.add_play_slots_message));
                        List<Map<String, Object>> payments = mEvent.getCurrentPayments();
                        if (payments != null && !payments.isEmpty()) {
                            message.append("\n\n");
                            message.append(getString(R.string.extra_play_slots_currently_active));
                            for (Map<String, Object> payment : payments) {
                                Timestamp endDateTimestamp = (Timestamp) payment.get("endDate");
                                Number extraPlays = (Number) payment.get("extraPlays");
                                // Payments missing an end date or a count are left out of the
                                // list.
                                if (endDateTimestamp == null || extraPlays == null) {
                                    continue;
                                }

                                message.append("\n");
                                message.append(String.format(
                                        getString(R.string.num_slots_added_until_format),
                                        extraPlays.intValue(),
                                        DateFormat.format("M/d H:mm", endDateTimestamp.toDate())));
                            }
                        }
                        message.append("\n\n");

                        if (shouldDiscountApply[0]) {
                            message.append(getString(R.string.discounted_prices_for_organizer_plan_applicable));
                        } else {
                            message.append(getString(R.string.discount_by_registering_organizer_plan));
                        }

                        // Populate items
                        List<String> items = new ArrayList<>();
                        // One row per package in package order; the cancel row is appended last,
                        // so its index equals packages.size() and is ignored at the index check
                        // below.
                        for (com.revenuecat.purchases.Package pkg : packages) {
                            items.add(String.format(Locale.US, "%s,  %s",
                                    pkg.getProduct().getName(),
                                    pkg.getProduct().getPrice().getFormatted()));
                        }
                        items.add(getString(R.string.cancel));

                        String[] itemArray = items.toArray(new String[0]);
                        new LovelyChoiceDialog(EventActivity.this)
                                .setTopColorRes(R.color.flat_color_peter_river)
                                .setTitle(R.string.add_play_slots)
                                .setMessage(message.toString())
                                .setItems(itemArray, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
                                    @Override
                                    public void onItemSelected(int index, String item) {
                                        if (packages.size() <= index) {
                                            return;
                                        }
                                        com.revenuecat.purchases.Package pkg = packages.get(index);

                                        int extraPlays = PurchaseUtils.getAdditionalPlayersForPackageId(pkg.getIdentifier());
                                        // Packages that map to zero or fewer extra plays are
                                        // ignored.
                                        if (extraPlays <= 0) {
                                            return;
                                        }

                                        // Extra plays are valid until the end of the day one week from now
                                        Date startDate = new Date();
                                        // 604800000 ms is 7 days, so slots bought at any time
                                        // today run until the end of the day a week later.
                                        Date endDate = CalendarUtils.getEndOfDay(new Date(System.currentTimeMillis() + 604800000L));
                                        String message = String.format(Locale.US, "%s,  %s\n\n%s",
                                                pkg.getProduct().getName(),
                                                pkg.getProduct().getPrice().getFormatted(),
                                                String.format(getString(R.string.from_to_format),
                                                        DateFormat.format("M/d H:mm", startDate),
                                                        DateFormat.format("M/d H:mm", endDate)));
                                        new AlertDialog.Builder(EventActivity.this)
                                                .setTitle(R.string.confirmation)
                                                .setMessage(message)
                                                .setPositiveButton(R.string.proceed_to_purchase, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        purchaseAdditionalPlayers(pkg);
                                                    }
                                                })
                                                .setNegativeButton(R.string.cancel, null)
                                                .show();
                                    }
                                })
                                .show();
                    }
                })
                .always(new AlwaysCallback<List<com.revenuecat.purchases.Package>, Exception>() {
                    // Always closes the progress dialog, including when the screen was finishing
                    // and no dialog was shown.
                    @Override
                    public void onAlways(Promise.State state, List<com.revenuecat.purchases.Package> resolved, Exception rejected) {
                        dismissProgressDialog();
                    }
                })
                .fail(new FailCallback<Exception>() {
                    @Override
                    public void onFail(Exception e) {
                        UiUtils.showAlertDialog(EventActivity.this, e.getLocalizedMessage());
                    }
                });
    }

    /**
     * Runs the purchase in order: create a pending invoice, buy the package in the store, mark the
     * invoice valid, add the payment to the event document, then restart this screen to show the
     * new limit.
     */
    private void purchaseAdditionalPlayers(com.revenuecat.purchases.Package pkg) {
        int extraPlays = PurchaseUtils.getAdditionalPlayersForPackageId(pkg.getIdentifier());
        if (extraPlays <= 0) {
            return;
        }

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            return;
        }

        // The HUD cannot be cancelled, so the user stays blocked until the purchase and the writes
        // finish.
        KProgressHUD hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.do_not_close_app))
                .setCancellable(false)
                .setDimAmount(0.5f)
                .show();

        // Register pending invoice
        Date startDate = new Date();
        // The dates are computed again here, so the stored period can differ by a moment from the
        // one shown in the confirmation dialog.
        Date endDate = CalendarUtils.getEndOfDay(new Date(System.currentTimeMillis() + 604800000L));
        Map<String, Object> eventPaymentInfo = new HashMap<>();
        eventPaymentInfo.put("startDate", startDate);
        eventPaymentInfo.put("endDate", endDate);
        eventPaymentInfo.put("extraPlays", extraPlays);
        eventPaymentInfo.put("paidUserId", user.getUid());
        // Kept so inner callbacks can reach the activity as a Context.
        EventActivity ctx = this;
        PurchaseUtils.createPendingInvoice(
                "event_ext",
                user.getUid(),
                mEventId,
                mEvent.getName(),
                null,
                null,
                endDate,
                eventPaymentInfo,
                pkg,
                new ObjectCallback<DocumentReference>() {
                    @Override
                    public void done(DocumentReference invoiceRef, Exception e) {
                        // A missing reference without an exception is reported with a generic
                        // message.
                        if (e != null || invoiceRef == null) {
                            hud.dismiss();
                            UiUtils.showAlertDialog(ctx, e != null ? e.getLocalizedMessage() : "Failed to create invoice.");
                            return;
                        }

                        Purchases.getSharedInstance().purchasePackage(EventActivity.this, pkg, new PurchaseCallback() {
                            @Override
                            public void onCompleted(StoreTransaction storeTransaction, CustomerInfo customerInfo) {
                                // Update invoice status
                                Map<String, Object> updateMap = new HashMap<>();
                                updateMap.put("valid", true);
                                updateMap.put("status", "ok");

                                // Then record the payment in the event document
                                FirestoreUtils.updateDocumentPromise(invoiceRef, updateMap)
                                        .then(new DonePipe<Boolean, Boolean, Exception, Void>() {
                                            @Override
                                            public Promise<Boolean, Exception, Void> pipeDone(Boolean result) {
                                                // A dotted field path writes one key inside the
                                                // event's paymentInfo map, keyed by invoice id, so
                                                // several purchases coexist without overwriting one
                                                // another.
                                                String fieldId = String.format("paymentInfo.%s", invoiceRef.getId());
                                                Map<String, Object> paymentMap = Collections.singletonMap(fieldId, eventPaymentInfo);
                                                return FirestoreUtils.updateDocumentPromise(mEventSnap.getReference(), paymentMap);
                                            }
                                        })
                                        .then(new DoneCallback<Boolean>() {
                                            @Override
                                            public void onDone(Boolean result) {
                                                // Broadcast event update
                                                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("broadcast_update_event"));

                                                // Reload this screen with the updated event
                                                Intent intent = new Intent(ctx, EventActivity.class);
                                                intent.putExtra(EventActivity.KEY_EVENT_ID, mEvent.getId());
                                                intent.putExtra(EventActivity.KEY_IS_ADMIN, mIsAdmin);
                                                intent.putExtra(EventActivity.KEY_IS_TEST, mIsTest);
                                                startActivity(intent);
                                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                                                finish();
                                            }
                                        })
                                        .always(new AlwaysCallback<Boolean, Exception>() {
                                            // The HUD closes whether the writes succeed or fail.
                                            @Override
                                            public void onAlways(Promise.State state, Boolean resolved, Exception rejected) {
                                                hud.dismiss();
                                            }
                                        })
                                        .fail(new FailCallback<Exception>() {
                                            @Override
                                            public void onFail(Exception e) {
                                                UiUtils.showAlertDialog(ctx, e.getLocalizedMessage());

                                                // Update status
                                                String status = String.format("error %s", e.getMessage());
                                                invoiceRef.update("status", status);

                                                finish();
                                            }
                                        });
                            }

                            @Override
                            public void onError(PurchasesError error, boolean userCancelled) {
                                hud.dismiss();

                                // A cancelled purchase removes the pending invoice; other errors
                                // keep it and record the error code and message, and nothing is
                                // recorded when no error object is given.
                                if (userCancelled) {
                                    UiUtils.showAlertDialog(ctx, getString(R.string.cancelled_sentence));

                                    // Delete pending invoice
                                    invoiceRef.delete();
                                } else {
                                    if (error != null) {
                                        UiUtils.showAlertDialog(ctx, error.getMessage());

                                        // Update status
                                        String status = String.format("error %d %s", error.getCode().getCode(), error.getMessage());
                                        invoiceRef.update("status", status);
                                    }
                                }
                            }
                        });
                    }
                });
    }

    // Translation --------------------------------------------------------------------------------

    private void onTranslateButtonClicked() {
        if (mEvent == null) {
            return;
        }

        if (!mIsTranslated) {
            showProgressDialog();

            mEvent.translate(new BooleanCallback() {
                @Override
                public void done(boolean translated, Exception e) {
                    dismissProgressDialog();

                    if (e != null) {
                        UiUtils.showAlertDialog(EventActivity.this, e.getLocalizedMessage());
                        return;
                    }

                    if (!translated) {
                        UiUtils.showAlertDialog(EventActivity.this, "Failed to translate.");
                        return;
                    }

                    // Set only after a successful translation, so a failure leaves the next tap
                    // trying again.
                    mIsTranslated = true;

                    if (mHeaderView != null) {
                        mHeaderView.showTranslated(true);
                    }
                    if (mFooterView != null) {
                        mFooterView.showTranslated(true);
                    }
                    if (mAdapter != null) {
                        mAdapter.setTranslated(true);
                    }
                }
            });
        } else {
            mIsTranslated = false;

            if (mHeaderView != null) {
                mHeaderView.showTranslated(false);
            }
            if (mFooterView != null) {
                mFooterView.showTranslated(false);
            }
            if (mAdapter != null) {
                mAdapter.setTranslated(false);
            }
        }
    }
}
