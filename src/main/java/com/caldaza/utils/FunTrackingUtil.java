/*
 * Sends app analytics events to AppsFlyer and Firebase Analytics through a lazily created
 * singleton, adding AppsFlyer install conversion data to events where it can. init registers a
 * conversion listener and starts AppsFlyer. The first conversion callback stores the attribution
 * map, sets the initted flag, logs launch events and resends any event names that trackEvent
 * queued before then. Many methods also send a matching "_unique" event only once per install,
 * using a boolean Preference keyed by the plain event name that is written false after the first
 * send. The version-gated resource events share a stored "GAME_VERSION" value, which only
 * trackDownloadResourceFinished updates.
 */
package com.caldaza.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.caldaza.CaldaZaSDK;
import com.caldaza.component.EventClientManager;
import com.caldaza.component.FirebaseAnalyticsManager;
import com.caldaza.component.GameConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * All state lives on the single instance from getInstance, so the flag, queue and conversion data
 * are shared by every caller in the process.
 */
public class FunTrackingUtil {
    private static FunTrackingUtil instance;
    public static final String SESSION_VALUE = "session_value";

    /**
     * Read only when init calls AppsFlyerLib.init, so setAppsflyerDevkey must run before init to
     * take effect.
     */
    private String appsflyerDevkey = "YOUR_APPSFLYER_DEV_KEY";
    /**
     * Passed to enableUninstallTracking at the start of init, so setGcmSenderId likewise has to be
     * called before init.
     */
    private String gcmSenderId = "YOUR_GCM_SENDER_ID";
    /**
     * Base attribution map that trackEvent copies for each event; it is assigned before initted is
     * set true, so it is in place whenever trackEvent takes the send path.
     */
    private Map<String, Object> conversionDataLoaded;
    private String TAG = "FunTrackingUtil";

    //Caldaza framework events
    public static final String TRACK_PAYMENT_OPEN = "ft_payment_opened";
    public static final String TRACK_FORM_LOGIN_OPENED = "ft_form_login_opened";

    private static final String TRACK_LEVEL_ACHIEVED_A = "ft_level_achieved_A";
    private static final String TRACK_LEVEL_ACHIEVED_B = "ft_level_achieved_B";
    private static final String TRACK_LEVEL_ACHIEVED_C = "ft_level_achieved_C";

    private static final String TRACK_LEVEL_PLATFORM = "ft_level_platform";

    public static final String TRACK_LOGIN_CLICKED = "ft_login_clicked";
    public static final String TRACK_LOGIN_SUCCESS_AFTER_AUTH = "ft_login_success_after_auth";
    public static final String TRACK_PAYMENT_CLICK = "ft_payment_clicked";
    public static final String TRACK_LOGIN_SUCCESS = "ft_login_success";
    public static final String TRACK_LOGIN_CLOSED = "ft_login_closed";
    public static final String TRACK_PAYMENT_CLOSE = "ft_payment_closed";

    private static final String TRACK_REGISTER_CLICK = "ft_register_clicked";
    private static final String TRACK_REGISTER_SUCCESS = "ft_register_success";

    private static final String TRACK_DOWNLOAD_RES_STARTED = "ft_resource_started";
    private static final String TRACK_DOWNLOAD_RES_FINISHED = "ft_resource_finished";
    private static final String TRACK_DOWNLOAD_RES_FAILED = "ft_resource_failed";

    public static final String TRACK_FT_PAYMENT_SUCCESS = "ft_purchase";
    public static final String TRACK_FT_SESSION = "ft_session";
    public static final String TRACK_FT_LOADTIME = "ft_loadtime";
    private static final String TRACK_FIRST_LAUNCH = "ft_first_launch";
    private static final String TRACK_FIRST_LAUNCH_XX = "ft_app_launch_";

    public static final String STR_EVENT_LAUNCHER = "ft_app_launch";

    //Appsflyer events
    private static final String TRACK_START_TUTORIAL = "af_tutorial_started";
    private static final String TRACK_FINISH_TUTORIAL = "af_tutorial_completed";
    private static final String TRACK_CHARACTOR_CREATED = "ft_character_created";
    private static final String TRACK_REACH_A_LEVEL = "af_level_achieved";
    public static final String TRACK_EVENT_LOGOUT = "ft_logout";

