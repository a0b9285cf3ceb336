/*
 * Builds the scrolling header of the event map screen. It fills six horizontal card strips
 * (announcements, the user's group events, today's or upcoming events, featured events, live
 * events and newly published events) and a tag cloud, each from its own Firestore query. The
 * constructor inflates the layout, binds the views, attaches one adapter per strip and hides every
 * optional section. Each public update method then runs its query asynchronously. On success it
 * clears and refills its backing list in place, notifies the adapter, and shows the section only
 * when the list is non-empty; on failure it shows a toast. The featured strip reads the tags
 * stored by setFeaturedTags and setHiddenFeaturedTag, so those setters must run before
 * updateFeaturedRecyclerView. The group "more" link reads the ids stored by
 * updateGroupRecyclerView.
 */
package jp.co.renrirex.playground.map.event;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.lujun.androidtagview.TagView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.announcement.Announcement;
import jp.co.renrirex.playground.announcement.AnnouncementUtils;
import jp.co.renrirex.playground.map.group.GroupUtils;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.CalendarUtils;
import jp.co.renrirex.playground.util.CommonUtils;
import jp.co.renrirex.playground.util.CurrentUserInfo;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.Strings;
import jp.co.renrirex.playground.util.TagContainer;
import jp.co.renrirex.playground.util.UiUtils;

import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Built only from code: the single constructor takes the two selection listeners, so there is no
 * constructor for creating this view from XML.
 */
public class TopHeaderView extends RelativeLayout {

    /**
     * Length in days of the upcoming window; updateUpcomingRecyclerView puts an event in the
     * upcoming bucket when it starts within this many days of today.
     */
    public static final int DAYS_UPCOMING_EVENTS = 7;

    /**
     * Shared by every instance and resolved once, when the class loads; the group, upcoming,
     * featured and recent queries are all built on it.
     */
    protected static final CollectionReference sEventCollection = FirestoreUtils.getRootCollection("events");

    /**
     * Handed to every EventAdapter, so a tap on a card in any of the five event strips reaches the
     * same listener.
     */
    protected EventAdapter.OnEventSelectedListener mEventSelectedListener;
    protected AnnouncementAdapter.OnSelectedListener mAnnouncementSelectedListener;
    /**
     * Backing lists for the adapters. They are created once and afterwards only cleared and
     * refilled, never reassigned, so the adapters built in the constructor keep seeing the current
     * data.
     */
    protected List<Announcement> mAnnouncements = new ArrayList<>();
    protected List<DocumentSnapshot> mGroupEvents = new ArrayList<>();
    protected List<DocumentSnapshot> mUpcomingEvents = new ArrayList<>();
    protected List<DocumentSnapshot> mFeaturedEvents = new ArrayList<>();
    protected List<DocumentSnapshot> mLiveEvents = new ArrayList<>();
    protected List<DocumentSnapshot> mRecentEvents = new ArrayList<>();
    protected AnnouncementAdapter mAnnouncementAdapter;
    protected EventAdapter mGroupEventAdapter;
    protected EventAdapter mUpcomingEventAdapter;
    protected EventAdapter mFeaturedEventAdapter;
    protected EventAdapter mLiveEventAdapter;
    protected EventAdapter mRecentEventAdapter;
    /**
     * Null until the group ids resolve, and set back to null at the start of each group refresh.
     * It is sent as the "key_group_id_list" extra when the group "more" link is tapped.
     */
    protected List<String> mMyGroupIds;
    /**
     * When non-empty, this tag wins over mFeaturedTags in getQueryForFeaturedEvents.
     */
    protected String mHiddenFeaturedTag;
    protected List<String> mFeaturedTags;
    /**
     * The fields below are filled by ButterKnife.bind in the constructor and must not be used
     * before it runs.
     */
    @BindView(R.id.announcementList)
    RecyclerView mAnnouncementRecyclerView;
    @BindView(R.id.announcementView)
    View mAnnouncementView;
    @BindView(R.id.tagcontainerLayout)
    TagContainer mTagContainer;
    @BindView(R.id.groupList)
    RecyclerView mGroupRecyclerView;
    @BindView(R.id.groupView)
    View mGroupView;
    @BindView(R.id.groupTextView)
    TextView mGroupTextView;
    @BindView(R.id.groupMoreTextView)
    TextView mGroupMoreTextView;
    @BindView(R.id.groupLoadingText)
    TextView mGroupLoadingText;
    @BindView(R.id.upcomingList)
    RecyclerView mUpcomingRecyclerView;
    @BindView(R.id.upcomingView)
    View mUpcomingView;
    @BindView(R.id.upcomingTextView)
    TextView mUpcomingTextView;
    @BindView(R.id.upcomingMoreTextView)
    TextView mUpcomingMoreTextView;
    @BindView(R.id.upcomingLoadingText)
    TextView mUpcomingLoadingText;
    @BindView(R.id.featuredList)
    RecyclerView mFeaturedRecyclerView;
    @BindView(R.id.featuredView)
    View mFeaturedView;
    @BindView(R.id.featuredTextView)
    TextView mFeaturedTextView;
    @BindView(R.id.featuredLoadingText)
    TextView mFeaturedLoadingText;
    @BindView(R.id.liveList)
    RecyclerView mLiveRecyclerView;
    @BindView(R.id.liveView)
    View mLiveView;
    @BindView(R.id.liveLoadingText)
    TextView mLiveLoadingText;
    @BindView(R.id.recentList)
    RecyclerView mRecentRecyclerView;
    @BindView(R.id.recentView)
    View mRecentView;
    @BindView(R.id.recentLoadingText)
    TextView mRecentLoadingText;
    @BindView(R.id.sectionTextView)
    TextView mSectionTextView;
    @BindView(R.id.calendarTextView)
    TextView mCalendarTextView;
    @BindView(R.id.moreTextView)
    TextView mMoreTextView;

