package jp.co.renrirex.playground.map;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.renrirex.playground.R;
import jp.co.renrirex.playground.map.messaging.MessagingUtils;
import jp.co.renrirex.playground.map.messaging.PostListActivity;
import jp.co.renrirex.playground.map.model.Category;
import jp.co.renrirex.playground.map.model.Event;
import jp.co.renrirex.playground.map.model.RasterMapOverlay;
import jp.co.renrirex.playground.util.FirestoreUtils;
import jp.co.renrirex.playground.util.NotificationUtils;
import jp.co.renrirex.playground.util.UiUtils;

/**
 * Base for the map screens that are open during play (the play map and the live maps): it holds
 * the event and category being shown, loads their map overlays, and alerts the user to the
 * messages that reach the map while it is open. Messages are the event's posts
 * (events/{eventId}/posts); only posts sent after an alert was enabled are shown, each once, and
 * never the user's own.
 */
public abstract class BaseMessageMapActivity extends BaseMapActivity {
    private static final String TAG = "BaseMessageMapActivity";

    /** How many of the newest posts each alert listener watches. */
    private static final int ALERT_POST_COUNT = 10;

    private static final String SENDER_TYPE_ORGANIZER = "organizer";
    private static final String ALL = "__all__";

    protected String mEventId;
    protected Event mEvent;
    protected String mCategoryId;
    protected Category mCategory;
    /** The event's raster map, set by getLoadRasterMapOverlayTask; null when it has none. */
    protected RasterMapOverlay mRasterMapOverlay;

    /** Alerts of the event's posts, for participants or for the organizer. */
    private ListenerRegistration mPostAlertRegistration;
    /** Alerts of the posts within a team. */
    private ListenerRegistration mTeamAlertRegistration;

    private boolean mAlertsForOrganizer;
    private boolean mAlertsForAllCategories;
    /** Sender type used when the user opens the post list from an alert ("player", "spectator"). */
    private String mAlertSenderType;

    /** Posts sent before this moment are old news and not shown. */
    private Date mAlertStartDate;
    private final Set<String> mAlertedPostIds = new HashSet<>();
    private AlertDialog mMessageDialog;

    /**
     * Loads the event's raster map (tiles or KMZ) onto the map and keeps it in mRasterMapOverlay.
     */
    protected Task<Void> getLoadRasterMapOverlayTask() {
        return MapUtils.getLoadRasterMapOverlayTask(this, mMap, mEvent, mCourse)
                .onSuccessTask(new SuccessContinuation<RasterMapOverlay, Void>() {
                    @Override
                    public Task<Void> then(@Nullable RasterMapOverlay overlay) {
                        mRasterMapOverlay = overlay;
                        return Tasks.forResult(null);
                    }
                });
    }

    /**
     * Loads the vector map (KML) of the course, or else of the event, onto the map.
     */
    protected Task<Void> getLoadVectorMapOverlayTask() {
        return MapUtils.getLoadVectorMapOverlayTask(this, mMap, mEvent, mCourse);
    }

    /**
     * Alerts a participant (a player on the course, or a spectator of a live map) to the
     * organizer's posts addressed to them: to everyone, to their category and to them privately.
     * With isForAllCategory the posts to every category of the event count. Replaces the alerts
     * enabled before.
     *
     * @param senderType how the user writes when opening the post list from an alert
     */
    protected void enableAlertForParticipants(boolean isForAllCategory, String senderType) {
        mAlertsForOrganizer = false;
        mAlertsForAllCategories = isForAllCategory;
        mAlertSenderType = senderType;
        if (mEventId == null) {
            removePostAlert();
            return;
        }
        String categoryId = isForAllCategory ? null : mCategoryId;
        Query query = MessagingUtils.getQueryAllPostsForParticipants(mEventId, categoryId,
                isForAllCategory, FirebaseAuth.getInstance().getUid(), ALERT_POST_COUNT);
        listenPostAlerts(query);
    }

    /**
     * Alerts the organizer to the participants' posts of the event: of every category with
     * isForAllCategory, else only of the shown category and those to everyone. Replaces the
     * alerts enabled before.
     */
    protected void enableAlertForOrganizer(boolean isForAllCategory) {
        mAlertsForOrganizer = true;
        mAlertsForAllCategories = isForAllCategory;
        mAlertSenderType = SENDER_TYPE_ORGANIZER;
        if (mEventId == null) {
            removePostAlert();
            return;
        }
        Query query = MessagingUtils.getQueryAllPostsForOrganizer(mEventId, true,
                ALERT_POST_COUNT);
        listenPostAlerts(query);
    }