    public static synchronized FunTrackingUtil getInstance() {
        if (instance == null) {
            instance = new FunTrackingUtil();
        }

        return instance;
    }

    private FunTrackingUtil() {}

    /**
     * Set true by the first successful conversion callback and false again on conversion failure;
     * while false, trackEvent queues event names instead of sending them.
     */
    private boolean initted;
    /**
     * Holds only event names; values given to trackEvent while queued are dropped, and resent
     * events carry the conversion data plus a Resend marker instead.
     */
    private ArrayList<String> listTrackEventQueue = new ArrayList<>();

    /**
     * Also publishes the Application as CaldaZaSDK.applicationContext. Any exception during setup
     * is printed and swallowed, so a failed init leaves initted false and later events simply
     * queue.
     */
    public void init(final Application context) {
        try {
            Log.i(TAG, "initAppsFlyer");
            // Uses whatever sender id is set when init runs.
            AppsFlyerLib.getInstance().enableUninstallTracking(gcmSenderId);
            CaldaZaSDK.applicationContext = context;
            AppsFlyerLib.getInstance().setCollectIMEI(false);
            AppsFlyerLib.getInstance().setCollectAndroidID(false);
            AppsFlyerLib.getInstance().setDebugLog(true);


            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
                @Override
                public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                    try {
                        // Copied into an Object-valued map so it can be merged with event values
                        // and stored as the shared base data.
                        Map<String, Object> conversionValues = new HashMap<>(conversionData);
                        conversionDataLoaded = conversionValues;

                        // Launch events run only on the first callback for this instance. A repeat
                        // callback still refreshes conversionDataLoaded and checks is_first_launch
                        // again.
                        if (!initted) {
                            //track launch here
                            getInstance().trackEvent(context, STR_EVENT_LAUNCHER, conversionValues);

                            /**
                             * Track firebase event
                             */
                            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, STR_EVENT_LAUNCHER, null);

                            // Counts launches that reach this branch, up to 30. For example, a
                            // stored count of 4 becomes 5 and sends "ft_app_launch_5". Once the
                            // count reaches 30, no further numbered events are sent.
                            int count = Preference.getInt(context, "count_launcher", 0);
                            if (count < 30) {
                                count++;
                                Preference.save(context, "count_launcher", count);
                                trackLoyalUser(context, FunTrackingUtil.TRACK_FIRST_LAUNCH_XX + count);
                            }

                            initted = true;
                        }
                        // Uses the raw String map for the is_first_launch check, so the value is
                        // compared against the text "true".
                        for (String attrName : conversionData.keySet()) {
                            Log.d(TAG, "onInstallConversionDataLoaded attribute: " + attrName + " = " + conversionData.get(attrName));
                            if (attrName.equals("is_first_launch")) {
                                if (conversionData.get(attrName).equals("true")) {//If this launch is the first time user open the app
                                    //track first launch event here
                                    getInstance().trackEvent(context, TRACK_FIRST_LAUNCH, conversionValues);
                                    /**
                                     * Track firebase event
                                     */
                                    FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_FIRST_LAUNCH, null);

                                    // The first-launch unique event goes straight to AppsFlyerLib
                                    // rather than through trackEvent. It is guarded by its own
                                    // flag under the TRACK_FIRST_LAUNCH key. That key also gates
                                    // trackEvent's unique send for the same name, and whichever of
                                    // the two runs first clears it.
                                    if (Preference.getBoolean(context, TRACK_FIRST_LAUNCH, true)) {
                                        AppsFlyerLib.getInstance().trackEvent(context, TRACK_FIRST_LAUNCH + UNIQUE_SUFFIX, conversionValues);

                                        /**
                                         * Track firebase event
                                         */
                                        FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_FIRST_LAUNCH + UNIQUE_SUFFIX, null);

                                        Preference.save(context, TRACK_FIRST_LAUNCH, false);
                                    }
                                }
                            }
                        }

