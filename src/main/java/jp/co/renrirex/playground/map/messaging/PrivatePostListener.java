package jp.co.renrirex.playground.map.messaging;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.renrirex.playground.RenriRexApplication;
import jp.co.renrirex.playground.util.FirestoreUtils;

/**
 * Process-wide watcher of the private posts (events/{eventId}/posts of type "private") that
 * concern the current user, on both sides of a thread:
 * <ul>
 * <li>as a participant: the organizer's posts addressed to the user (targetUserId is the user's
 * id) in any event, unread while later than the event's private read date
 * (MessagingUtils.getPrivatePostReadDate(eventId));</li>
 * <li>as an organizer: the participants' posts in the events given to updateOrganizedEventIds,
 * unread while later than both the event's read date and the read date of the participant's
 * thread (MessagingUtils.getPrivatePostReadDate(eventId, userId)).</li>
 * </ul>
 * Changes are announced with the local broadcast "broadcast_event_private_post" (also sent by
 * MessagingUtils when a read date changes), and receivers then read the state from here.
 */
public class PrivatePostListener {
    private static final String TAG = "PrivatePostListener";
    private static final String BROADCAST = "broadcast_event_private_post";

    private static PrivatePostListener sInstance;

    private final FirebaseAuth.AuthStateListener mAuthStateListener;
    private String mUserId;

    private ListenerRegistration mParticipantRegistration;
    /** The private posts addressed to the current user, in any event. */
    private List<DocumentSnapshot> mParticipantPosts = new ArrayList<>();

    private Set<String> mOrganizedEventIds = new HashSet<>();
    private final Map<String, ListenerRegistration> mOrganizerRegistrations = new HashMap<>();
    /** The private posts of each organized event. */
    private final Map<String, List<DocumentSnapshot>> mOrganizedPosts = new HashMap<>();

    public static synchronized PrivatePostListener getInstance() {
        if (sInstance == null) {
            sInstance = new PrivatePostListener();
        }
        return sInstance;
    }

    /**
     * Removes every Firestore listener and drops the instance. The next getInstance starts again
     * for the user signed in then, with no organized events.
     */
    public static synchronized void reset() {
        if (sInstance != null) {
            FirebaseAuth.getInstance().removeAuthStateListener(sInstance.mAuthStateListener);
            sInstance.removeParticipantListener();
            sInstance.updateOrganizedEventIds(null);
            sInstance = null;
        }
    }