    /**
     * Alerts a team member to the posts of the other members of the team activity
     * (the event's posts of type "team" with its teamActivityId).
     */
    protected void enableAlertForTeam(String teamActivityId) {
        if (mTeamAlertRegistration != null) {
            mTeamAlertRegistration.remove();
            mTeamAlertRegistration = null;
        }
        if (mEventId == null || TextUtils.isEmpty(teamActivityId)) {
            return;
        }
        markAlertStart();
        Query query = FirestoreUtils.getRootCollection("events")
                .document(mEventId)
                .collection("posts")
                .whereEqualTo("type", "team")
                .whereEqualTo("teamActivityId", teamActivityId)
                .orderBy("sendDate", Query.Direction.DESCENDING)
                .limit(ALERT_POST_COUNT);
        mTeamAlertRegistration = query.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshots,
                                @Nullable FirebaseFirestoreException e) {
                if (snapshots == null) {
                    Log.e(TAG, "Error fetching team posts", e);
                    return;
                }
                for (DocumentSnapshot post : newPosts(snapshots)) {
                    showReceivedMessage(post, getString(R.string.team), false);
                }
            }
        });
    }

    private void listenPostAlerts(Query query) {
        removePostAlert();
        markAlertStart();
        mPostAlertRegistration = query.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshots,
                                @Nullable FirebaseFirestoreException e) {
                if (snapshots == null) {
                    Log.e(TAG, "Error fetching posts", e);
                    return;
                }
                for (DocumentSnapshot post : newPosts(snapshots)) {
                    boolean fromOrganizer = SENDER_TYPE_ORGANIZER.equals(post.getString("senderType"));
                    if (mAlertsForOrganizer) {
                        // The organizer hears from the participants, not from fellow organizers.
                        if (fromOrganizer || !isInShownCategory(post)) {
                            continue;
                        }
                        showReceivedMessage(post, getString(R.string.message_from_participant), true);
                    } else {
                        // Participants are alerted only to what the organizer sends.
                        if (!fromOrganizer) {
                            continue;
                        }
                        showReceivedMessage(post, getString(R.string.message_from_organizer), true);
                    }
                }
            }
        });
    }

    private void markAlertStart() {
        if (mAlertStartDate == null) {
            mAlertStartDate = new Date();
        }
    }

    private boolean isInShownCategory(DocumentSnapshot post) {
        if (mAlertsForAllCategories || mCategoryId == null) {
            return true;
        }
        String categoryId = post.getString("categoryId");
        return categoryId == null || ALL.equals(categoryId) || mCategoryId.equals(categoryId);
    }

    /**
     * The posts added in this snapshot that were sent after the alerts started, by someone else,
     * and not shown yet, oldest first. A post still waiting for its server time counts as new.
     */
    private List<DocumentSnapshot> newPosts(QuerySnapshot snapshots) {
        List<DocumentSnapshot> posts = new ArrayList<>();
        String myUserId = FirebaseAuth.getInstance().getUid();
        for (DocumentChange change : snapshots.getDocumentChanges()) {
            if (change.getType() != DocumentChange.Type.ADDED) {
                continue;
            }
            DocumentSnapshot post = change.getDocument();
            if (mAlertedPostIds.contains(post.getId())) {
                continue;
            }
            if (myUserId != null && myUserId.equals(post.getString("senderId"))) {
                continue;
            }
            Date sendDate = post.getDate("sendDate");
            if (sendDate != null && mAlertStartDate != null && sendDate.before(mAlertStartDate)) {
                continue;
            }
            posts.add(0, post);
        }
        return posts;
    }

    /**
     * Shows a received post: a vibration, a notification when the screen is away, and a dialog
     * with its text. For event posts the dialog also opens the post list to read and reply.
     */
    protected void showReceivedMessage(final DocumentSnapshot post, String title,
                                       boolean canOpenPostList) {
        String message = post.getString("message");
        if (TextUtils.isEmpty(message)) {
            return;
        }
        mAlertedPostIds.add(post.getId());
        if (isFinishing() || isDestroyed()) {
            return;
        }

        vibrateShort();
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            NotificationUtils.showPlayActionNotification(this, getClass(), title, message);
        }

        if (mMessageDialog != null && mMessageDialog.isShowing()) {
            mMessageDialog.dismiss();
        }
        AlertDialog.Builder builder = UiUtils.createAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null);
        if (canOpenPostList) {
            builder.setNeutralButton(R.string.show, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showPostList(post);
                }
            });
        }
        mMessageDialog = builder.show();
    }

    /**
     * Opens the event's post list at the thread of the post: the public posts, or the private
     * exchange between the organizer and the participant.
     */
    private void showPostList(DocumentSnapshot post) {
        boolean isPrivate = "private".equals(post.getString("type"));
        Intent intent = new Intent(this, PostListActivity.class);
        intent.putExtra("key_event_id", mEventId);
        if (mEvent != null) {
            intent.putExtra("key_event_name", mEvent.getName());
        }
        intent.putExtra("key_include_all_category_posts", mAlertsForAllCategories);
        intent.putExtra("key_is_private", isPrivate);
        intent.putExtra("key_sender_type", mAlertSenderType);
        if (isPrivate) {
            // The organizer answers the participant who wrote; a participant reads their own thread.
            String targetUserId = mAlertsForOrganizer
                    ? post.getString("senderId") : FirebaseAuth.getInstance().getUid();
            intent.putExtra("key_target_user_id", targetUserId);
            MessagingUtils.updatePrivatePostReadDate(mEventId);
        } else {
            MessagingUtils.updatePublicPostReadDate(mEventId);
        }
        startActivity(intent);
    }

    private void removePostAlert() {
        if (mPostAlertRegistration != null) {
            mPostAlertRegistration.remove();
            mPostAlertRegistration = null;
        }
    }

    @Override
    protected void onDestroy() {
        removePostAlert();
        if (mTeamAlertRegistration != null) {
            mTeamAlertRegistration.remove();
            mTeamAlertRegistration = null;
        }
        if (mMessageDialog != null && mMessageDialog.isShowing()) {
            mMessageDialog.dismiss();
        }
        mMessageDialog = null;
        super.onDestroy();
    }
}
