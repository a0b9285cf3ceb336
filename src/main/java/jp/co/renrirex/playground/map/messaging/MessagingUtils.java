/*
 * Builds Firestore queries over an event's posts subcollection and stores per-event read markers
 * for those posts. The three query builders share one shape. Each filters by event id and post
 * type, optionally narrows by categoryId and targetUserId, where "__all__" means everyone, then
 * sorts newest first by sendDate and caps the result size when count is positive. The read-date
 * helpers delegate to RenriRexPreferences. Updating a private read date also sends a local
 * broadcast, so in-process receivers for that action are notified.
 */
package jp.co.renrirex.playground.map.messaging;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.firestore.Query;

import java.util.Arrays;
import java.util.Date;

import jp.co.renrirex.playground.RenriRexApplication;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.FirestoreUtils;

public class MessagingUtils {
    /**
     * Participant view: returns both public and private posts, filtered to posts aimed at everyone
     * or at userId.
     */
    public static Query getQueryAllPostsForParticipants(String eventId, String categoryId, boolean isSenderMember,
                                                        String userId, int count) {
        return getQueryAllPosts(eventId, categoryId, isSenderMember, userId, false, count);
    }

    /**
     * Organizer view: applies no targetUserId filter, so posts to every target user are returned;
     * categoryId is null, so with isSenderMember false only "__all__" category posts match.
     */
    public static Query getQueryAllPostsForOrganizer(String eventId, boolean isSenderMember, int count) {
        return getQueryAllPosts(eventId, null, isSenderMember, null, true, count);
    }

    private static Query getQueryAllPosts(String eventId, String categoryId, boolean isSenderMember,
                                  String userId, boolean isForOrganizer, int count) {
        Query query = FirestoreUtils.getRootCollection("events")
                .document(eventId)
                .collection("posts")
                .whereEqualTo("eventId", eventId)
                .whereIn("type", Arrays.asList(
                        "public",
                        "private"
                ));

        // The category filter is skipped entirely when isSenderMember is true; otherwise a known
        // category matches posts for everyone or for that category, so categoryId "c1" matches
        // "__all__" and "c1".
        if (!isSenderMember) {
            if (categoryId != null) {
                query = query.whereIn("categoryId", Arrays.asList(
                        "__all__",
                        categoryId
                ));
            } else {
                query = query.whereEqualTo("categoryId", "__all__");
            }
        }

        // Organizer queries never filter on targetUserId; participant queries with a null userId
        // fall back to posts addressed to everyone.
        if (!isForOrganizer) {
            if (userId != null) {
                query = query.whereIn("targetUserId", Arrays.asList(
                        "__all__",
                        userId
                ));
            } else {
                query = query.whereEqualTo("targetUserId", "__all__");
            }
        }

        // A count of 0 or less means no limit; with count 20, the 20 most recent posts by sendDate
        // are returned.
        query = query.orderBy("sendDate", Query.Direction.DESCENDING);
        if (count > 0) {
            query = query.limit(count);
        }

        return query;
    }

    /**
     * Uses the same filters as the participant query but restricted to type "public", and the
     * targetUserId filter always applies.
     */
    public static Query getQueryPublicPosts(String eventId, String categoryId, boolean isSenderMember,
                                            String userId, int count) {
        Query query = FirestoreUtils.getRootCollection("events")
                .document(eventId)
                .collection("posts")
                .whereEqualTo("eventId", eventId)
                .whereEqualTo("type", "public");

        if (!isSenderMember) {
            if (categoryId != null) {
                query = query.whereIn("categoryId", Arrays.asList(
                        "__all__",
                        categoryId
                ));
            } else {
                query = query.whereEqualTo("categoryId", "__all__");
            }
        }

        if (userId != null) {
            query = query.whereIn("targetUserId", Arrays.asList(
                    "__all__",
                    userId
            ));
        } else {
            query = query.whereEqualTo("targetUserId", "__all__");
        }

        query = query.orderBy("sendDate", Query.Direction.DESCENDING);
        if (count > 0) {
            query = query.limit(count);
        }

        return query;
    }

    /**
     * Private posts here are limited to category "__all__" and to posts targeting everyone or
     * userId; there is no isSenderMember switch.
     */
    public static Query getQueryPrivatePosts(String eventId, String userId, int count) {
        Query query = FirestoreUtils.getRootCollection("events")
                .document(eventId)
                .collection("posts")
                .whereEqualTo("eventId", eventId)
                .whereEqualTo("type", "private")
                .whereEqualTo("categoryId", "__all__");

        if (userId != null) {
            query = query.whereIn("targetUserId", Arrays.asList(
                    "__all__",
                    userId
            ));
        } else {
            query = query.whereEqualTo("targetUserId", "__all__");
        }

        query = query.orderBy("sendDate", Query.Direction.DESCENDING);
        if (count > 0) {
            query = query.limit(count);
        }

        return query;
    }

    /**
     * Returns whatever read date RenriRexPreferences has stored for the event;
     * updatePublicPostReadDate sets that date to the current time.
     */
    public static Date getPublicPostReadDate(String eventId) {
        return RenriRexPreferences.getInstance().getPublicPostReadDate(eventId);
    }

    public static void updatePublicPostReadDate(String eventId) {
        RenriRexPreferences.getInstance().setPublicPostReadDate(eventId, new Date());
    }

    public static Date getPrivatePostReadDate(String eventId) {
        return RenriRexPreferences.getInstance().getPrivatePostReadDate(eventId);
    }

    /**
     * Stores the current time as the event-wide private read date, then broadcasts
     * "broadcast_event_private_post" through LocalBroadcastManager.
     */
    public static void updatePrivatePostReadDate(String eventId) {
        RenriRexPreferences.getInstance().setPrivatePostReadDate(eventId, new Date());

        LocalBroadcastManager.getInstance(RenriRexApplication.getInstance()).sendBroadcast(new Intent("broadcast_event_private_post"));
    }

    /**
     * Overload keyed by both event and user, so a separate private read date is kept for each user
     * within one event.
     */
    public static Date getPrivatePostReadDate(String eventId, String userId) {
        return RenriRexPreferences.getInstance().getPrivatePostReadDate(eventId, userId);
    }

    /**
     * Works like the event-wide update but for one user's key, and it sends the same broadcast
     * action, so receivers cannot tell the two apart from the intent alone.
     */
    public static void updatePrivatePostReadDate(String eventId, String userId) {
        RenriRexPreferences.getInstance().setPrivatePostReadDate(eventId, userId, new Date());

        LocalBroadcastManager.getInstance(RenriRexApplication.getInstance()).sendBroadcast(new Intent("broadcast_event_private_post"));
    }
}