    /**
     * Order matters here: inflate must come first so the bound ids exist, and bind must come next
     * so the RecyclerViews are non-null when setupRecyclerView runs. getActivity() returns null
     * when no Activity is found in the context chain, and that value is then what the adapters
     * receive.
     */
    public TopHeaderView(Context context, EventAdapter.OnEventSelectedListener listener, AnnouncementAdapter.OnSelectedListener selectedListener) {
        super(context);

        mEventSelectedListener = listener;
        mAnnouncementSelectedListener = selectedListener;
        inflate(context, R.layout.view_top_header, this);
        ButterKnife.bind(this);

        // View
        mAnnouncementAdapter = new AnnouncementAdapter(getActivity(), mAnnouncements, mAnnouncementSelectedListener);
        setupRecyclerView(mAnnouncementRecyclerView, mAnnouncementAdapter);
        mGroupEventAdapter = new EventAdapter(getActivity(), mGroupEvents, mEventSelectedListener, true, 0.85f);
        setupRecyclerView(mGroupRecyclerView, mGroupEventAdapter);
        mUpcomingEventAdapter = new EventAdapter(getActivity(), mUpcomingEvents, mEventSelectedListener, true, 0.85f);
        setupRecyclerView(mUpcomingRecyclerView, mUpcomingEventAdapter);
        mFeaturedEventAdapter = new EventAdapter(getActivity(), mFeaturedEvents, mEventSelectedListener, true, 0.85f);
        setupRecyclerView(mFeaturedRecyclerView, mFeaturedEventAdapter);
        mLiveEventAdapter = new EventAdapter(getActivity(), mLiveEvents, mEventSelectedListener, true, 0.85f);
        setupRecyclerView(mLiveRecyclerView, mLiveEventAdapter);
        mRecentEventAdapter = new EventAdapter(getActivity(), mRecentEvents, mEventSelectedListener, true, 0.85f);
        setupRecyclerView(mRecentRecyclerView, mRecentEventAdapter);

        // Init view state
        mAnnouncementView.setVisibility(View.GONE);
        mGroupView.setVisibility(View.GONE);
        mUpcomingView.setVisibility(View.GONE);
        mFeaturedView.setVisibility(View.GONE);
        mLiveView.setVisibility(View.GONE);
        // NEW! section display control
        mRecentView.setVisibility(RenriRexPreferences.getInstance().isDisplayNewEventsEnabled() ? VISIBLE : GONE);
    }

