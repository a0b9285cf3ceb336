/*
 * Carries one liteActivities document in memory and converts it in both directions. toObject fills
 * the object from a snapshot and copies the document id into it. toMap turns the fields back into
 * a map for writing, without the id. The getters and setters follow bean naming, which Firestore
 * uses to match fields when reading. isScoreFixed has two setters, and both write the same field.
 */
package jp.co.renrirex.playground.lightweight.model;

import com.google.firebase.firestore.DocumentId;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One lightweight-mode play, a document of the "liteActivities" collection, with its visits in the
 * "visits" subcollection. status is "ready", "playing", "paused" or "finished"; sourceType is
 * "appPlay" (played with the app) or "photoImport" (built from photos). pausedSecs is the paused
 * time so far, and lastPausedDate the start of the current pause.
 */
public class LiteActivity {

    @DocumentId
    private String id; // from document snapshot
    private String userId;
    private String eventId;
    private String eventName;
    private String sourceType;
    private String status;
    private String title;
    private String note;
    private Date createdDate;
    private Date startDate;
    private Date endDate;
    /**
     * Null when no pause is running. toMap always writes it, so storing null records that the
     * pause has ended.
     */
    private Date lastPausedDate;
    /**
     * A double, so fractional seconds of pause time are kept.
     */
    private double pausedSecs;
    private int duration;
    private int numControlSpots;
    private int score;
    /**
     * The getIsScoreFixed and setIsScoreFixed pair gives the bean property the name
     * "isScoreFixed", the same key that toMap writes.
     */
    private boolean isScoreFixed;

    /**
     * Firestore's toObject needs a public no-argument constructor to build instances.
     */
    public LiteActivity() { }

    /**
     * Returns null when the snapshot is null or holds no data. The id comes from the snapshot.
     */
    public static LiteActivity toObject(DocumentSnapshot snapshot) {
        // A null snapshot gives null instead of an exception, so callers only need to check the
        // result.
        if (snapshot == null) {
            return null;
        }
        // Firestore's toObject returns null for a snapshot of a document that does not exist, and
        // that case falls through to the check below.
        final LiteActivity a = snapshot.toObject(LiteActivity.class);
        if (a == null) {
            return null;
        }
        // Copies the snapshot id explicitly, so the id is present whatever the annotation did.
        a.setId(snapshot.getId());
        return a;
    }

    /**
     * The document fields, for set() and update(). The dates are always present, null included,
     * so an update clears an ended pause; title and note are left out while unset so that an
     * update does not remove them.
     */
    public Map<String, Object> toMap() {
        // A new map is built on every call, so a caller may add or change keys without touching
        // this object.
        final Map<String, Object> map = new HashMap<>();
        map.put("userId", userId);
        map.put("eventId", eventId);
        map.put("eventName", eventName);
        map.put("sourceType", sourceType);
        map.put("status", status);
        map.put("createdDate", createdDate);
        map.put("startDate", startDate);
        map.put("endDate", endDate);
        map.put("lastPausedDate", lastPausedDate);
        // pausedSecs, duration, score and the other primitives are always written. An unset value
        // is stored as 0 or false rather than left out.
        map.put("pausedSecs", pausedSecs);
        map.put("duration", duration);
        map.put("numControlSpots", numControlSpots);
        map.put("score", score);
        map.put("isScoreFixed", isScoreFixed);
        // With set(), which replaces the whole document, a null title leaves the stored document
        // without one. Only update() keeps an existing title.
        if (title != null) {
            map.put("title", title);
        }
        if (note != null) {
            map.put("note", note);
        }
        return map;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getLastPausedDate() {
        return lastPausedDate;
    }

    public void setLastPausedDate(Date lastPausedDate) {
        this.lastPausedDate = lastPausedDate;
    }

    public double getPausedSecs() {
        return pausedSecs;
    }

    public void setPausedSecs(double pausedSecs) {
        this.pausedSecs = pausedSecs;
    }

    /**
     * Play time in seconds.
     */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getNumControlSpots() {
        return numControlSpots;
    }

    public void setNumControlSpots(int numControlSpots) {
        this.numControlSpots = numControlSpots;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /**
     * Stored as "isScoreFixed": true when every control visit's score has been confirmed.
     */
    public boolean getIsScoreFixed() {
        return isScoreFixed;
    }

    public void setIsScoreFixed(boolean isScoreFixed) {
        this.isScoreFixed = isScoreFixed;
    }

    /**
     * Writes the same field as setIsScoreFixed, so after calling either one, getIsScoreFixed
     * returns the value given.
     */
    public void setScoreFixed(boolean scoreFixed) {
        this.isScoreFixed = scoreFixed;
    }
}
