/*
 * Holds app-wide constants: app identifiers, sort and permission codes, membership limits,
 * subscription entitlement and offering names, location tracking settings, paper sizes, prefecture
 * names, broadcast action names and command keys. Nothing is computed at run time; each value is a
 * compile-time constant or an array literal.
 */
package jp.co.renrirex.playground;

public class Consts {
    public static final String APP_RENRIREX = "renrirex";
    public static final String APP_ITADAKI = "itadaki";

    /**
     * Inch values, so they must be scaled by the target resolution, e.g. 0.25 in at 72 points per
     * inch is 18 points.
     */
    public static final float FOOTER_HEIGHT_INCH = 0.15f;
    public static final float PAPER_MARGIN_INCH = 0.25f;
    /**
     * Sort codes run 0 to 6, each distinct, with 0 meaning no sort.
     */
    public static final int SORT_NONE = 0;
    public static final int SORT_PUBLISHED_DATE = 1;
    public static final int SORT_CREATED_DATE = 2;
    public static final int SORT_NAME = 3;
    public static final int SORT_DISTANCE = 4;
    public static final int SORT_NUM_LIKES = 5;
    public static final int SORT_NUM_PLAYS = 6;
    public static final int ACTIVITY_DETAIL_FREE_ACCESS_DAYS = 30;
    public static final String PERMISSION_NONE = "none";
    public static final String PERMISSION_MANAGE = "manage";
    public static final String PERMISSION_PLAY = "play";
    public static final String PERMISSION_VIEW = "view";
    public static final String STATUS_PENDING = "pending";
    public static final String STATUS_ACCEPTED = "accepted";
    public static final String STATUS_REJECTED = "rejected";
    public static final String STATUS_UNCHECKED = "unchecked";
    public static final int MAX_NUM_OPERATORS = 20;
    public static final int MAX_NUM_MANAGERS = 3;
    public static final int MAX_NUM_FREE_PLAYERS = 10;
    public static final String REVENUECAT_ENTITLEMENT_PRO = "pro";
    public static final String REVENUECAT_ENTITLEMENT_LITE = "lite";
    public static final String REVENUECAT_OFFERING_SUBSCRIPTION_PRO = "subscription";
    public static final String REVENUECAT_OFFERING_SUBSCRIPTION_LITE = "subscription_lite";

    /**
     * Five distance zones ordered nearest to farthest. Each has its own INTERVAL_ and FASTEST_
     * constant below, while only the first four have a THRESHOLD_ constant.
     */
    public enum DistanceZone {
        VERY_NEAR,
        NEAR,
        MID,
        FAR,
        VERY_FAR
    }
    /**
     * Thresholds ascend, 200 < 500 < 1000 < 2000, in the same order as the zones from VERY_NEAR to
     * FAR.
     */
    public static final double THRESHOLD_VERY_NEAR = 200;
    public static final double THRESHOLD_NEAR = 500;
    public static final double THRESHOLD_MID = 1000;
    public static final double THRESHOLD_FAR = 2000;
    /**
     * Intervals are milliseconds computed in int arithmetic and widened to long; the largest, 300
     * * 1000 = 300000, is far below int overflow.
     */
    public static final long INTERVAL_VERY_NEAR = 1 * 1000;//1s
    public static final long INTERVAL_NEAR = 30 * 1000;//30s
    public static final long INTERVAL_MID = 60 * 1000;//1min
    public static final long INTERVAL_FAR = 180 * 1000;//3min
    public static final long INTERVAL_VERY_FAR = 300 * 1000;//5min
    /**
     * Each FASTEST_ value is no greater than the matching INTERVAL_ value; for example, NEAR pairs
     * 30000 with 5000 and VERY_FAR pairs 300000 with 180000.
     */
    public static final long FASTEST_VERY_NEAR = 1 * 1000;
    public static final long FASTEST_NEAR = 5 * 1000;
    public static final long FASTEST_MID = 30 * 1000;
    public static final long FASTEST_FAR = 60 * 1000;
    public static final long FASTEST_VERY_FAR = 180 * 1000;
    public static final String LOCATION_TRACKING_MODE_STANDARD = "standard";
    public static final String LOCATION_TRACKING_MODE_CONTINUOUS_SAVER = "continuousSaver";
    public static final String LOCATION_TRACKING_MODE_SMART1 = "smart1";
    public static final String LOCATION_TRACKING_MODE_SMART2 = "smart2";
    public static final double HYSTERESIS_MARGIN = 10;//10 meters

