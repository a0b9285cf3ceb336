/*
 * Reads app settings from Firebase Remote Config through one shared static instance. initialize
 * must run before any getter, because every getter dereferences that instance. It sets a one-hour
 * minimum fetch interval, loads defaults from an XML resource, then fetches and activates remote
 * values. On success it sends the local broadcast "broadcast_remote_config" so listeners can
 * re-read. Getters read whatever values are active, which is the XML defaults until a fetch
 * activates. Integer getters narrow longs to int, and the JSON and list helpers return null when
 * the stored text is empty or does not parse.
 */
package jp.co.renrirex.playground.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.renrirex.playground.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigUtils {

    private static final String CONFIG_ANDROID_VERSION_KEY = "android_version";
    private static final String CONFIG_MIN_ANDROID_VERSION_KEY = "min_android_version";
    private static final String CONFIG_CATEGORY_ACTIVITY_LIST_LIMIT_KEY = "category_activity_list_limit";
    private static final String CONFIG_USER_ACTIVITY_LIST_LIMIT_KEY = "user_activity_list_limit";
    private static final String CONFIG_EVENT_LIST_TOP_HIDDEN_TAG_KEY = "event_list_top_hidden_tag";
    private static final String CONFIG_EVENT_LIST_TOP_TITLE_KEY = "event_list_top_title";
    private static final String CONFIG_EVENT_LIST_TOP_TAGS_KEY = "event_list_top_tags";
    private static final String CONFIG_EVENT_LIST_PREFECTURES_KEY = "event_list_prefectures";
    private static final String CONFIG_EVENT_STATS_LIST_LIMIT = "event_stats_list_limit";
    private static final String CONFIG_USER_STATS_LIST_LIMIT = "user_stats_list_limit";
    private static final String CONFIG_MAP_TILE = "map_tile";
    private static final String CONFIG_PAID_COURSE_PACKAGE_IDS = "paid_course_package_ids";
    private static final String CONFIG_EVENT_CONSTRAINT_NOTE = "event_constraint_note_android";

    /**
     * Set only by initialize; until then it is null and any getter throws a NullPointerException.
     */
    private static FirebaseRemoteConfig sConfig;

    /**
     * Applies settings and defaults before fetching, but neither async task is awaited, so the
     * fetch can start while they are still being applied.
     */
    public static void initialize(Context context) {
        sConfig = FirebaseRemoteConfig.getInstance();
        // 設定
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        sConfig.setConfigSettingsAsync(configSettings);
        // デフォルト値を設定
        sConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // 値を読み込み
        fetchConfig(context);
    }

    /**
     * fetchAndActivate makes fetched values live at once. A failed task is dropped silently,
     * leaving the defaults or previously activated values in place. The context is held by the
     * listener until the task completes.
     */
    private static void fetchConfig(final Context context) {
        sConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        // isSuccessful does not depend on the Boolean result, so the broadcast is
                        // also sent when the fetch brought no new values to activate.
                        if (task.isSuccessful()) {
                            // Complete
                            LocalBroadcastManager.getInstance(context)
                                    .sendBroadcast(new Intent("broadcast_remote_config"));
                        }
                    }
                });
    }

    public static int getMinSupportedVersion() {
        return getIntValue(CONFIG_MIN_ANDROID_VERSION_KEY);
    }

    public static int getRecommendedVersion() {
        return getIntValue(CONFIG_ANDROID_VERSION_KEY);
    }

    /**
     * Returns the raw long, unlike the int getters that narrow through getIntValue.
     */
    public static long getCategoryActivityListLimit() {
        return sConfig.getLong(CONFIG_CATEGORY_ACTIVITY_LIST_LIMIT_KEY);
    }

    public static String getConfigEventConstraintNote() {
        return sConfig.getString(CONFIG_EVENT_CONSTRAINT_NOTE);
    }

    public static String getEventListTopTitle() {
        return sConfig.getString(CONFIG_EVENT_LIST_TOP_TITLE_KEY);
    }

    public static String getEventListTopHiddenTag() {
        return sConfig.getString(CONFIG_EVENT_LIST_TOP_HIDDEN_TAG_KEY);
    }

    /**
     * Splits on commas and strips surrounding whitespace around each comma, so "a , b,c" gives [a,
     * b, c]. Whitespace at the very start or end of the whole string is kept. Returns null when
     * the value is empty. The list comes from Arrays.asList, so it is fixed-size and add or remove
     * throws.
     */
    public static List<String> getEventListTopTags() {
        String tags = sConfig.getString(CONFIG_EVENT_LIST_TOP_TAGS_KEY);
        if (TextUtils.isEmpty(tags)) {
            return null;
        }
        return Arrays.asList(tags.split("\\s*,\\s*"));
    }

    public static JSONObject getMapTileInfo() {
        return getJsonObject(CONFIG_MAP_TILE);
    }

    /**
     * Expects a JSON array text such as ["x","y"], which gives [x, y]. An empty or malformed value
     * throws JSONException before ids is assigned, so the method prints the trace and returns
     * null; a valid "[]" gives an empty list.
     */
    public static List<String> getPaidCoursePackageIds() {
        String packages = sConfig.getString(CONFIG_PAID_COURSE_PACKAGE_IDS);
        JSONArray jsonArray;
        List<String> ids = null;
        try {
            jsonArray = new JSONArray(packages);
            ids = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                ids.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ids;
    }

    /**
     * These getters read keys given as literals. Remote Config returns an empty string for a key
     * with neither a fetched nor a default value.
     */
    public static String getTermsUrl() {
        return sConfig.getString("terms_url");
    }

    public static String getPrivacyUrl() {
        return sConfig.getString("privacy_url");
    }

    public static String getSupportUrl() {
        return sConfig.getString("support_url");
    }

    public static String getPricingUrl() {
        return sConfig.getString("pricing_url");
    }

    public static int getTermsVersion() {
        return getIntValue("terms_version");
    }

    public static String getOverLimitPricePackageId() {
        return sConfig.getString("over_limit_price_package_id");
    }

    public static String getCoursePriceSettingNote() {
        return sConfig.getString("course_price_setting_note");
    }

    public static String getPaymentRequestFormUrl() {
        return sConfig.getString("payment_request_form_url");
    }

    public static JSONObject getPaymentRequestParameters() {
        return getJsonObject("payment_request_parameters");
    }

    public static String getTranslationFeedbackFormUrl() {
        return sConfig.getString("translation_feedback_form_url");
    }

    public static JSONObject getTranslationFeedbackParameters() {
        return getJsonObject("translation_feedback_parameters");
    }

    public static int getUserStatsListLimit() {
        return getIntValue(CONFIG_USER_STATS_LIST_LIMIT);
    }

    public static int getEventStatsListLimit() {
        return getIntValue(CONFIG_EVENT_STATS_LIST_LIMIT);
    }

    public static String getAppTopHelpContent() {
        return sConfig.getString("app_top_help_content");
    }

    public static String getEventManageHelpContent() {
        return sConfig.getString("event_manage_help_content");
    }

    public static String getEventCreateHelpContent() {
        return sConfig.getString("event_create_help_content");
    }

    public static String getEventEditHelpContent() {
        return sConfig.getString("event_edit_help_content");
    }

    public static String getEventOrganizeHelpContent() {
        return sConfig.getString("event_organize_help_content");
    }

    public static String getCategoryCreateHelpContent() {
        return sConfig.getString("category_create_help_content");
    }

    public static String getCategoryEditHelpContent() {
        return sConfig.getString("category_edit_help_content");
    }

    public static String getCourseEditHelpContent() {
        return sConfig.getString("course_edit_help_content");
    }

    public static String getAllSpotsEditHelpContent() {
        return sConfig.getString("all_spots_edit_help_content");
    }

    public static String getQuizEditHelpContent() {
        return sConfig.getString("quiz_edit_help_content");
    }

    public static String getGroupTopHelpContent() {
        return sConfig.getString("group_top_help_content");
    }

    public static String getGroupEventManageHelpContent() {
        return sConfig.getString("group_event_manage_help_content");
    }

    /**
     * A key with no fetched or default value reads as 0.0.
     */
    public static double getPhotoScorePassLimit() {
        return sConfig.getDouble("photo_score_pass_limit");
    }

    public static double getPhotoScoreFailLimit() {
        return sConfig.getDouble("photo_score_fail_limit");
    }

    /**
     * Remote Config stores whole numbers as long, and the cast keeps only the low 32 bits. A
     * missing key gives 0, and 2147483648 would come back as -2147483648.
     */
    private static int getIntValue(String key) {
        return (int) sConfig.getLong(key);
    }

    /**
     * Catches every Exception, so an empty string from a missing key, malformed JSON, or an array
     * instead of an object all yield null. Callers must null-check.
     */
    private static JSONObject getJsonObject(String key) {
        String str = sConfig.getString(key);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(str);
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }
}
