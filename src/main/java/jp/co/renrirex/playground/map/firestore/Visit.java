package jp.co.renrirex.playground.map.firestore;

import com.google.firebase.firestore.GeoPoint;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.renrirex.playground.RenriRexApplication;
import jp.co.renrirex.playground.util.DeviceUtils;

/**
 * POJO for a visit document on Firestore
 */
public class Visit {

    /**
     * Document ID
     */
    public String visitId;

    /**
     * Course document ID
     */
    public String courseId;

    /**
     * Course type name
     */
    public String courseType;

    /**
     * Category document ID
     */
    public String categoryId;

    /**
     * Event document ID
     */
    public String eventId;

    /**
     * Country
     */
    public String country;

    /**
     * Entry number
     */
    public int entryNumber;

    /**
     * Whether to combine scores in the team
     */
    public boolean combineTeamScores;

    /**
     * Whether this was created for test
     */
    public boolean isTest;

    /**
     * Latitude
     */
    public double latitude;

    /**
     * Longitude
     */
    public double longitude;

    /**
     * Altitude
     */
    public double altitude;

    /**
     * When user punched
     */
    public Date timestamp;

    /**
     * Split
     */
    public int split;

    /**
     * Distance from the user
     */
    public double userDistance;

    /**
     * Distance
     */
    public double distance;

    /**
     * Document ID of the spot
     */
    public String spotId;

    /**
     * Type of the spot
     */
    public String type;

    /**
     * Spot number
     */
    public int number;

    /**
     * Pause name
     */
    public String pause;

    /**
     * Date when the user paused
     */
    public Date pauseStartDate;

    /**
     * Date when the user resumed
     */
    public Date pauseEndDate;

    /**
     * Check status
     */
    public String checkStatus;

    /**
     * Memo regarding the check result
     */
    public String checkMemo;

    /**
     * Checking user's ID
     */
    public String checkUserId;

    /**
     * Check date
     */
    public Date checkDate;

    /**
     * Whether this visit should be auto-checked
     */
    public boolean autoCheckEnabled;

    /**
     * Auto-check score
     */
    public double autoCheckScore;

    /**
     * Explanation for judging the auto-score
     */
    public String autoCheckExplanation;

    /**
     * Auto-check date
     */
    public Date autoCheckDate;

    /**
     * Reference image URL
     */
    public String referenceImageUrl;

    /**
     * User ID
     */
    public String userId;

    /**
     * URL for the image attached to this visit
     */
    public String imageUrl;

    /**
     * Answer for quiz checkpoint
     */
    public String quizAnswer;

    /**
     * Answered correctly
     */
    public int quizCorrect;

    /**
     * Point for quiz
     */
    public int quizPoint;

    /**
     * Whether this visit was skipped
     */
    public boolean skipped;

    /**
     * Builds the field map for the visit document. Some keys differ from field names: spotId
     * becomes "spot", userId "user", courseId "course", categoryId "category", eventId "event".
     */
    public Map<String, Object> toMap() {
        Map<String, Object> values = new HashMap<>();

        // Latitude and longitude are combined into one GeoPoint. GeoPoint rejects latitude outside
        // -90..90 or longitude outside -180..180; an unset visit gives (0, 0).
        values.put("location", new GeoPoint(latitude, longitude));
        values.put("altitude", altitude);
        values.put("timestamp", timestamp);
        values.put("split", split);
        values.put("userDistance", userDistance);
        values.put("distance", distance);
        values.put("spot", spotId);
        values.put("type", type);
        values.put("number", number);
        // Read from the device when the map is built, not taken from any field, so it reflects the
        // time of upload.
        values.put("batteryLevel", DeviceUtils.getBatteryLevel(RenriRexApplication.getInstance()));

        // Nullable strings and dates are left out when null, so the document has no such field
        // rather than a null value.
        if (userId != null) {
            values.put("user", userId);
        }
        if (imageUrl != null) {
            values.put("imageUrl", imageUrl);
        }
        if (quizAnswer != null) {
            values.put("quizAnswer", quizAnswer);
        }
        // Always written, including 0 for visits without a quiz, unlike quizAnswer.
        values.put("quizCorrect", quizCorrect);
        values.put("quizPoint", quizPoint);

        values.put("skipped", skipped);

        if (pause != null) {
            values.put("pause", pause);
        }
        if (pauseStartDate != null) {
            values.put("pauseStartDate", pauseStartDate);
        }
        if (pauseEndDate != null) {
            values.put("pauseEndDate", pauseEndDate);
        }

        if (checkStatus != null) {
            values.put("checkStatus", checkStatus);
        }
        if (checkMemo != null) {
            values.put("checkMemo", checkMemo);
        }
        if (checkUserId != null) {
            values.put("checkUserId", checkUserId);
        }
        if (checkDate != null) {
            values.put("checkDate", checkDate);
        }

        // Auto-check fields are written only when enabled. autoCheckScore is then written even if
        // it is 0, while its optional strings and date follow the null rule.
        if (autoCheckEnabled) {
            values.put("autoCheckEnabled", true);
            values.put("autoCheckScore", autoCheckScore);
            if (autoCheckExplanation != null) {
                values.put("autoCheckExplanation", autoCheckExplanation);
            }
            if (autoCheckDate != null) {
                values.put("autoCheckDate", autoCheckDate);
            }
            if (referenceImageUrl != null) {
                values.put("referenceImageUrl", referenceImageUrl);
            }
        }
        if (country != null) {
            values.put("country", country);
        }
        if (courseId != null) {
            values.put("course", courseId);
        }
        if (courseType != null) {
            values.put("courseType", courseType);
        }
        if (categoryId != null) {
            values.put("category", categoryId);
        }
        if (eventId != null) {
            values.put("event", eventId);
        }

        // Primitive fields are always written, using 0 or false when never set.
        values.put("entryNumber", entryNumber);
        values.put("combineTeamScores", combineTeamScores);
        values.put("isTest", isTest);
        return values;
    }
}