    /**
     * Redraws the cards of the strips that are currently visible without querying again, so badge
     * state held by the adapters can change in place. Hidden strips are skipped.
     */
    public void updateBadge() {
        if (mGroupView.getVisibility() == View.VISIBLE) {
            mGroupEventAdapter.notifyDataSetChanged();
        }
        if (mUpcomingView.getVisibility() == View.VISIBLE) {
            mUpcomingEventAdapter.notifyDataSetChanged();
        }
        if (mFeaturedView.getVisibility() == View.VISIBLE) {
            mFeaturedEventAdapter.notifyDataSetChanged();
        }
        if (mLiveView.getVisibility() == View.VISIBLE) {
            mLiveEventAdapter.notifyDataSetChanged();
        }
        if (mRecentView.getVisibility() == View.VISIBLE) {
            mRecentEventAdapter.notifyDataSetChanged();
        }
    }

    // Update Announcement RecyclerView
    public void updateAnnouncementRecyclerView() {
        // The list is cleared and the adapter notified only when results arrive, so a failed
        // load keeps the rows already shown.
        AnnouncementUtils.getPublicQuery().get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot querySnapshot) {
                        // The list is cleared and the adapter notified before filtering, so the
                        // adapter matches the empty list even on the paths that end with the
                        // section hidden.
                        mAnnouncements.clear();
                        mAnnouncementAdapter.notifyDataSetChanged();
                        if (querySnapshot != null && !querySnapshot.isEmpty()) {
                            // Convert to Announcements
                            for (DocumentSnapshot snapshot : querySnapshot.getDocuments()) {
                                Announcement item = Announcement.toObject(snapshot);
                                if (item == null) {
                                    continue;
                                }
                                // Check version code
                                int maxVersionCode = item.getMaxVersionCode();
                                int minVersionCode = item.getMinVersionCode();
                                // The installed version code is read again for every document in
                                // the loop.
                                int currentVersionCode = Strings.getVersionCode(getContext());
                                if ((maxVersionCode > 0 && maxVersionCode < currentVersionCode) ||
                                        (minVersionCode > 0 && minVersionCode > currentVersionCode)) {
                                    continue;
                                }
                                // Only items with positive priority.
                                if (item.getPriority() > 0) {
                                    mAnnouncements.add(item);
                                }
                            }
                            // Sort by priority
                            mAnnouncements.sort(new Comparator<Announcement>() {
                                @Override
                                public int compare(Announcement announcement, Announcement t1) {
                                    return Integer.compare(t1.getPriority(), announcement.getPriority());
                                }
                            });
                            // Update
                            if (!mAnnouncements.isEmpty()) {
                                mAnnouncementView.setVisibility(View.VISIBLE);
                                mAnnouncementAdapter.notifyDataSetChanged();
                            } else {
                                mAnnouncementView.setVisibility(View.GONE);
                            }
                        } else {
                            mAnnouncementView.setVisibility(View.GONE);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(
                                getContext(),
                                "Error:" + e.getLocalizedMessage(),
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                });

    }

