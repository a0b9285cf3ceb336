/*
 * Holds one activity record as public fields plus a list of Visit objects, and turns it into a map
 * keyed by the KEY_ constants for writing to Firestore. Callers fill the fields directly, add
 * visits through addVisit or setVisits, and call toMap when saving. toMap copies distance
 * unchanged, so a NaN distance reaches the map unless fixValues has run first. In the map,
 * identity text fields become empty strings when null, optional fields are left out when null, and
 * every primitive field is written. App version and device details are read from application-wide
 * objects at the moment toMap runs.
 */
package jp.co.renrirex.playground.map.firestore;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.renrirex.playground.RenriRexApplication;
import jp.co.renrirex.playground.settings.RenriRexPreferences;
import jp.co.renrirex.playground.util.DeviceUtils;
import jp.co.renrirex.playground.util.Strings;

/**
 * Firestoreのアクティビティ情報クラスです。
 */
public class Activity {

    /**
     * Field names used as map keys by toMap; some fields are stored under a different name, such
     * as startTime under startDate and endTime under endDate.
     */
    public static final String KEY_START_DATE = "startDate";
    public static final String KEY_STATUS = "status";
    public static final String KEY_USER = "user";
    public static final String KEY_COURSE = "course";
    public static final String KEY_CATEGORY = "category";
    public static final String KEY_EVENT = "event";
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_SUBDIVISION = "subdivision";
    public static final String KEY_LV2DIVISION = "lv2division";
    public static final String KEY_CATEGORY_NAME = "categoryName";
    public static final String KEY_EVENT_NAME = "eventName";
    public static final String KEY_COURSE_DURATION_SECS = "courseDurationSecs";
    public static final String KEY_APP_VERSION = "appVersion";
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_DEVICE_INFO = "deviceInfo";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_DISTANCE = "distance";
    public static final String KEY_SCORE = "score";
    public static final String KEY_GROSS_SCORE = "grossScore";
    public static final String KEY_ADJUSTMENT_SCORE = "adjustmentScore";
    public static final String KEY_PENALTY_PER_MINUTE = "penaltyPerMinute";
    public static final String KEY_QUIZ_SCORE = "quizScore";
    public static final String KEY_NUM_CONTROL_SPOTS = "numControlSpots";
    public static final String KEY_NUM_ACTUAL_PUNCHES = "numActualPunches";
    public static final String KEY_END_DATE = "endDate";
    public static final String KEY_IS_PAID = "isPaid";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_IS_PUBLIC = "isPublic";
    public static final String KEY_DURATION_AT = "durationAt";
    public static final String KEY_IS_PAUSED = "isPaused";
    public static final String KEY_COURSE_TYPE = "courseType";
    public static final String KEY_VISITS = "visits";
    public static final String KEY_LAST_LOCATION = "lastLocation";
    public static final String KEY_IS_TEST = "isTest";
    public static final String KEY_SCORE_MEMO = "scoreMemo";
    public static final String KEY_SKIPPED = "skipped";
    public static final String KEY_CHECK_STATUS = "checkStatus";
    public static final String KEY_CHECK_MEMO = "checkMemo";
    public static final String KEY_CHECK_USERID = "checkUserId";
    public static final String KEY_CHECK_DATE = "checkDate";
    public static final String KEY_MEMO = "memo";
    public static final String KEY_IMPORT_DATE = "importDate";
    public static final String KEY_AUTO_CHECK_ENABLED = "autoCheckEnabled";
    public static final String KEY_ENTRY_NUMBER = "entryNumber";
    public static final String KEY_TEAM_SIZE = "teamSize";

    /**
     * Values for the status field; toMap writes status as given, with no check against this set,
     * and a null status becomes an empty string.
     */
    public static final String STATUS_NONE = "none";
    public static final String STATUS_READY = "ready";
    public static final String STATUS_RUNNING = "running";
    public static final String STATUS_FINISHED = "finished";
    public static final String STATUS_CANCELLED = "cancelled";

    /**
     * Values for livePrivacy, which toMap writes under livePrivacy only when it is non-null.
     */
    public static final String LIVE_PRIVACY_EVERYONE = "everyone";
    public static final String LIVE_PRIVACY_FRIENDS = "friends";
    public static final String LIVE_PRIVACY_PRIVATE = "private";