    /**
     * Each paper size is listed as landscape then portrait, so ordinals 0 and 1 are A3, 2 and 3
     * are A4, and so on.
     */
    public enum PaperSizeType {
        A3Landscape,
        A3Portrait,
        A4Landscape,
        A4Portrait,
        B4JisLandscape,
        B4JisPortrait,
        B5JisLandscape,
        B5JisPortrait
    }

    public enum EventAdminType {
        NONE,
        OWNER,
        MANAGER,
        OPERATOR
    }

    /**
     * Forty-seven prefecture names in the standard prefecture-code order, from Hokkaido at index 0
     * to Okinawa at 46; the trailing comma adds no element.
     */
    public static final String PREF_NAMES[] = {
            "北海道",
            "青森",
            "岩手",
            "宮城",
            "秋田",
            "山形",
            "福島",
            "茨城",
            "栃木",
            "群馬",
            "埼玉",
            "千葉",
            "東京",
            "神奈川",
            "新潟",
            "富山",
            "石川",
            "福井",
            "山梨",
            "長野",
            "岐阜",
            "静岡",
            "愛知",
            "三重",
            "滋賀",
            "京都",
            "大阪",
            "兵庫",
            "奈良",
            "和歌山",
            "鳥取",
            "島根",
            "岡山",
            "広島",
            "山口",
            "徳島",
            "香川",
            "愛媛",
            "高知",
            "福岡",
            "佐賀",
            "長崎",
            "熊本",
            "大分",
            "宮崎",
            "鹿児島",
            "沖縄",
    };
    public static final String GROUP_ALL = "all";
    public static final String USER_TYPE_ADMIN = "admin";
    public static final String USER_TYPE_ITADAKI_ADMIN = "itadakiAdmin";
    public static final String MAP_ID_SMARTPHONE_MAP = "none";
    public static final int PLAYER_SORT_DEFAULT = 0;
    public static final int PLAYER_SORT_ENTRY_NUMBER = 1;
    public static final int PUNCH_SOUND_LONG = 0;
    public static final int PUNCH_SOUND_SHORT = 1;
    public static final int PUNCH_SOUND_SHORT_AND_VOICE = 2;

    /**
     * Action strings for broadcasts; a receiver matches only the exact same string.
     */
    public static final String BROADCAST_IMAGE_PICKER = "broadcast_image_picker";
    public static final String BROADCAST_ANSWER_QUIZ = "broadcast_answer_quiz";
    public static final String BROADCAST_AUTH_STATE_CHANGED = "broadcast_auth_state_changed";
    public static final String BROADCAST_CREATE_COURSE = "broadcast_create_course";
    public static final String BROADCAST_MEMBERSHIP_LISTENER = "broadcast_membership_listener";
    public static final String BROADCAST_ENTRY_LISTENER = "broadcast_entry_listener";
    public static final String BROADCAST_EVENT_PRIVATE_POST = "broadcast_event_private_post";
    public static final String BROADCAST_UPDATE_EVENT = "broadcast_update_event";
    public static final String BROADCAST_REMOTE_CONFIG = "broadcast_remote_config";
    public static final String BROADCAST_ACTIVITY_LISTENER = "broadcast_activity_listener";
    public static final String BROADCAST_READ_NEWS = "broadcast_read_news";
    public static final String BROADCAST_READ_ANNOUNCEMENT = "broadcast_read_announcement";
    public static final String BROADCAST_GROUP_COMMENT_LISTENER = "broadcast_group_comment_listener";

    /**
     * Field names for a command entry, followed by the two command type values forceVisit and
     * forceEnd.
     */
    public static final String COMMAND_TYPE_KEY = "type";
    public static final String COMMAND_USER_ID_KEY = "userId";
    public static final String COMMAND_TIMESTAMP_KEY = "timestamp";
    public static final String COMMAND_SPOT_ID_KEY = "spotId";
    public static final String COMMAND_TYPE_FORCE_VISIT = "forceVisit";
    public static final String COMMAND_TYPE_FORCE_END = "forceEnd";
}
