/*
 * Gathers the fixed values the rest of the SDK reads: key strings for network parameters and saved
 * preferences, request codes, event and tag names, language codes and server URLs. All members are
 * static. The base URL and every URL built from it are computed once, in declaration order, when
 * the class is first initialised, so anything they depend on must be in place before the first
 * access.
 */
package com.caldaza.utils;

public class Constants {

    public static final long DEFAULT_SPEED = 6;

    /**
     * Read only while BASE_URL_DOMAIN is initialised below; assigning a new domain later at
     * runtime leaves the base URL and all URL_ values unchanged.
     */
    public static String DOMAIN_NAME = "api.platform.example";

    public static String INTENT_CLOSE_PAYMENT = "com.caldaza.payment.close";

    public static String INTENT_EXTRA_CLOSE_PAYMENT = "com.caldaza.intent.extra.close";

    public static final String SDK_VERSION = "3.2.1.as";

    public static final String CALDAZA_APPKEY = "caldaza-appkey";

    /**
     * Reads the system property caldaza.server once at class initialisation; if it is absent, the
     * https scheme prefixed to DOMAIN_NAME is used instead, and in both cases /plf is appended.
     * The property therefore has to be set before Constants is first accessed, and a value ending
     * in a slash would produce a double slash before plf.
     */
    public static String BASE_URL_DOMAIN = System.getProperty("caldaza.server", "https://" + DOMAIN_NAME) +"/plf";
    public static final String START_SESSION = "start_session";
    public static final String END_SESSION = "end_session";

    // REQUEST PARAMS CODE

    // pickers
    public static final int REQUEST_CODE_PICKER = 20002;

    /**
     * Request codes in this class are 0, 1, 2, 3, 10001, 20002, 64206, 64207, 64210 and 64213, all
     * distinct; a new code has to avoid these values so a result handler switching on the code can
     * still tell each source apart.
     */
    public static final int REQUEST_CODE_GOOGLE_IN_APP_BILLING = 10001;

    public static final int REQUEST_CODE_FACEBOOK_INVITE = 64213;

    public static final int REQUEST_CODE_FACEBOOK_INVITE_GAME = 64210; // 64210

    public static final int REQUEST_CODE_FACEBOOK_SHARE = 64207;

    public static final int REQUEST_CODE_FACEBOOK_LOGIN = 64206;

    // Paypal
    public static final int REQUEST_CODE_PAYPAL_PAYMENT = 1;
    public static final int REQUEST_CODE_PAYPAL_FUTURE_PAYMENT = 2;
    public static final int REQUEST_CODE_PAYPAL_PROFILE_SHARING = 3;

    // NETWORK MUST HAVE PARAMS
    public static final String CALDAZA_DEVICE = "caldaza-device";
    /**
     * From here through CALDAZA_NETWORK the values are literal key names; most are hyphenated, but
     * CALDAZA_LANG uses an underscore, so copy each value exactly rather than following the
     * pattern.
     */
    public static final String CALDAZA_APP_VERSION = "caldaza-app-version";
    public static final String CALDAZA_APP_VERSION_CODE = "caldaza-app-version-code";
    public static final String CALDAZA_SDK_VERSION = "caldaza-sdk-version";
    public static final String CALDAZA_OS = "caldaza-os";
    public static final String CALDAZA_REFERRER = "caldaza-distributor";
    public static final String CALDAZA_APPSFLYER_ID = "caldaza-appsflyer-id";
    public static final String CALDAZA_APPSFLYER_UNIQUE_ID = "caldaza-appsflyer-id";

    public static final String CALDAZA_ADVERTISING_ID = "caldaza-advertising-id";
    public static final String CALDAZA_TOKEN = "caldaza-token";
    public static final String CALDAZA_ROLEID = "caldaza-role-id";
    public static final String CALDAZA_AREAID = "caldaza-area-id";
    public static final String CALDAZA_ROLENAME = "caldaza-role-name";
    public static final String CALDAZA_AREANAME = "caldaza-area-name";
    public static final String CALDAZA_LANG = "caldaza_lang";
    public static final String CALDAZA_ORIENTATION = "caldaza-orientation";
    public static final String CALDAZA_RESOLUTION = "caldaza-resolution";
    public static final String CALDAZA_NETWORK = "caldaza-network";

    // KEY SAVE SHARED
    public static final String SHARED_PREF_MAIN_ACTIVITY = "shared_pref_main_activity";

    /**
     * Changing any of these stored-key strings means values already saved under the old string are
     * no longer found by code that reads the new one.
     */
    public static final String SHARED_PREF_COOKIES_DIALOG_WEBVIEW = "shared_pref_cookies_dialog_webview";
    public static final String SHARED_PREF_COOKIES = "shared_pref_cookies";

