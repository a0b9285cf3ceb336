package jp.co.renrirex.playground.lightweight.model;

import android.graphics.Bitmap;

import com.google.firebase.firestore.DocumentId;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.GeoPoint;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One photo or punch of a lightweight-mode activity, a document of its "visits" subcollection.
 * type is "start", "control" or "finish". A control visit scores the number of its nearest event
 * spot (estimatedSpotId) until the player confirms or edits the score (isScoreFixed).
 */
public class LiteVisit {

    @DocumentId
    private String id; // from document snapshot
    private String activityId;
    private String type;
    private Date timestamp;
    private int elapsedSecs;
    private GeoPoint location;
    private int score;
    private boolean isScoreFixed;
    private String estimatedSpotId;
    private String imageUrl;

    /**
     * Thumbnail shown in the list; never stored.
     */
    @Exclude
    public Bitmap bitmap;

    /**
     * Firestore's toObject needs a public no-argument constructor to build instances.
     */
    public LiteVisit() { }

    /**
     * Returns null when the snapshot is null or holds no data. The id comes from the snapshot.
     */
    public static LiteVisit toObject(DocumentSnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        final LiteVisit v = snapshot.toObject(LiteVisit.class);
        if (v == null) {
            return null;
        }
        v.setId(snapshot.getId());
        return v;
    }

    /**
     * The document fields, for set() (also with merge). Unset location, estimated spot and image
     * URL are left out, so a merge keeps an image URL stored by an upload.
     */
    public Map<String, Object> toMap() {
        final Map<String, Object> map = new HashMap<>();
        map.put("activityId", activityId);
        map.put("type", type);
        map.put("timestamp", timestamp);
        map.put("elapsedSecs", elapsedSecs);
        map.put("score", score);
        map.put("isScoreFixed", isScoreFixed);
        if (location != null) {
            map.put("location", location);
        }
        if (estimatedSpotId != null) {
            map.put("estimatedSpotId", estimatedSpotId);
        }
        if (imageUrl != null) {
            map.put("imageUrl", imageUrl);
        }
        return map;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Seconds from the start of the activity.
     */
    public int getElapsedSecs() {
        return elapsedSecs;
    }

    public void setElapsedSecs(int elapsedSecs) {
        this.elapsedSecs = elapsedSecs;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * Stored as "isScoreFixed".
     */
    public boolean getIsScoreFixed() {
        return isScoreFixed;
    }

    public void setIsScoreFixed(boolean isScoreFixed) {
        this.isScoreFixed = isScoreFixed;
    }

    public void setScoreFixed(boolean scoreFixed) {
        this.isScoreFixed = scoreFixed;
    }

    public String getEstimatedSpotId() {
        return estimatedSpotId;
    }

    public void setEstimatedSpotId(String estimatedSpotId) {
        this.estimatedSpotId = estimatedSpotId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
