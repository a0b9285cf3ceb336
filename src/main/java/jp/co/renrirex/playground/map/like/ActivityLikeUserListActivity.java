/*
 * Reuses EventLikeUserListActivity unchanged and overrides only its two hooks. getLikesQuery is
 * called on every reload, and getDisplayNameEventId is read once, when onCreate builds the
 * adapter.
 */
package jp.co.renrirex.playground.map.like;

import com.google.firebase.firestore.Query;

import jp.co.renrirex.playground.util.FirestoreUtils;

/**
 * The users who liked an activity (a play result; extra key_activity_id), newest like first.
 * Likes are the "activityLikes" documents that ResultUtils.likeActivity writes (activity,
 * likedUser, likedDate). The screen is EventLikeUserListActivity's with this query.
 */
public class ActivityLikeUserListActivity extends EventLikeUserListActivity {

    public static final String KEY_ACTIVITY_ID = "key_activity_id";

    @Override
    protected Query getLikesQuery() {
        String activityId = getIntent().getStringExtra(KEY_ACTIVITY_ID);
        // A null query makes the base screen show its empty message without querying.
        if (activityId == null) {
            return null;
        }
        return FirestoreUtils.getRootCollection("activityLikes")
                .whereEqualTo("activity", activityId)
                .orderBy("likedDate", Query.Direction.DESCENDING);
    }

    @Override
    protected String getDisplayNameEventId() {
        // Names are shown as the users' own, not as entered for an event.
        return null;
    }
}