    public static final String KEY_LIVE_PRIVACY = "livePrivacy";
    public static final String KEY_LOCATION_TRACKING_MODE = "locationTrackingMode";
    public static final String KEY_PACE_REFERENCE_ACTIVITY_ID = "paceReferenceActivityId";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_SPEED = "speed";
    public static final String KEY_AVG_SPEED = "avgSpeed";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_ALTITUDE = "altitude";
    public static final String KEY_LOCATION_POINTS = "locationPoints";

    public String activityId;
    /**
     * Written under startDate even when null, unlike endTime, which is left out of the map when
     * null.
     */
    public Date startTime;
    public String status;
    public String userId;
    public String courseId;
    public String courseType;
    public String categoryId;
    public String eventId;
    public String categoryName;
    public String eventName;
    public String country;
    public String subdivision;
    public String lv2division;
    public String scoreMemo;
    /**
     * Every int, double and boolean field defaults to 0 or false and is always written by toMap,
     * so an unset value is stored as 0 or false rather than omitted.
     */
    public int score;
    public int grossScore;
    public int adjustmentScore;
    public int quizScore;
    public int penaltyPerMinute;
    public int duration;
    public Date durationAt;
    public double distance;
    public Date endTime;
    public boolean isPaused;
    public boolean skipped;
    public boolean isPaid;
    public String source;
    public boolean isPublic;
    public String livePrivacy;
    public boolean isTest;
    public int numControlSpots;
    public int numActualPunches;
    public int courseDurationSecs;
    /**
     * Null until setVisits or addVisit is called; getVisits returns null in that state and
     * getVisit treats it as no match.
     */
    private List<Visit> mVisits;
    public String checkStatus;
    public String checkMemo;
    public String checkUserId;
    public Date checkDate;
    public Date importTime;
    public boolean autoCheckEnabled;
    public int entryNumber;
    public int teamSize;
    public String locationTrackingMode;
    public String paceReferenceActivityId;

    public Activity() {
    }

    /**
     * Returns the stored list itself, so changes the caller makes show up in this object; may be
     * null.
     */
    public List<Visit> getVisits() {
        return mVisits;
    }

    /**
     * Keeps the caller's list reference rather than a copy, and accepts null, which puts the
     * object back in the no-visits state.
     */
    public void setVisits(List<Visit> visits) {
        this.mVisits = visits;
    }

    /**
     * Firestoreに保存してはいけない、NaNの値などを整理する
     */
    public void fixValues() {
        // NaN is not equal even to itself, so isNaN is required; a distance of 0.0/0.0 becomes 0,
        // while infinite values are left as they are.
        if (Double.isNaN(this.distance)) {
            this.distance = 0;
        }
    }

    /**
     * Scans visits in list order and returns the first whose spotId equals targetId and whose type
     * equals visitType; with no list or no match it returns null. For example, with visits of type
     * A then type B at spot s, asking for (s, B) returns the second.
     */
    public Visit getVisit(String targetId, String visitType) {
        if (mVisits == null) {
            return null;
        }
        for (Visit visit:mVisits) {
            if (visit.spotId.equals(targetId) && visit.type.equals(visitType)) {
                return visit;
            }
        }
        return null;
    }

    /**
     * Creates the list on first use, then appends newVisit unless the list already holds a Visit
     * equal to it by Visit.equals, so adding the same visit twice leaves one entry.
     */
    public void addVisit(@NonNull Visit newVisit) {
        if (mVisits == null) {
            this.mVisits = new ArrayList<>();
        }
        if (mVisits.contains(newVisit)) {
            return;
        }
        mVisits.add(newVisit);
    }