    private PrivatePostListener() {
        // The participant side follows the signed-in user.
        mAuthStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth auth) {
                String userId = auth.getUid();
                if (userId == null ? mUserId == null : userId.equals(mUserId)) {
                    return;
                }
                // The organized events belonged to the previous user.
                if (mUserId != null) {
                    updateOrganizedEventIds(null);
                }
                listenParticipantPosts(userId);
            }
        };
        FirebaseAuth.getInstance().addAuthStateListener(mAuthStateListener);
    }

    private void removeParticipantListener() {
        if (mParticipantRegistration != null) {
            mParticipantRegistration.remove();
            mParticipantRegistration = null;
        }
        mParticipantPosts = new ArrayList<>();
    }

    private void listenParticipantPosts(String userId) {
        removeParticipantListener();
        mUserId = userId;
        if (userId == null) {
            sendBroadcast();
            return;
        }
        mParticipantRegistration = FirebaseFirestore.getInstance().collectionGroup("posts")
                .whereEqualTo("type", Post.TYPE_PRIVATE)
                .whereEqualTo("targetUserId", userId)
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                        // On error the last known posts are kept and nothing is broadcast.
                        if (e != null || snapshots == null) {
                            return;
                        }
                        mParticipantPosts = snapshots.getDocuments();
                        Log.d(TAG, "participant doc cnt:" + mParticipantPosts.size());
                        sendBroadcast();
                    }
                });
    }

    /**
     * Sets the events whose participants' private posts the current user reads as organizer.
     * An unchanged set keeps the current listeners; null or empty stops them all.
     */
    public void updateOrganizedEventIds(Set<String> eventIds) {
        Set<String> newIds = eventIds != null ? new HashSet<>(eventIds) : new HashSet<>();
        if (mOrganizedEventIds.equals(newIds)) {
            return;
        }
        for (String eventId : new HashSet<>(mOrganizedEventIds)) {
            if (!newIds.contains(eventId)) {
                ListenerRegistration registration = mOrganizerRegistrations.remove(eventId);
                if (registration != null) {
                    registration.remove();
                }
                mOrganizedPosts.remove(eventId);
            }
        }
        for (final String eventId : newIds) {
            if (mOrganizerRegistrations.containsKey(eventId)) {
                continue;
            }
            ListenerRegistration registration = FirestoreUtils.getRootCollection("events")
                    .document(eventId)
                    .collection("posts")
                    .whereEqualTo("type", Post.TYPE_PRIVATE)
                    .addSnapshotListener(new EventListener<QuerySnapshot>() {
                        @Override
                        public void onEvent(QuerySnapshot snapshots, FirebaseFirestoreException e) {
                            if (e != null || snapshots == null) {
                                return;
                            }
                            mOrganizedPosts.put(eventId, snapshots.getDocuments());
                            sendBroadcast();
                        }
                    });
            mOrganizerRegistrations.put(eventId, registration);
        }
        mOrganizedEventIds = newIds;
        sendBroadcast();
    }

    private static void sendBroadcast() {
        LocalBroadcastManager.getInstance(RenriRexApplication.getInstance())
                .sendBroadcast(new Intent(BROADCAST));
    }

    /**
     * Whether the organizer of any event has written to the user since the user last read.
     */
    public boolean hasUnreadPostsForParticipant() {
        Set<String> eventIds = new HashSet<>();
        for (DocumentSnapshot post : mParticipantPosts) {
            eventIds.add(post.getString("eventId"));
        }
        for (String eventId : eventIds) {
            if (hasUnreadPostsForParticipant(eventId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the event's organizer has written to the user since the user last read the event's
     * private posts. A null id or no data yet gives false.
     */
    public boolean hasUnreadPostsForParticipant(String eventId) {
        if (eventId == null) {
            return false;
        }
        Date readDate = MessagingUtils.getPrivatePostReadDate(eventId);
        for (DocumentSnapshot post : mParticipantPosts) {
            if (!eventId.equals(post.getString("eventId"))) {
                continue;
            }
            if (!Post.SENDER_TYPE_ORGANIZER.equals(post.getString("senderType"))) {
                continue;
            }
            if (isOwnPost(post)) {
                continue;
            }
            if (isAfter(post.getDate("sendDate"), readDate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether any organized event has participants' posts not read yet.
     */
    public boolean hasUnreadPostsForOrganizer() {
        for (String eventId : mOrganizedPosts.keySet()) {
            if (hasUnreadPostsForOrganizer(eventId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a participant has written to the organizers of the event since they last read the
     * event's private posts or that participant's thread. Only events given to
     * updateOrganizedEventIds are known; others give false.
     */
    public boolean hasUnreadPostsForOrganizer(String eventId) {
        if (eventId == null) {
            return false;
        }
        List<DocumentSnapshot> posts = mOrganizedPosts.get(eventId);
        if (posts == null) {
            return false;
        }
        Date eventReadDate = MessagingUtils.getPrivatePostReadDate(eventId);
        for (DocumentSnapshot post : posts) {
            if (Post.SENDER_TYPE_ORGANIZER.equals(post.getString("senderType"))) {
                continue;
            }
            if (isOwnPost(post)) {
                continue;
            }
            Date sendDate = post.getDate("sendDate");
            if (!isAfter(sendDate, eventReadDate)) {
                continue;
            }
            String threadUserId = post.getString("targetUserId");
            if (threadUserId != null && !Post.ALL.equals(threadUserId)
                    && !isAfter(sendDate, MessagingUtils.getPrivatePostReadDate(eventId, threadUserId))) {
                continue;
            }
            return true;
        }
        return false;
    }

    private boolean isOwnPost(DocumentSnapshot post) {
        return mUserId != null && mUserId.equals(post.getString("senderId"));
    }

    /**
     * A post without a send date (not stored yet) counts as unread; no read date means never read.
     */
    private static boolean isAfter(Date sendDate, Date readDate) {
        if (sendDate == null || readDate == null) {
            return true;
        }
        return sendDate.after(readDate);
    }
}
