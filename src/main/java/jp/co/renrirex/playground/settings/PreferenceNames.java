/*
 * Holds the key strings under which settings and app state are saved in the app's shared
 * preferences file. RenriRexPreferences reads and writes each value by these keys, and the
 * settings fragments find their preference rows by the same strings. A key changed here must
 * therefore also match the preference XML.
 */
package jp.co.renrirex.playground.settings;

public class PreferenceNames {
    // Stores the generated device ID.
    public static final String DEVICE_ID = "device_id";

    public static final String IS_DEBUG_MODE = "is_debug_mode";
    public static final String SUBSCRIPTION_FOR_ADMIN_ENABLED = "subscription_for_admin_enabled";
    public static final String PUNCH_DISTANCE_NO_LIMIT = "punch_distance_no_limit";
    /**
     * Stored as a string. RenriRexPreferences treats only "external" as using an outside camera;
     * the default "in_app" and any other value mean the in-app camera.
     */
    public static final String CAMERA_UI_TYPE = "camera_ui_type";
    public static final String PUNCH_WITH_SHAKE_GESTURE = "punch_with_shake_gesture";
    public static final String LITE_SHAKE_TO_LAUNCH_CAMERA = "lite_shake_to_launch_camera";
    public static final String LITE_SHAKE_TO_CAPTURE_WITH_TIMER = "lite_shake_to_capture_with_timer";
    /**
     * Holds the string "left" or "right"; any other value maps to Gravity.NO_GRAVITY when read.
     */
    public static final String ROTATION_BAR_POSITION = "rotation_bar_position";
    /**
     * Holds the string "short" or "short_and_voice", which RenriRexPreferences maps to 1 or 2 and
     * any other value to 0.
     */
    public static final String PUNCH_SOUND = "punch_sound";
    public static final String ERROR_SOUND = "error_sound";
    public static final String DISPLAY_NEW_EVENTS = "display_new_events";
    public static final String EVENT_SORT_TYPE = "event_sort_type";
    public static final String ADMIN_EVENT_SORT_TYPE = "admin_event_sort_type";
    public static final String PLAYER_SORT_TYPE = "player_sort_type";

    /**
     * The read-date keys hold times as epoch milliseconds; an unset key reads back as the epoch.
     */
    public static final String PUBLIC_NEWS_READ_DATE = "public_news_read_date";
    public static final String PRIVATE_NEWS_READ_DATE = "private_news_read_date";
    public static final String PUBLIC_ANNOUNCEMENT_READ_DATE = "public_announcement_read_date";
    public static final String PRIVATE_ANNOUNCEMENT_READ_DATE =
            "private_announcement_read_date";
    /**
     * Prefix keys are completed with an ID, so group "g1" gives "group_comment_read_date_g1".
     */
    public static final String GROUP_COMMENT_READ_DATE_PREFIX = "group_comment_read_date_";
    public static final String STATS_COUNTRY = "stats_country";
    public static final String EVENT_CALENDAR_COUNTRY = "event_calendar_country";
    public static final String PUBLIC_POST_READ_DATE_PREFIX = "public_post_read_date_";
    public static final String PRIVATE_POST_READ_DATE_PREFIX = "private_post_read_date_";

    // Preferences for auto score input
    public static final String AUTO_SCORE_INPUT_MIN_SCORE = "auto_score_input_min_score";
    public static final String AUTO_SCORE_INPUT_MAX_SCORE = "auto_score_input_max_score";
    public static final String AUTO_SCORE_INPUT_TOTAL_SCORE = "auto_score_input_total_score";
    public static final String AUTO_SCORE_INPUT_ALLOW_DUPLICATES =
            "auto_score_input_allow_duplicates";
    public static final String AUTO_SCORE_INPUT_UNUSED_SPOTS = "auto_score_input_unused_spots";
    /**
     * The three weight keys hold floats that read back as 0.5 when unset.
     */
    public static final String AUTO_SCORE_INPUT_WEIGHT_DISTANCE =
            "auto_score_input_weight_distance";
    public static final String AUTO_SCORE_INPUT_WEIGHT_CLUSTER = "auto_score_input_weight_cluster";
    public static final String AUTO_SCORE_INPUT_WEIGHT_RANDOM = "auto_score_input_weight_random";

    // Preference for shake gesture settings
    public static final String SHAKE_SENSITIVITY = "shake_sensitivity";
}