    public Map<String, Object> toMap() {
        // A new map is built on every call, so changing the returned map does not affect this
        // object.
        Map<String, Object> activityMap = new HashMap<>();
        activityMap.put(Activity.KEY_START_DATE, this.startTime);
        // These identity and location text fields are always present; a null becomes an empty
        // string so the key is written with a string value.
        activityMap.put(Activity.KEY_STATUS, (this.status == null) ? "" : this.status);
        activityMap.put(Activity.KEY_USER, (this.userId == null) ? "" : this.userId);
        activityMap.put(Activity.KEY_COURSE, (this.courseId == null) ? "" : this.courseId);
        activityMap.put(Activity.KEY_COURSE_TYPE, (this.courseType == null) ? "" : this.courseType);
        activityMap.put(Activity.KEY_CATEGORY, (this.categoryId == null) ? "" : this.categoryId);
        activityMap.put(Activity.KEY_EVENT, (this.eventId == null) ? "" : this.eventId);
        activityMap.put(Activity.KEY_CATEGORY_NAME, (this.categoryName == null) ? "" : this.categoryName);
        activityMap.put(Activity.KEY_EVENT_NAME, (this.eventName == null) ? "" : this.eventName);
        activityMap.put(Activity.KEY_COUNTRY, (this.country == null) ? "" : this.country);
        activityMap.put(Activity.KEY_SUBDIVISION, (this.subdivision == null) ? "" : this.subdivision);
        activityMap.put(Activity.KEY_LV2DIVISION, (this.lv2division == null) ? "" : this.lv2division);
        // Version and device values come from application-wide objects at call time rather than
        // from fields of this object, so each call records the current app and device.
        activityMap.put(Activity.KEY_APP_VERSION, Strings.getAppVersionString(RenriRexApplication.getInstance()));
        activityMap.put(Activity.KEY_DEVICE_ID, RenriRexPreferences.getInstance().getOrCreateDeviceId());
        activityMap.put(Activity.KEY_DEVICE_INFO, DeviceUtils.getDeviceInfo());
        activityMap.put(Activity.KEY_DURATION, duration);
        // Optional values are added only when non-null, so the key is absent from the map rather
        // than mapped to null.
        if (this.durationAt != null) {
            activityMap.put(Activity.KEY_DURATION_AT, this.durationAt);
        }
        activityMap.put(Activity.KEY_IS_PAUSED, isPaused);
        activityMap.put(Activity.KEY_DISTANCE, distance);
        activityMap.put(Activity.KEY_GROSS_SCORE, grossScore);
        activityMap.put(Activity.KEY_ADJUSTMENT_SCORE, adjustmentScore);
        activityMap.put(Activity.KEY_SCORE, score);
        if (this.scoreMemo != null) {
            activityMap.put(Activity.KEY_SCORE_MEMO, this.scoreMemo);
        }
        activityMap.put(Activity.KEY_QUIZ_SCORE, quizScore);
        activityMap.put(Activity.KEY_NUM_CONTROL_SPOTS, numControlSpots);
        activityMap.put(Activity.KEY_NUM_ACTUAL_PUNCHES, numActualPunches);
        activityMap.put(Activity.KEY_COURSE_DURATION_SECS, courseDurationSecs);
        activityMap.put(Activity.KEY_PENALTY_PER_MINUTE, penaltyPerMinute);
        if (endTime != null) {
            activityMap.put(Activity.KEY_END_DATE, endTime);
        }
        activityMap.put(Activity.KEY_SKIPPED, skipped);
        if (livePrivacy != null) {
            activityMap.put(Activity.KEY_LIVE_PRIVACY, livePrivacy);
        }
        if (source != null) {
            activityMap.put(Activity.KEY_SOURCE, source);
        }
        if (importTime != null) {
            activityMap.put(Activity.KEY_IMPORT_DATE, importTime);
        }
        activityMap.put(Activity.KEY_IS_PUBLIC, isPublic);
        activityMap.put(Activity.KEY_IS_PAID, isPaid);
        activityMap.put(Activity.KEY_IS_TEST, isTest);
        if (this.checkStatus != null) {
            activityMap.put(Activity.KEY_CHECK_STATUS, this.checkStatus);
        }
        if (this.checkMemo != null) {
            activityMap.put(Activity.KEY_CHECK_MEMO, this.checkMemo);
        }
        if (this.checkUserId != null) {
            activityMap.put(Activity.KEY_CHECK_USERID, this.checkUserId);
        }
        if (this.checkDate != null) {
            activityMap.put(Activity.KEY_CHECK_DATE, this.checkDate);
        }
        activityMap.put(Activity.KEY_AUTO_CHECK_ENABLED, autoCheckEnabled);
        activityMap.put(Activity.KEY_ENTRY_NUMBER, entryNumber);
        activityMap.put(Activity.KEY_TEAM_SIZE, teamSize);
        if (this.locationTrackingMode != null) {
            activityMap.put(Activity.KEY_LOCATION_TRACKING_MODE, this.locationTrackingMode);
        }
        if (this.paceReferenceActivityId != null) {
            activityMap.put(Activity.KEY_PACE_REFERENCE_ACTIVITY_ID, this.paceReferenceActivityId);
        }
        return activityMap;
    }

}