    // Update group events RecyclerView
    public void updateGroupRecyclerView() {
        // Cleared first so the "more" link never forwards ids from an earlier user or an earlier
        // load while this one is running.
        mMyGroupIds = null;

        // Without an identified user no group query runs and the section stays hidden.
        if (!CurrentUserInfo.getInstance().isIdentified()) {
            mGroupView.setVisibility(View.GONE);
            return;
        }

        GroupUtils.getGroupIdsPromise(FirebaseAuth.getInstance().getUid())
            .then(new DonePipe<Set<String>, List<DocumentSnapshot>, Exception, Void>() {
                @Override
                public Promise<List<DocumentSnapshot>, Exception, Void> pipeDone(Set<String> groupIds) {
                    // Copied into a list so it can be sliced with subList here, and later sent as
                    // an ArrayList extra by showMoreGroups.
                    mMyGroupIds = new ArrayList<>(groupIds);
                    if (groupIds.size() > 0) {
                        // An in-filter takes at most 30 ids, so each 30 groups get a query of their
                        // own, and the newest 10 events of them all are kept.
                        List<Task<QuerySnapshot>> tasks = new ArrayList<>();
                        // Example: 65 group ids give the slices 0–30, 30–60 and 60–65, so three
                        // queries of up to 10 events each, at most 30 documents before merging.
                        for (int i = 0; i < mMyGroupIds.size(); i += 30) {
                            tasks.add(sEventCollection
                                    .whereEqualTo("public", true)
                                    .whereIn("groupId", mMyGroupIds.subList(i, Math.min(i + 30, mMyGroupIds.size())))
                                    .orderBy("publishedDate", Query.Direction.DESCENDING)
                                    .limit(10)
                                    .get());
                        }
                        DeferredObject<List<DocumentSnapshot>, Exception, Void> deferred = new DeferredObject<>();
                        // whenAllSuccess fails if any one slice query fails. The deferred is then
                        // rejected and only the error toast in fail runs. On success the snapshots
                        // come back in the same order as the tasks.
                        Tasks.<QuerySnapshot>whenAllSuccess(tasks).addOnSuccessListener(snapshots -> {
                            List<DocumentSnapshot> documents = new ArrayList<>();
                            for (QuerySnapshot snapshot : snapshots) documents.addAll(snapshot.getDocuments());
                            // The per-slice lists are merged and re-sorted newest first by
                            // publishedDate. The overall newest 10 are then kept, matching what a
                            // single query over all the groups with limit 10 would return.
                            documents.sort((lhs, rhs) -> rhs.getDate("publishedDate").compareTo(lhs.getDate("publishedDate")));
                            deferred.resolve(documents.subList(0, Math.min(10, documents.size())));
                        }).addOnFailureListener(deferred::reject);
                        return deferred.promise();
                    } else {
                        // A null result means "no groups". onDone hides the section both for null
                        // and for an empty event list.
                        return new DeferredObject<List<DocumentSnapshot>, Exception, Void>().resolve(null);
                    }
                }
            })
            .then(new DoneCallback<List<DocumentSnapshot>>() {
                @Override
                public void onDone(List<DocumentSnapshot> documents) {
                    // Cleared on every successful path, so a refresh that returns nothing does not
                    // leave earlier group events in the list.
                    mGroupEvents.clear();
                    if (documents == null) {
                        mGroupView.setVisibility(View.GONE);
                    } else {
                        if (documents.size() > 0) {
                            mGroupView.setVisibility(View.VISIBLE);
                            mGroupLoadingText.setVisibility(View.GONE);
                            mGroupEvents.addAll(documents);
                            mGroupEventAdapter.notifyDataSetChanged();
                        } else {
                            mGroupView.setVisibility(View.GONE);
                        }
                    }
                }
            })
            .fail(new FailCallback<Exception>() {
                @Override
                public void onFail(Exception e) {
                    Toast.makeText(
                            getActivity(),
                            "Error:" + e.getLocalizedMessage(),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });
    }

    public void updateUpcomingRecyclerView() {
        // The clock is read once, so today's key and the window's end key come from the same
        // instant.
        long millis = System.currentTimeMillis();
        int todayYmd = CalendarUtils.getYmdIntegerValue(new Date(millis));
        // The offset is computed in int milliseconds: 7 days is 604,800,000, within int range. The
        // product stays in range only while DAYS_UPCOMING_EVENTS is 24 or less.
        int upcomingYmd = CalendarUtils.getYmdIntegerValue(new Date(millis + 1000 * 60 * 60 * 24 * DAYS_UPCOMING_EVENTS));
        // Fetches public events that have not ended before today, ordered by end and then by
        // start, at most 1000 of them. Future events beyond the window are also returned and are
        // dropped by the bucketing below.
        FirestoreUtils
            .getDocumentsPromise(
                sEventCollection
                    .whereEqualTo("public", true)
                    .whereGreaterThanOrEqualTo("ymdEnd", todayYmd)
                    .orderBy("ymdEnd", Query.Direction.ASCENDING)
                    .orderBy("ymdStart", Query.Direction.ASCENDING)
                    .limit(1000)
            )
            .then(new DoneCallback<QuerySnapshot>() {
                @Override
                public void onDone(QuerySnapshot querySnapshot) {
                    mUpcomingEvents.clear();
                    // A null country setting means no country filter; otherwise only events whose
                    // country field is exactly equal to it are kept.
                    String country = RenriRexPreferences.getInstance().getEventCalendarCountry();

                    List<DocumentSnapshot> snapshots = new ArrayList<>();
                    for (DocumentSnapshot snapshot : querySnapshot.getDocuments()) {
                        // Group events are left out here; they have their own strip.
                        if (snapshot.getString("groupId") != null) {
                            continue;
                        }

                        if (country != null && !country.equals(snapshot.getString("country"))) {
                            continue;
                        }

                        // Documents missing either date are skipped, so the
                        // getLong(...).intValue() calls and the comparator below never unbox a
                        // null.
                        if (snapshot.getLong("ymdStart") == null || snapshot.getLong("ymdEnd") == null) {
                            continue;
                        }

                        snapshots.add(snapshot);
                    }

                    // The query sorted by end date, so the kept events are sorted again by start
                    // date; the buckets and the strip then run in start order.
                    Collections.sort(snapshots, (a, b) -> {
                        return a.getLong("ymdStart").compareTo(b.getLong("ymdStart"));
                    });

                    List<DocumentSnapshot> todayOrOneDayEvents = new ArrayList<>();
                    List<DocumentSnapshot> todayEvents = new ArrayList<>();
                    List<DocumentSnapshot> upcomingEvents = new ArrayList<>();
                    for (DocumentSnapshot snapshot : snapshots) {
                        int s = snapshot.getLong("ymdStart").intValue();
                        int e = snapshot.getLong("ymdEnd").intValue();
                        // Example with today T and window end U: an event on T only goes to the
                        // first bucket; one running from T−2 to T+1, or from T to T+3, goes to the
                        // second; one starting at T+4 with T+4 ≤ U goes to the third. One starting
                        // after U goes nowhere.
                        if (todayYmd == s && s == e) {
                            todayOrOneDayEvents.add(snapshot);
                        } else if (s <= todayYmd && todayYmd <= e) {
                            todayEvents.add(snapshot);
                        } else if (s <= upcomingYmd) {
                            upcomingEvents.add(snapshot);
                        }
                    }

                    String caption = null;
                    List<DocumentSnapshot> events = new ArrayList<>();
                    // Events happening today take precedence: upcoming events are shown only when
                    // nothing falls on today. The caption reads "today's" when at least one
                    // single-day event is today, and "ongoing" otherwise. Single-day events are
                    // listed first.
                    if (todayOrOneDayEvents.size() > 0 || todayEvents.size() > 0) {
                        caption = todayOrOneDayEvents.size() > 0 ?
                                getContext().getString(R.string.todays_events) :
                                getContext().getString(R.string.ongoing_events);
                        events.addAll(todayOrOneDayEvents);
                        events.addAll(todayEvents);
                    } else if (upcomingEvents.size() > 0) {
                        caption = getContext().getString(R.string.upcoming_events);
                        events.addAll(upcomingEvents);
                    }

                    // The caption is set only here, so a hidden section keeps its earlier caption
                    // until the next non-empty result.
                    if (events.size() > 0) {
                        mUpcomingView.setVisibility(View.VISIBLE);
                        mUpcomingTextView.setText(caption);
                        mUpcomingLoadingText.setVisibility(View.GONE);
                        mUpcomingEvents.addAll(events);
                        mUpcomingEventAdapter.notifyDataSetChanged();
                    } else {
                        mUpcomingView.setVisibility(View.GONE);
                    }
                }
            })
            .fail(new FailCallback<Exception>() {
                @Override
                public void onFail(Exception e) {
                    Toast.makeText(
                            getActivity(),
                            "Error:" + e.getLocalizedMessage(),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });
    }

    // Update featured events RecyclerView
    public void updateFeaturedRecyclerView() {
        // With neither visible tags nor a hidden tag set, no query runs and the section is hidden.
        if ((mFeaturedTags == null || mFeaturedTags.size() == 0) &&
                TextUtils.isEmpty(mHiddenFeaturedTag)) {
            mFeaturedView.setVisibility(View.GONE);
            return;
        }

        getQueryForFeaturedEvents().get()
            .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                @Override
                public void onSuccess(QuerySnapshot querySnapshot) {
                    // The list is cleared only on success; a failed query leaves the earlier cards
                    // in place behind the toast.
                    mFeaturedEvents.clear();
                    List<DocumentSnapshot> documents = querySnapshot.getDocuments();
                    if (documents.size() > 0) {
                        mFeaturedView.setVisibility(View.VISIBLE);
                        mFeaturedLoadingText.setVisibility(View.GONE);
                        mFeaturedEvents.addAll(documents);
                        mFeaturedEventAdapter.notifyDataSetChanged();
                    } else {
                        mFeaturedView.setVisibility(View.GONE);
                    }
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Toast.makeText(
                            getActivity(),
                            "Error:" + e.getLocalizedMessage(),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });
    }

    // Update live events RecyclerView
    public void updateLiveRecyclerView() {
        // Looks for running activities that started less than 8 hours ago (28,800,000 ms), oldest
        // first. From them it loads the linked events to fill the live strip.
        FirestoreUtils
            .getDocumentsPromise(
                FirestoreUtils.getRootCollection("activities")
                    .whereEqualTo("status", "running")
                    .whereGreaterThan("startDate", new Date(System.currentTimeMillis() - 1000 * 60 * 60 * 8))
                    .orderBy("startDate", Query.Direction.ASCENDING)
            )
            .then(new DonePipe<QuerySnapshot, List<DocumentSnapshot>, Exception, Void>() {
                @Override
                public Promise<List<DocumentSnapshot>, Exception, Void> pipeDone(QuerySnapshot result) {
                    // Collects the distinct event ids of activities with "everyone" privacy. Each
                    // new id is put at the front, so the newest activity's event comes first.
                    // Example in start order A, B, A, C gives [C, B, A]. The loop stops at 30
                    // distinct ids, which are the oldest 30 in the query order.
                    List<String> eventIds = new ArrayList<>();
                    for (DocumentSnapshot documentSnapshot : result.getDocuments()) {
                        String eventId = documentSnapshot.getString("event");
                        if (eventId != null &&
                                "everyone".equals(documentSnapshot.getString("livePrivacy"))) {
                            if (!eventIds.contains(eventId)) {
                                eventIds.add(0, eventId);
                                if (eventIds.size() >= 30) {
                                    break;
                                }
                            }
                        }
                    }

                    // Fetches the event documents for the collected ids; this helper also receives
                    // an empty list when no activity qualified.
                    return FirestoreUtils.getDocumentsPromise(
                            FirestoreUtils.getRootCollection("events"),
                            eventIds
                    );
                }
            })
            .then(new DoneCallback<List<DocumentSnapshot>>() {
                @Override
                public void onDone(List<DocumentSnapshot> documentSnapshots) {
                    mLiveEvents.clear();

                    List<DocumentSnapshot> filtered = new ArrayList<>();
                    for (DocumentSnapshot snapshot : documentSnapshots) {
                        // Check public/secure
                        Boolean isPublic = snapshot.getBoolean("public");
                        if (isPublic == null || !isPublic) {
                            continue;
                        }
                        Boolean entryRequired = snapshot.getBoolean("entryRequired");
                        if (entryRequired != null && entryRequired) {
                            continue;
                        }

                        filtered.add(snapshot);
                    }

                    // Cleared on every successful path, so events that have stopped being live
                    // leave the strip on the next refresh.
                    List<DocumentSnapshot> documents = filtered;
                    if (documents.size() > 0) {
                        mLiveView.setVisibility(View.VISIBLE);
                        mLiveLoadingText.setVisibility(View.GONE);
                        mLiveEvents.addAll(documents);
                        mLiveEventAdapter.notifyDataSetChanged();
                    } else {
                        mLiveView.setVisibility(View.GONE);
                    }
                }
            })
            .fail(new FailCallback<Exception>() {
                @Override
                public void onFail(Exception e) {
                    Toast.makeText(
                            getActivity(),
                            "Error:" + e.getLocalizedMessage(),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });
    }

    // Update recent events RecyclerView
    public void updateRecentRecyclerView() {
        // NEW! section display control
        if (!RenriRexPreferences.getInstance().isDisplayNewEventsEnabled()) {
            mRecentView.setVisibility(View.GONE);
            return;
        }

        // Trigger the query
        getQueryForRecentEvents().get()
            .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                @Override
                public void onSuccess(QuerySnapshot querySnapshot) {
                    mRecentEvents.clear();
                    for (DocumentSnapshot snapshot : querySnapshot.getDocuments()) {
                        // Filter out a group event
                        if (snapshot.getString("groupId") != null) {
                            continue;
                        }
                        mRecentEvents.add(snapshot);
                    }

                    if (mRecentEvents.size() > 0) {
                        mRecentView.setVisibility(View.VISIBLE);
                        mRecentLoadingText.setVisibility(View.GONE);
                        mRecentEventAdapter.notifyDataSetChanged();
                    } else {
                        mRecentView.setVisibility(View.GONE);
                    }
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Toast.makeText(
                            getActivity(),
                            "Error:" + e.getLocalizedMessage(),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });
    }

    /**
     * Must be called once after construction: it makes the tags clickable, wires the click handler
     * and starts the first tag load. A tapped tag opens EventListActivity with the tag text as
     * both the filter and the title.
     */
    public void initTagContainer() {
        mTagContainer.setIsTagViewClickable(true);
        mTagContainer.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                Intent intent = new Intent(getContext(), EventListActivity.class);
                intent.putExtra("key_tag", text);
                intent.putExtra("key_title", text);
                getContext().startActivity(intent);
            }

            @Override
            public void onTagLongClick(int position, String text) {
            }

            @Override
            public void onSelectedTagDrag(int position, String text) {
            }

            @Override
            public void onTagCrossClick(int position) {
            }
        });

        updateTags();
    }

    /**
     * Gives a strip a horizontal LinearLayoutManager and a PagerSnapHelper, so a fling moves
     * exactly one card. Call it only once per RecyclerView: a second call adds another decoration,
     * and attaching another PagerSnapHelper throws because a fling listener is already set.
     */
    private void setupRecyclerView(RecyclerView recyclerView, RecyclerView.Adapter<?> adapter) {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new HorizontalRecyclerViewDecoration(10));
        recyclerView.setAdapter(adapter);

        // Add snap helper to recycler view so the view snaps to each page at once.
        SnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Loads up to 100 valid tags, most used first. Tags are replaced only on success. When the
     * language is not Japanese, tags whose id contains Japanese characters are left out.
     */
    public void updateTags() {
        FirestoreUtils.getRootCollection("tags")
                .whereEqualTo("valid", true)
                .orderBy("count", Query.Direction.DESCENDING)
                .limit(100)
                .get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot querySnapshot) {
                        mTagContainer.removeAllTags();
                        for (DocumentSnapshot snapshot : querySnapshot.getDocuments()) {
                            if (CommonUtils.isJapaneseLanguage() || !Strings.containsJapaneseChar(snapshot.getId())) {
                                mTagContainer.addTag(snapshot.getId());
                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Toast.makeText(getContext(), "Failed to get tags.", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Only sets the section caption; it does not start a query.
     */
    public void setFeaturedText(String text) {
        mFeaturedTextView.setText(text);
    }

    /**
     * Stores the list reference as given and does not refresh; call updateFeaturedRecyclerView
     * afterwards for the change to show.
     */
    public void setFeaturedTags(List<String> tags) {
        mFeaturedTags = tags;
    }

    /**
     * A non-empty hidden tag overrides the visible tags at the next featured refresh.
     */
    public void setHiddenFeaturedTag(String tag) {
        mHiddenFeaturedTag = tag;
    }

    /**
     * Sets the text of the section heading view; no query is run.
     */
    public void setSectionText(String text) {
        mSectionTextView.setText(text);
    }

    /**
     * Chooses one of three queries, each capped at 30 public events. A non-empty hidden tag
     * matches hiddenTags and is ordered by displayOrder. Otherwise any of the featured tags is
     * matched and ordered by numLikes, highest first. Otherwise all public events are ordered by
     * displayOrder.
     */
    private Query getQueryForFeaturedEvents() {
        if (!TextUtils.isEmpty(mHiddenFeaturedTag)) {
            return sEventCollection
                    .whereEqualTo("public", true)
                    .whereArrayContains("hiddenTags", mHiddenFeaturedTag)
                    .orderBy("displayOrder")
                    .limit(30);
        } else if (mFeaturedTags != null && mFeaturedTags.size() > 0) {
            return sEventCollection
                    .whereEqualTo("public", true)
                    .whereArrayContainsAny("tags", mFeaturedTags)
                    .orderBy("numLikes", Query.Direction.DESCENDING)
                    .limit(30);
        } else {
            return sEventCollection
                    .whereEqualTo("public", true)
                    .orderBy("displayOrder")
                    .limit(30);
        }
    }

    /**
     * Newest 30 public events by publishedDate. Group events are removed afterwards by the caller,
     * not by the query.
     */
    private Query getQueryForRecentEvents() {
        return sEventCollection
                .whereEqualTo("public", true)
                .orderBy("publishedDate", Query.Direction.DESCENDING)
                .limit(30);
    }

    /**
     * Unwraps ContextWrapper layers until it finds an Activity, and returns null if the chain ends
     * without one. The click handlers below call methods on the result directly.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * The cast holds because mMyGroupIds is only ever assigned a new ArrayList or null. While it
     * is null, for example before the group ids load, the extra is sent as null.
     */
    @OnClick(R.id.groupMoreTextView)
    public void showMoreGroups(TextView textView) {
        Intent intent = new Intent(getActivity(), EventListActivity.class);
        intent.putStringArrayListExtra(
                "key_group_id_list",
                (ArrayList<String>) mMyGroupIds
        );
        getActivity().startActivity(intent);

        // The slide transition is applied only on Android 10 (Q) and later; older versions use the
        // default animation.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    @OnClick(R.id.moreTextView)
    public void showMoreTags(TextView textView) {
        Intent intent = new Intent(getActivity(), TagListActivity.class);
        getActivity().startActivity(intent);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    /**
     * Both the calendar link and the upcoming "more" link open the same calendar screen.
     */
    @OnClick(R.id.calendarTextView)
    public void onClickCalendarTextView(TextView textView) {
        showEventCalendar();
    }

    @OnClick(R.id.upcomingMoreTextView)
    public void onClickUpcomingMoreTextView(TextView textView) {
        showEventCalendar();
    }

    @OnClick(R.id.favoriteListButton)
    public void showFavoriteEvents(View view) {
        // Login is checked through FirebaseAuth's current user here, not through CurrentUserInfo
        // as in the group refresh.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            UiUtils.showInfoDialog(getActivity(), R.string.login_required);
            return;
        }

        Intent intent = new Intent(getActivity(), UserFavoriteEventListActivity.class);
        getActivity().startActivity(intent);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    @OnClick(R.id.sustainedButton)
    public void showSustainedEvents(View view) {
        Intent intent = new Intent(getActivity(), EventListActivity.class);

        // The list screen gets both sustained event types as its filter, with the "no time limit
        // courses" title.
        ArrayList<String> types = new ArrayList<>();
        types.add(Event.TYPE_SUSTAINED);
        types.add(Event.TYPE_SUSTAINED_MULTIPLE);

        intent.putStringArrayListExtra("key_type_list", types);
        intent.putExtra("key_title", getActivity().getString(R.string.no_time_limit_courses));
        getActivity().startActivity(intent);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

    /**
     * Shared by the two calendar click handlers, so both use the same transition rule.
     */
    private void showEventCalendar() {
        Intent intent = new Intent(getActivity(), EventCalendarActivity.class);
        getActivity().startActivity(intent);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
    }

}