                        if (listTrackEventQueue != null) {
                            // conversionValues is the same map held in conversionDataLoaded, so
                            // the Resend entry stays in the base data that is merged into every later
                            // trackEvent call. The queue field is never reassigned, so this branch
                            // always runs.
                            conversionValues.put("Resend", "when inited");
                            for (String s : listTrackEventQueue) {
                                getInstance().trackEvent(context, s, conversionValues);
                            }
                            listTrackEventQueue.clear();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onInstallConversionFailure(String errorMessage) {
                    // Sending stops again, so later trackEvent calls queue until a conversion
                    // callback succeeds.
                    initted = false;
                    Log.d(TAG, " onInstallConversionFailure error getting conversion data: " + errorMessage);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> attributionData) {
                    for (String attrName : attributionData.keySet()) {
                        Log.d(TAG, "onAppOpenAttribution attribute: " + attrName + " = " + attributionData.get(attrName));
                    }
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    Log.d(TAG, " onAttributionFailure error onAttributionFailure : " + errorMessage);
                }
            };
            // The listener must be registered in this init call, before startTracking, so the
            // conversion callback can reach it.
            AppsFlyerLib.getInstance().init(appsflyerDevkey, conversionListener, context);
            AppsFlyerLib.getInstance().startTracking(context);

