/*
 * Reads and writes typed app settings and state in one shared preferences file, through a single
 * instance that initInstance creates once and getInstance returns. Each getter supplies its own
 * default when a key is missing, and some map strings stored by list preferences to ints or flags.
 * Every setter commits with apply, which updates the in-memory values at once and writes to disk
 * in the background. Read dates are stored as epoch milliseconds, some under keys built by
 * appending an ID to a prefix. The current activity is kept as a JSON string that loadActivity and
 * saveActivity convert with matching Gson settings.
 */
package jp.co.renrirex.playground.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.UUID;

import jp.co.renrirex.playground.RenriRexApplication;
import jp.co.renrirex.playground.map.firestore.Activity;
import jp.co.renrirex.playground.util.DeviceUtils;

/**
 * Singleton wrapper around the "jp.co.renrirex.playground" preferences file. The settings
 * fragments bind to the same file name, so values they write are read here.
 */
public class RenriRexPreferences {
    /**
     * Static and set by the constructor, so every method depends on initInstance having run first.
     */
    private static SharedPreferences sPreferences;

    private static RenriRexPreferences sInstance;

    // The key of data to store the activity data.
    private static final String KEY_ACTIVITY = "activity";

    /**
     * Only the first call creates the instance; later calls, even with another context, keep the
     * existing one.
     */
    public static void initInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RenriRexPreferences(context);
        }
    }

    /**
     * Returns null until initInstance has been called.
     */
    public static RenriRexPreferences getInstance() {
        return sInstance;
    }

    private RenriRexPreferences(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        sPreferences = context.getSharedPreferences("jp.co.renrirex.playground", 0);
    }

    /** Gets the device ID, or generates a new one if there isn't already one available */
    public String getOrCreateDeviceId() {
        String deviceId = sPreferences.getString(PreferenceNames.DEVICE_ID, null);
        // Once saved, the same ID comes back on every later call. Because apply updates the
        // in-memory values at once, a call made right after generation already sees the new ID
        // instead of making another.
        if (deviceId != null) {
            return deviceId;
        }
        // Generate a device id
        String newDeviceId = UUID.randomUUID().toString();
        // Save this ID for reuse
        sPreferences.edit().putString(PreferenceNames.DEVICE_ID, newDeviceId).apply();
        // Return the new ID
        return newDeviceId;
    }

    public boolean isSubscriptionForAdminEnabled() {
        return sPreferences.getBoolean(PreferenceNames.SUBSCRIPTION_FOR_ADMIN_ENABLED, false);
    }

    public boolean isDebugMode() {
        return sPreferences.getBoolean(PreferenceNames.IS_DEBUG_MODE, false);
    }

    public boolean isPunchDistanceNoLimit() {
        return sPreferences.getBoolean(PreferenceNames.PUNCH_DISTANCE_NO_LIMIT, false);
    }

    /** Gets the camera UI type setting. */
    public boolean usesExternalCamera() {
        // Only the exact string "external" returns true; the default "in_app" or any other value
        // returns false.
        String type = sPreferences.getString(PreferenceNames.CAMERA_UI_TYPE, "in_app");
        return type.equals("external");
    }

    public boolean isPunchWithShakeGestureEnabled() {
        return sPreferences.getBoolean(PreferenceNames.PUNCH_WITH_SHAKE_GESTURE, false);
    }

    public boolean isLiteShakeToLaunchCameraEnabled() {
        return sPreferences.getBoolean(PreferenceNames.LITE_SHAKE_TO_LAUNCH_CAMERA, false);
    }

    public boolean isLiteShakeToCaptureWithTimerEnabled() {
        return sPreferences.getBoolean(PreferenceNames.LITE_SHAKE_TO_CAPTURE_WITH_TIMER, false);
    }

    /** Returns the position of map rotation bar that is one of Gravity constants. */
    public int getMapRotationBarPosition() {
        // For example, "right" gives Gravity.RIGHT, an unset key defaults to "left" and gives
        // Gravity.LEFT, and any other string gives Gravity.NO_GRAVITY.
        String pos = sPreferences.getString(PreferenceNames.ROTATION_BAR_POSITION, "left");
        if (pos.equals("left")) {
            return Gravity.LEFT;
        } else if (pos.equals("right")) {
            return Gravity.RIGHT;
        }
        return Gravity.NO_GRAVITY;
    }

    public int getEventSortType() {
        // Sort types are plain ints that read back as 0 when unset; this class stores them without
        // checking their range.
        return sPreferences.getInt(PreferenceNames.EVENT_SORT_TYPE, 0);
    }

    public void setEventSortType(int sortType) {
        sPreferences.edit().putInt(PreferenceNames.EVENT_SORT_TYPE, sortType).apply();
    }

    public int getAdminEventSortType() {
        return sPreferences.getInt(PreferenceNames.ADMIN_EVENT_SORT_TYPE, 0);
    }

    public void setAdminEventSortType(int sortType) {
        sPreferences.edit().putInt(PreferenceNames.ADMIN_EVENT_SORT_TYPE, sortType).apply();
    }

    public int getPlayerSortType() {
        return sPreferences.getInt(PreferenceNames.PLAYER_SORT_TYPE, 0);
    }

    public void setPlayerSortType(int sortType) {
        sPreferences.edit().putInt(PreferenceNames.PLAYER_SORT_TYPE, sortType).apply();
    }

    /** Returns the punch sound type: 1 for short, 2 for short and voice, otherwise 0. */
    public int getPunchSoundType() {
        // An unset key counts as "short", so it returns 1.
        String type = sPreferences.getString(PreferenceNames.PUNCH_SOUND, "short");
        if (type.equals("short")) {
            return 1;
        } else if (type.equals("short_and_voice")) {
            return 2;
        }
        return 0;
    }

    public boolean isErrorSoundEnabled() {
        // The error sound and the new-event display both default to on when never saved.
        return sPreferences.getBoolean(PreferenceNames.ERROR_SOUND, true);
    }

    public boolean isDisplayNewEventsEnabled() {
        return sPreferences.getBoolean(PreferenceNames.DISPLAY_NEW_EVENTS, true);
    }

    public Date getPublicNewsReadDate() {
        // An unset date reads as 0 and gives the epoch, so any real time compares as later.
        long time = sPreferences.getLong(PreferenceNames.PUBLIC_NEWS_READ_DATE, 0L);
        return new Date(time);
    }

    public void setPublicNewsReadDate(Date date) {
        // date must not be null, since its getTime value is what gets stored.
        sPreferences.edit().putLong(PreferenceNames.PUBLIC_NEWS_READ_DATE, date.getTime()).apply();
    }

    public Date getPrivateNewsReadDate() {
        long time = sPreferences.getLong(PreferenceNames.PRIVATE_NEWS_READ_DATE, 0L);
        return new Date(time);
    }

    public void setPrivateNewsReadDate(Date date) {
        sPreferences.edit().putLong(PreferenceNames.PRIVATE_NEWS_READ_DATE, date.getTime()).apply();
    }

    public Date getPublicAnnouncementReadDate() {
        long time = sPreferences.getLong(PreferenceNames.PUBLIC_ANNOUNCEMENT_READ_DATE, 0L);
        return new Date(time);
    }

    public void setPublicAnnouncementReadDate(Date date) {
        sPreferences.edit().putLong(
                PreferenceNames.PUBLIC_ANNOUNCEMENT_READ_DATE, date.getTime()).apply();
    }

    public Date getPrivateAnnouncementReadDate() {
        long time = sPreferences.getLong(PreferenceNames.PRIVATE_ANNOUNCEMENT_READ_DATE, 0L);
        return new Date(time);
    }

    public void setPrivateAnnouncementReadDate(Date date) {
        sPreferences.edit().putLong(
                PreferenceNames.PRIVATE_ANNOUNCEMENT_READ_DATE, date.getTime()).apply();
    }

    public Date getGroupCommentReadDate(String groupId) {
        // For example, groupId "g1" gives the key "group_comment_read_date_g1", so each group has
        // its own entry.
        String key = PreferenceNames.GROUP_COMMENT_READ_DATE_PREFIX + groupId;
        long time = sPreferences.getLong(key, 0L);
        return new Date(time);
    }

    public void setGroupCommentReadDate(String groupId, Date date) {
        String key = PreferenceNames.GROUP_COMMENT_READ_DATE_PREFIX + groupId;
        sPreferences.edit().putLong(key, date.getTime()).apply();
    }

    public String getStatsCountry() {
        // No country is saved by default, so each call re-reads the device country until
        // setStatsCountry stores one.
        String country = sPreferences.getString(PreferenceNames.STATS_COUNTRY, null);
        if (country != null) {
            return country;
        }
        // Use the device's country code by default.
        return DeviceUtils.getCountryCode(RenriRexApplication.getInstance());
    }

    public void setStatsCountry(String country) {
        sPreferences.edit().putString(PreferenceNames.STATS_COUNTRY, country).apply();
    }

    public String getEventCalendarCountry() {
        String country = sPreferences.getString(PreferenceNames.EVENT_CALENDAR_COUNTRY, null);
        if (country != null) {
            return country;
        }
        // Use the device's country code by default.
        return DeviceUtils.getCountryCode(RenriRexApplication.getInstance());
    }

    public void setEventCalendarCountry(String country) {
        sPreferences.edit().putString(PreferenceNames.EVENT_CALENDAR_COUNTRY, country).apply();
    }

    /**
     * The min, max and total scores read back as 0 when unset.
     */
    public int getAutoScoreInputMinScore() {
        return sPreferences.getInt(PreferenceNames.AUTO_SCORE_INPUT_MIN_SCORE, 0);
    }

    public void setAutoScoreInputMinScore(int score) {
        sPreferences.edit().putInt(PreferenceNames.AUTO_SCORE_INPUT_MIN_SCORE, score).apply();
    }

    public int getAutoScoreInputMaxScore() {
        return sPreferences.getInt(PreferenceNames.AUTO_SCORE_INPUT_MAX_SCORE, 0);
    }

    public void setAutoScoreInputMaxScore(int score) {
        sPreferences.edit().putInt(PreferenceNames.AUTO_SCORE_INPUT_MAX_SCORE, score).apply();
    }

    public int getAutoScoreInputTotalScore() {
        return sPreferences.getInt(PreferenceNames.AUTO_SCORE_INPUT_TOTAL_SCORE, 0);
    }

    public void setAutoScoreInputTotalScore(int score) {
        sPreferences.edit().putInt(PreferenceNames.AUTO_SCORE_INPUT_TOTAL_SCORE, score).apply();
    }

    public boolean getAutoScoreInputAllowDuplicates() {
        return sPreferences.getBoolean(
                PreferenceNames.AUTO_SCORE_INPUT_ALLOW_DUPLICATES, false);
    }

    public void setAutoScoreInputAllowDuplicates(boolean allowDuplicates) {
        sPreferences.edit().putBoolean(
                PreferenceNames.AUTO_SCORE_INPUT_ALLOW_DUPLICATES, allowDuplicates).apply();
    }

    public boolean getAutoScoreInputUnusedSpots() {
        return sPreferences.getBoolean(PreferenceNames.AUTO_SCORE_INPUT_UNUSED_SPOTS, false);
    }

    public void setAutoScoreInputUnusedSpots(boolean unusedSpots) {
        sPreferences.edit().putBoolean(
                PreferenceNames.AUTO_SCORE_INPUT_UNUSED_SPOTS, unusedSpots).apply();
    }

    public float getAutoScoreInputWeightDistance() {
        return sPreferences.getFloat(PreferenceNames.AUTO_SCORE_INPUT_WEIGHT_DISTANCE, 0.5f);
    }

    public void setAutoScoreInputWeightDistance(float weight) {
        sPreferences.edit().putFloat(
                PreferenceNames.AUTO_SCORE_INPUT_WEIGHT_DISTANCE, weight).apply();
    }

    public float getAutoScoreInputWeightCluster() {
        return sPreferences.getFloat(PreferenceNames.AUTO_SCORE_INPUT_WEIGHT_CLUSTER, 0.5f);
    }

    public void setAutoScoreInputWeightCluster(float weight) {
        sPreferences.edit().putFloat(
                PreferenceNames.AUTO_SCORE_INPUT_WEIGHT_CLUSTER, weight).apply();
    }

    public float getAutoScoreInputWeightRandom() {
        return sPreferences.getFloat(PreferenceNames.AUTO_SCORE_INPUT_WEIGHT_RANDOM, 0.5f);
    }

    public void setAutoScoreInputWeightRandom(float weight) {
        sPreferences.edit().putFloat(
                PreferenceNames.AUTO_SCORE_INPUT_WEIGHT_RANDOM, weight).apply();
    }

    public Date getPublicPostReadDate(String postId) {
        String key = PreferenceNames.PUBLIC_POST_READ_DATE_PREFIX + postId;
        long time = sPreferences.getLong(key, 0L);
        return new Date(time);
    }

    public void setPublicPostReadDate(String postId, Date date) {
        String key = PreferenceNames.PUBLIC_POST_READ_DATE_PREFIX + postId;
        sPreferences.edit().putLong(key, date.getTime()).apply();
    }

    public Date getPrivatePostReadDate(String postId) {
        String key = PreferenceNames.PRIVATE_POST_READ_DATE_PREFIX + postId;
        long time = sPreferences.getLong(key, 0L);
        return new Date(time);
    }

    public void setPrivatePostReadDate(String postId, Date date) {
        String key = PreferenceNames.PRIVATE_POST_READ_DATE_PREFIX + postId;
        sPreferences.edit().putLong(key, date.getTime()).apply();
    }

    public Date getPrivatePostReadDate(String groupId, String postId) {
        // The group and post IDs are joined by an underscore, so group "g1" and post "p2" give
        // "private_post_read_date_g1_p2".
        String key = PreferenceNames.PRIVATE_POST_READ_DATE_PREFIX + groupId + "_" + postId;
        long time = sPreferences.getLong(key, 0L);
        return new Date(time);
    }

    public void setPrivatePostReadDate(String groupId, String postId, Date date) {
        String key = PreferenceNames.PRIVATE_POST_READ_DATE_PREFIX + groupId + "_" + postId;
        sPreferences.edit().putLong(key, date.getTime()).apply();
    }

    public int getShakeSensitivity() {
        // Stored as a string because list preferences save their values as strings. For example,
        // "13" gives 13, and a non-numeric string falls back to 11, the same as the default.
        String sensitivity = sPreferences.getString(PreferenceNames.SHAKE_SENSITIVITY, "11");
        try {
            return Integer.parseInt(sensitivity);
        } catch (NumberFormatException ignored) {
        }
        return 11;
    }

    public Activity loadActivity() {
        // The date format and special-float setting must stay the same as in saveActivity, or
        // saved JSON may not load back. The special-float setting lets NaN and infinite values be
        // written instead of making Gson throw.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .serializeSpecialFloatingPointValues()
                .create();

        String json = sPreferences.getString(KEY_ACTIVITY, null);
        // Returns null when no activity has been saved.
        if (json == null) {
            return null;
        }

        try {
            // Any parse failure removes the stored string, so later loads return null without
            // trying to parse it again.
            return gson.fromJson(json, Activity.class);
        } catch (Exception e) {
            // Saved activity data may be broken for some reasons. Clean it up.
            clearActivity();
            return null;
        }
    }

    public void saveActivity(Activity activity) {
        // fixValues runs on the passed object before serialization, and this call sits outside the
        // try, so activity must not be null.
        activity.fixValues();

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .serializeSpecialFloatingPointValues()
                .create();
        try {
            String json = gson.toJson(activity);
            // If serialization throws, the exception is dropped and the JSON saved earlier stays
            // in place.
            sPreferences.edit().putString(KEY_ACTIVITY, json).apply();
        } catch(Exception e) {
        }
    }

    public void clearActivity() {
        // Removes only the activity entry; other values in the file are kept.
        sPreferences.edit().remove(KEY_ACTIVITY).apply();
    }
}