    public static final String SHARED_PREF_REFERRER = "shared_pref_referrer";
    public static final String SHARED_PREF_HIDE_FLOAT_BUTTON = "shared_pref_hide_float_button";
    public static final String SHARED_PREF_SHOW_CONFIRM_DIALOG_HIDE_FLOAT = "shared_pref_show_confirm_dialog_hide_float";
    public static final String SHARED_PREF_FLOAT_BUTTON_DISMISS_TIME = "shared_pref_float_button_dismiss_time";

    // - menu
    public static final String SHARED_PREF_SHOW_ADS = "shared_pref_show_ads";
    public static final String SHARED_PREF_SHOW_DASHBOARD = "shared_pref_show_dashboard";
    // - notification
    public static final String SHARED_PREF_DB_ENABLED = "shared_pref_db_enabled";
    public static final String SHARED_PREF_NOTIFICATONS = "shared_pref_notificatons";
    // - webview
    public static final String SHARED_PREF_GIF = "shared_pref_gif";
    // EVENT LOG
    public static final String STR_EVENT_GIFTCODE = "event_giftcode";
    public static final String STR_EVENT_BUGS = "event_report_bugs";
    public static final String STR_EVENT_NEWS = "event_news_event";
    public static final String STR_EVENT_TRACK_DETAIL_WEB = "event_track_detail_web";

    public static final String TITLE_WEBVIEW = "TITLE_WEBVIEW";

    // intent filter
    public static final String INTENT_FILTER = "com.caldaza.broadcast";

    // TAG fragment
    public static final String TAG_FRAGMENT2 = "tag_fragment";
    public static final String TAG_FRAGMENT = "tag_fragment";

    // save float area
    public static final String SAVE_FLOAT_AREA_X = "shared_float_area_x";
    public static final String SAVE_FLOAT_AREA_Y = "shared_float_area_y";

    /**
     * Two forms are mixed: the first four are three-letter codes, while LANG_ES and LANG_CN are
     * lowercase language_region strings, so comparisons must use the exact literal.
     */
    public static final String LANG_VI = "vie";
    public static final String LANG_EN = "eng";
    public static final String LANG_TH = "tha";
    public static final String LANG_ID = "ind";
    public static final String LANG_ES = "es_es";
    public static final String LANG_CN = "zh_cn";

    // request code login google play services
    public static final int REQUEST_CODE_LOGIN_PLAY_SERVICES = 0;

    // notification timer
    public static final long PERIOD_TO_SEND_REQUEST_GET_NOTI = 15 * 60 * 1000; //15 minute

    public static final String SHARED_PREF_TIMER = "timer";
    public static final String SHARED_PREF_ENABLE_TIMER = "enable_timer";

    // appsflyer event register
    public static final String REGISTER_FACE_BOOK = "register_facebook";
    public static final String REGISTER_GOOGLE_SIGNIN = "register_google_signin";

    public static final String COUNT_LAUNCHER = "count_launcher";
    public static final String REGISTER_PLAY_NOW = "register_play_now";
    public static final String AF_ORDER_ID = "af_order_id";


    // USERS
    public static final String URL_USER = BASE_URL_DOMAIN + "/users";
    /**
     * Like URL_USER, each endpoint below is concatenated once from BASE_URL_DOMAIN at class
     * initialisation, so URL_PAYMENT is the base followed by /payments/pay; later reassignment of
     * BASE_URL_DOMAIN does not reach these final values.
     */
    public static final String URL_LOGIN_GOOGLE_ACCOUNT = BASE_URL_DOMAIN + "/users/login_google";
    public static final String URL_RECEIVE_MAC_ADDRESS = BASE_URL_DOMAIN + "/users/reveiceMacAddress";
    public static final String URL_RECEIVE_ACCESS_TOKEN = BASE_URL_DOMAIN + "/users/reveiceAccessTokenV2";
    public static final String URL_UPDATE_FROM_FACEBOOK = BASE_URL_DOMAIN + "/users/updateFromFacebookV2";


    // PAYMENT
    public static final String URL_PAYMENT = BASE_URL_DOMAIN + "/payments/pay";


    // SOCIAL
    public static final String URL_SOCIAL = BASE_URL_DOMAIN + "/users/gift_facebook";


    // ISSUE PROBLEM IMAGE
    public static final String URL_UPLOAD_ISSUE_IMAGE = BASE_URL_DOMAIN + "/problems/uploadImageIssue.json";
}