            // Saves the launch record off the calling thread. The "start" or "normal" type depends
            // on the SDK login state at the moment the thread runs.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //track launch event here
                    if (CaldaZaSDK.getInstance().isLoggedIn()) {
                        EventClientManager.getInstance(context).saveEventClient("start", STR_EVENT_LAUNCHER, null);
                    } else {
                        EventClientManager.getInstance(context).saveEventClient("normal", STR_EVENT_LAUNCHER, null);
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one plain event to both services with no values. Errors are printed and swallowed.
     */
    private void trackLoyalUser(Context context, String launch) {
        try {
            Log.d(TAG, "event name : " + launch);
            AppsFlyerLib.getInstance().trackEvent(context, launch, null);

            /**
             * Track firebase event
             */
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, launch, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets its result by merging the caller's values over a fresh copy of the conversion data, so
     * caller keys win on a clash. It sends the event to AppsFlyer and, the first time ever for
     * this name, sends eventName plus "_unique" to both services. The plain Firebase event is not
     * sent here, so callers send it themselves.
     */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        try {
            if (initted) {
                // A new map each call keeps caller values from leaking into the shared conversion
                // data.
                Map<String, Object> values = new HashMap<>(conversionDataLoaded);
                if (eventValues != null) {
                    values.putAll(eventValues);
                }
                AppsFlyerLib.getInstance().trackEvent(context, eventName, values);
                Log.d(TAG, "trackEvent: " + eventName + " eventValue: " + values);

                // The flag key is the bare event name. For example, the first "ft_payment_opened"
                // sends "ft_payment_opened_unique" and stores false, and later calls skip this
                // block.
                if (Preference.getBoolean(context, eventName, true)) {
                    AppsFlyerLib.getInstance().trackEvent(context, eventName + UNIQUE_SUFFIX, values);

                    /**
                     * Track firebase event
                     */
                    FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, eventName + UNIQUE_SUFFIX, values);

                    Preference.save(context, eventName, false);
                }
            } else {
                // Queued events are resent once conversion data has loaded
                Log.d(TAG, "trackEvent " + eventName + " fail cause of AppsflyerLib is not inited successful");
                // Only the name is kept; the listener resends it once conversion data arrives.
                listTrackEventQueue.add(eventName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Track open form login
     * @param context
     */
    public void trackOpenFormLogin(Activity context) {
        try {
            /**
             * Track firebase event
             */
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_FORM_LOGIN_OPENED, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Track open form payment
     * @param context
     */
    public void trackOpenFormPayment(Activity context) {
        try {
            // Goes through trackEvent for AppsFlyer and the one-time unique event, then sends the
            // plain Firebase event separately.
            getInstance().trackEvent(context, TRACK_PAYMENT_OPEN, null);

            /**
             * Track firebase event
             */
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_PAYMENT_OPEN, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Track login success
     * @param context
     */
    public void trackLoginSuccess(Activity context) {
        try {
            //track LoginSuccess
            AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.LOGIN, null);
            /**
             * Track firebase event
             */
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_LOGIN_SUCCESS_AFTER_AUTH, null);

            // Each service gets its own once-only flag, keyed by its own event name. AppsFlyer
            // uses the library's LOGIN constant and Firebase uses TRACK_LOGIN_SUCCESS_AFTER_AUTH,
            // so the two flags are set independently.
            if (Preference.getBoolean(context, AFInAppEventType.LOGIN, true)) {
                AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.LOGIN + UNIQUE_SUFFIX, null);

                Preference.save(context, AFInAppEventType.LOGIN, false);
            }
            if (Preference.getBoolean(context, TRACK_LOGIN_SUCCESS_AFTER_AUTH, true)) {
                FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_LOGIN_SUCCESS_AFTER_AUTH + UNIQUE_SUFFIX, null);

                Preference.save(context, TRACK_LOGIN_SUCCESS_AFTER_AUTH, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the libraries directly rather than trackEvent, so these events are sent even before
     * initted and carry no conversion data. Both the click and success events are sent, each with
     * the platform under "VALUE".
     */
    public void trackRegisterSuccess(Activity context, String platform) {
        try {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("VALUE", platform);
            /**
             * Track firebase event
             */
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_REGISTER_CLICK, hashMap);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_REGISTER_SUCCESS, hashMap);
            /**
             * Track appsfylcher
             */
            AppsFlyerLib.getInstance().trackEvent(context, TRACK_REGISTER_CLICK, hashMap);
            AppsFlyerLib.getInstance().trackEvent(context, TRACK_REGISTER_SUCCESS, hashMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trackLoginSuccessFromWeb(Activity context, String platform) {
        try {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("VALUE", platform);
            /**
             * Track firebase event
             */
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_LOGIN_SUCCESS, hashMap);
            /**
             * Track appsfylcher
             */
            AppsFlyerLib.getInstance().trackEvent(context, TRACK_LOGIN_SUCCESS, hashMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The platform string is used as the event name itself. AppsFlyer gets no values while
     * Firebase gets the caller's map.
     */
    public void trackLoginClick(Activity context, String platform, HashMap<String, Object> stringObjectHashMap) {
        try {
            //tracking login platform event
            //track AppsFlyer
            AppsFlyerLib.getInstance().trackEvent(context, platform, null);
            /**
             * Track firebase event
             */
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, platform, stringObjectHashMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as trackLoginClick: the platform string is the event name and only Firebase
     * receives the map.
     */
    public void trackRegisterClick(Activity context, String platform, HashMap<String, Object> stringObjectHashMap) {
        try {
            //track appsflyer
            AppsFlyerLib.getInstance().trackEvent(context, platform, null);
            /**
             * Track firebase event
             */
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, platform, stringObjectHashMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appended to an event name to form its once-per-install variant; the Preference flag uses the
     * name without it.
     */
    private static final String UNIQUE_SUFFIX = "_unique";

    //Hàm track phần payment
    public void trackPayment_RegisterClick(Activity context, String platform, String loginState) {
        // The platform argument is the event name here too, and "VALUE" holds the login state
        // rather than the platform.
        try {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("VALUE", loginState);
            /**
             * Track firebase event
             */
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, platform, hashMap);

            /**
             * Track appsfylcher
             */
            AppsFlyerLib.getInstance().trackEvent(context, platform, hashMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The full purchase values go to both services on every call. The one-time unique events are
     * sent with no values.
     */
    public void trackPaymentSuccess(Activity context, HashMap<String, Object> eventValue) {
        try {
            //track
            AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.PURCHASE, eventValue);
            /**
             * Track firebase event
             */
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_FT_PAYMENT_SUCCESS, eventValue);

            // Separate flags for the AppsFlyer PURCHASE name and the Firebase "ft_purchase" name
            // let each unique event fire once, independently.
            if (Preference.getBoolean(context, AFInAppEventType.PURCHASE, true)) {
                AppsFlyerLib.getInstance().trackEvent(context, AFInAppEventType.PURCHASE + UNIQUE_SUFFIX, null);
                Preference.save(context, AFInAppEventType.PURCHASE, false);
            }
            if (Preference.getBoolean(context, TRACK_FT_PAYMENT_SUCCESS, true)) {
                FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_FT_PAYMENT_SUCCESS + UNIQUE_SUFFIX, null);
                Preference.save(context, TRACK_FT_PAYMENT_SUCCESS, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only Firebase receives session events. The session number is sent as a String under
     * SESSION_VALUE, for example 42 becomes "42".
     */
    public void trackSession(Activity context, long session) {
        try {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put(SESSION_VALUE, String.valueOf(session));

            /**
             * Track firebase event
             */
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_FT_SESSION, hashMap);

            // The first session ever also sends "ft_session_unique" without values.
            if (Preference.getBoolean(context, TRACK_FT_SESSION, true)) {
                FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_FT_SESSION + UNIQUE_SUFFIX, null);

                Preference.save(context, TRACK_FT_SESSION, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trackingLogout(Activity context) {
        try {
            /**
             * Track firebase event
             */
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_EVENT_LOGOUT, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the started event only when the current version code differs from the stored
     * "GAME_VERSION". Since only the finished method stores that value, every start before a
     * finish for a new version is tracked.
     */
    public void trackDownloadResourceStarted(Activity context) {
        try {
            //tracking download resource started
            String versionName = "";
            String versionCode = "";
            versionName = Utils.getGameVersion(context);
            versionCode = Utils.getGameVersionCode(context);

            // Compares version codes only; a changed version name with the same code is treated as
            // the same version.
            if (!Preference.getString(context, "GAME_VERSION").equals(versionCode)) {
                HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("version name", versionName);
                hashMap.put("version code", versionCode);
                getInstance().trackEvent(context, TRACK_DOWNLOAD_RES_STARTED, hashMap);
                /**
                 * Track firebase event
                 */
                FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_DOWNLOAD_RES_STARTED, hashMap);
            } else {
                Log.d(TAG, "trackDownloadResourceStarted dont call because it is same version");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the started and failed methods, this one has no try/catch, so exceptions from Utils
     * or Preference reach the caller.
     */
    public void trackDownloadResourceFinished(Activity context) {
        //tracking download resource finished
        String versionName = "";
        String versionCode = "";
        versionName = Utils.getGameVersion(context);
        versionCode = Utils.getGameVersionCode(context);

        if (!Preference.getString(context, "GAME_VERSION").equals(versionCode)) {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("version name", versionName);
            hashMap.put("version code", versionCode);
            getInstance().trackEvent(context, TRACK_DOWNLOAD_RES_FINISHED, hashMap);
            /**
             * Track firebase event
             */
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_DOWNLOAD_RES_FINISHED, hashMap);
        } else {
            Log.d(TAG, "trackDownloadResourceFinished dont call because it is same version");
        }

        // Runs whether or not the event was sent. After a finish, started and failed events for
        // this version code are skipped.
        Preference.save(context, "GAME_VERSION", versionCode);
    }

    /**
     * Uses the same version gate as the started method but never updates "GAME_VERSION", so
     * failures keep being tracked until a finish is recorded. Exceptions are not caught here.
     */
    public void trackDownloadResourceFailed(Context context) {
        String versionName = "";
        String versionCode = "";
        versionName = Utils.getGameVersion(context);
        versionCode = Utils.getGameVersionCode(context);

        if (!Preference.getString(context, "GAME_VERSION").equals(versionCode)) {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("version name", versionName);
            hashMap.put("version code", versionCode);

            //tracking download resource failed
            getInstance().trackEvent(context, TRACK_DOWNLOAD_RES_FAILED, hashMap);
            /**
             * Track firebase event
             */
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_DOWNLOAD_RES_FAILED, hashMap);
        } else {
            Log.d(TAG, "trackDownloadResourceFailed dont call because it is same version");
        }
    }

    //Tracking game tutorial events
    public void trackStartTutorial(Activity context) {
        // Goes through trackEvent for AppsFlyer and the unique event, then sends the plain
        // Firebase event. trackFinishTutorial below follows the same pattern.
        getInstance().trackEvent(context, TRACK_START_TUTORIAL, null);
        /**
         * Track firebase event
         */
        FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_START_TUTORIAL, null);
    }

    public void trackFinishTutorial(Activity context) {
        getInstance().trackEvent(context, TRACK_FINISH_TUTORIAL, null);
        /**
         * Track firebase event
         */
        FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_FINISH_TUTORIAL, null);
    }

    /**
     * Sends the role and server ids as values. Before init these values are dropped and only the
     * name is queued.
     */
    public void trackCreateCharactor(Activity context, String roleId, String serverId) {
        try {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("roleID", roleId);
            hashMap.put("serverID", serverId);
            getInstance().trackEvent(context, TRACK_CHARACTOR_CREATED, hashMap);
            /**
             * Track firebase event
             */
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_CHARACTOR_CREATED, hashMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works in two steps. It first sends the level event with role, server and level values. It
     * then checks the configured comma-separated thresholds and marks each one the level has
     * reached, once per install.
     */
    public void trackReachALevel(Activity context, String roleId, String serverId, String level) {
        Log.d(TAG, "trackReachALevel: ");
        try {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("roleID", roleId);
            hashMap.put("serverID", serverId);
            hashMap.put("level", level);
            getInstance().trackEvent(context, TRACK_REACH_A_LEVEL, hashMap);
            /**
             * Track firebase event
             */
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_REACH_A_LEVEL, hashMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays null when the game config or its level string is missing, and the threshold step
        // is then skipped.
        String levelArray = null;
        try {
            if (GameConfigManager.getInstance() != null &&
                    GameConfigManager.getInstance().getGameConfig() != null &&
                    GameConfigManager.getInstance().getGameConfig().getLevel() != null) {
                levelArray = GameConfigManager.getInstance().getGameConfig().getLevel();
            }
            Log.d(TAG, "trackLevelPlatform: " + levelArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (levelArray != null) {
            // Comma-separated level thresholds; each one is tracked once
            String[] levels = levelArray.split(",");
            // Each threshold gets its own try block, so a non-numeric threshold or level skips
            // only that entry.
            for (int i = 0; i < levels.length; i++) {
                try {
                    String threshold = levels[i];
                    // The Preference flag here defaults to false and is set true after sending,
                    // which is the reverse of the "_unique" flags.
                    if (!Preference.getBoolean(context, TRACK_LEVEL_PLATFORM + threshold, false) &&
                            Integer.parseInt(level) >= Integer.parseInt(threshold)) {
                        // The Firebase tier depends on the player's level, not on the threshold
                        // being handled. With thresholds "10,20,30" and level 25, thresholds 10
                        // and 20 are both new and reached. Each sends ft_level_platform, and since
                        // 25 ≥ 20 but < 30, each also sends ft_level_achieved_B. Threshold 30 is
                        // skipped.
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("LEVEL", "" + threshold);
                        getInstance().trackEvent(context, TRACK_LEVEL_PLATFORM, map);
                        /**
                         * Track firebase event
                         */
                        if (levels.length > 2 && Integer.parseInt(level) >= Integer.parseInt(levels[2])) {
                            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_LEVEL_ACHIEVED_C, map);
                        } else if (levels.length > 1 && Integer.parseInt(level) >= Integer.parseInt(levels[1])) {
                            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_LEVEL_ACHIEVED_B, map);
                        } else if (Integer.parseInt(level) >= Integer.parseInt(levels[0])) {
                            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_LEVEL_ACHIEVED_A, map);
                        } else {
                            Log.d(TAG, "Do something");
                        }
                        map.clear();
                        // Stored per threshold string, so "10" and " 10" count as different keys.
                        Preference.save(context, TRACK_LEVEL_PLATFORM + threshold, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getAppsflyerDevkey() {
        return appsflyerDevkey;
    }

    /**
     * Must run before init, since the key is only read there.
     */
    public void setAppsflyerDevkey(String appsflyerDevkey) {
        this.appsflyerDevkey = appsflyerDevkey;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public void setGcmSenderId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    /**
     * Returns the AppsFlyer device id that the library keeps for this install.
     */
    public String getAppsflyerId(Context context) {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(context);
    }

    /**
     * Stores the start time in milliseconds; this class only removes it, in trackLoadTime.
     */
    public void startSession(Application context) {
        Preference.save(context, "start_session", System.currentTimeMillis());
    }

    /**
     * The load time is supplied by the caller, not computed from "start_session". Only Firebase
     * receives it, as a String under "TIME_VALUE".
     */
    public void trackLoadTime(Activity context, long loadTime) {
        try {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("TIME_VALUE", String.valueOf(loadTime));
            /**
             * Track firebase event
             */
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, TRACK_FT_LOADTIME, hashMap);

            // Clears the session start so it is not used again for a later load.
            Preference.remove(context, "start_session");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the caller's event name to Firebase only, with no values.
     */
    public void trackPaymentClose(Context context, String eventName) {
        try {
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(context, eventName, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
