/*
 * Runs as a process-wide singleton that ties a host game activity to a remotely fetched game
 * configuration, login and payment screens, a floating dashboard button, a queue of post-login
 * popups, scrolling in-game notices and ad popups. init stores the host activity and registers
 * lifecycle callbacks, a component callback, a long-lived broadcast receiver and the
 * accelerometer. Config arrives through getGameInfoRemote, then handleLogin loads the user, and
 * the wrapper listener built in setCaldaZaListener fills queuePopups, which showPopup drains one
 * entry at a time. Parts of the code coordinate through static fields, shared-preference flags and
 * local broadcasts on "com.caldaza.broadcast", with the "category" extra choosing the action. Most
 * methods catch and print exceptions instead of throwing them to the caller.
 */
package com.caldaza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.caldaza.ads.AdListener;
import com.caldaza.ads.AdsManager;
import com.caldaza.ads.OfferWallFragment;
import com.caldaza.ads.PopupAd;
import com.caldaza.ads.utils.LogUtils;
import com.caldaza.api.GetInfoAfterAuthenTask;
import com.caldaza.api.GetInfoBeforeAuthenTask;
import com.caldaza.api.GetIngameNotificationTask;
import com.caldaza.api.GetPayItemTask;
import com.caldaza.api.LogoutTask;
import com.caldaza.api.SaveCharacterTask;
import com.caldaza.component.EventClientManager;
import com.caldaza.component.FacebookManager;
import com.caldaza.component.GameConfigManager;
import com.caldaza.component.GoogleAuthManager;
import com.caldaza.gui.DialogInGameFragment;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.gui.MobTimerTask;
import com.caldaza.gui.dialog.CaldaZaConfirmDialog;
import com.caldaza.gui.dialog.CaldaZaConfirmDialogWithPopup;
import com.caldaza.gui.dialog.CaldaZaDialogWebviewFragment;
import com.caldaza.gui.dialog.CaldaZaHaveBackButtonFragment;
import com.caldaza.gui.dialog.CaldaZaPayDialogFragment;
import com.caldaza.gui.dialog.CaldaZaSocialDialogFragment;
import com.caldaza.js.CmdDashboard;
import com.caldaza.js.CmdPayment;
import com.caldaza.model.Game;
import com.caldaza.model.IngameNoti;
import com.caldaza.model.MItemPayment;
import com.caldaza.model.MUrl;
import com.caldaza.model.NtfModel;
import com.caldaza.model.UserInfo;
import com.caldaza.model.giftimage.GifData;
import com.caldaza.notification.MobFirebaseInstanceIDService;
import com.caldaza.utils.Constants;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.FloatButtonTimerHelper;
import com.caldaza.utils.FunTrackingUtil;
import com.caldaza.utils.GifHelper;
import com.caldaza.utils.NotificationUtils;
import com.caldaza.utils.PermissionUtils;
import com.caldaza.utils.Preference;
import com.caldaza.utils.Res;
import com.caldaza.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ExecutionException;

/**
 * Only one instance exists, reached through getInstance(). Its state is split between static
 * fields, which the lifecycle callbacks and static methods read, and instance fields, which hold
 * the popup queue, ad state and notice animation.
 */
public class CaldaZaSDK {
private static final String TAG = "CaldaZaSDK";
private static final String POPUP_HELLO = "popup_hello";
private static final String POPUP_NTFS = "popup_ntfs";
private static final String POPUP_LINK = "pop_link";
private static final String POPUP_FLOAT_BUTTON = "popup_float_button";
private static final String POPUP_ADS = "popup_ads";
/**
 * 24 × 60 × 60 × 1000 = 86,400,000 ms. After the user dismisses the float button, the float_button
 * broadcast handler brings it back once this much time has passed since the stored dismiss time.
 */
private static final long TIMEOUT_DISMISS_FLOAT_BUTTON = 24 * 60 * 60 * 1000; // 24 hours
/**
 * 600,000 ms. It is both the first delay and the repeat period of the timer that polls for in-game
 * notices.
 */
private static final long PERIOD_TO_SEND_REQUEST_GET_NOTI = 10 * 60 * 1000; // 10 min
/**
 * Gap between one notice finishing its scroll and the next notice starting.
 */
private static final long PERIOD_BETWEEN_TWO_NOTIFICATION = 5 * 1000; // 5 sec
/**
 * showHello adds 500 ms to its timeout, so with this default the banner is hidden after 3,500 ms.
 */
private static final int DEFAULT_HELLO_TIMEOUT = 3000;
private static final int OVERLAY_PERMISSION_REQ_CODE = 222;
/**
 * Set to true only when a config result reports validation mode. requestOverlayPermission returns
 * without doing anything until this is true.
 */
public static boolean isValidationMode = false;
/**
 * Updated by the lifecycle callbacks on create, start, resume and pause of any activity in the
 * app. Some code uses it as a fallback context when the host activity is not the right target.
 */
public static Activity currentActivity;
public static Context applicationContext;
private static CaldaZaSDK INSTANCE = null;
/**
 * Host activity given to init. Lifecycle callbacks compare each activity against this one, and
 * host-only work such as receiver registration and float-button handling runs only for it.
 */
public static Activity activity;
/**
 * After init this always holds a wrapper: either the one from setCaldaZaListener or the default
 * one that init installs when nothing was set.
 */
private CaldaZaListener mListener;
/**
 * Kept so that a new config request can cancel one that is still running.
 */
private GetInfoBeforeAuthenTask mGetInfoBeforeAuthenTask;
private OfferWallFragment offerWall;
private PopupAd popupAd;
@SuppressWarnings("unused")
private boolean clickLogout = false;
/**
 * Set by logout and by a forced logout, and cleared by handleLogin. While it is true, login skips
 * load-time tracking and the host resume skips showing the gift code.
 */
private boolean isLogout = false;
private ArrayList<TextView> textViews;
private FrameLayout scrollTextLayout;
private ObjectAnimator scrollTextAnimation;
private Timer scrollTextTimer;
private MobTimerTask scrollTextTimerTask;
private static View viewNotice;
private SensorManager sensorManager;
private Sensor accelerometerSensor;
private boolean accelerometerPresent;
private float mAccel;
private boolean canDraw;
private AppOpsManager.OnOpChangedListener onOpChangedListener = null;
/**
 * FIFO of popup names. showPopup always reads and removes index 0, and it can put ad entries back
 * at the end.
 */
private ArrayList<String> queuePopups = new ArrayList<>();
/**
 * Set by the upgrade-info broadcast and used up once, on the next host resume, where it triggers
 * showPopup.
 */
private static boolean shouldShowPopup; //Có đủ điều kiện để hiển thị POPUP không
/**
 * Cleared after a successful payment. It is set again when the host activity is destroyed, unless
 * the destroyed activity's simple name is CaldaZaActivity or FacebookActivity. The host resume
 * loads ads only while it is true.
 */
private boolean isShowAds = true;
private boolean isShowingLogoutPopup = false;
/**
 * Cleared when a login starts and set when showPopup handles the float-button or ads entry. Both
 * float-button broadcast handlers require it to be true before they show the button.
 */
private static boolean shouldShowFloatButton;
private boolean saveRead=false;
/**
 * Starts at Earth gravity, so the first reading from a device at rest gives a delta close to zero
 * and does not look like a shake.
 */
private float mAccelCurrent = SensorManager.GRAVITY_EARTH;
/**
 * Index into textViews and listNoti for the notice being scrolled. The code shown only ever
 * assigns 0 to it.
 */
private int scrollAnimIndex = 0;
/**
 * Counts how many times the current notice has crossed the strip. startScrollingText compares it
 * against the requested repeat count.
 */
private int scrollAnimRepeatCount = 0;
private boolean isScrollingText = false;
/**
 * Wall-clock start time and duration of the scroll that is running. onActivityResumed uses them to
 * seek the animator back to where it should be.
 */
private long startPointOfOneScrollingTextNow = 0, durationOfOneScrollingTextNow = 0;
private static View helloView;
/**
 * Static flag set while the hello banner is up. showPopup, payment, topRankUrl, showFragment and
 * showTextScroll return early while it is true.
 */
private static boolean isShowingHello;
private int menuId;
/**
 * Shake detector: a strong enough jolt clears the stored "hide float button" state and asks for
 * the button to be shown in the centre.
 */
private SensorEventListener accelerometerListener = new SensorEventListener() {
	@Override
	public void onSensorChanged(SensorEvent event) {
		try {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			float mAccelLast = mAccelCurrent;
			// Magnitude of the acceleration vector. A device lying still reads about 9.81.
			mAccelCurrent = (float) (Math.sqrt(x * x + y * y + z * z));
			float delta = mAccelCurrent - mAccelLast;
			// Each reading adds the new change to 90% of the running value. Example: a jump from
			// 9.8 to 13.5 gives a delta of 3.7, which crosses the threshold at once. A drop back
			// to 9.8 on the next reading gives 0.9 × 3.7 − 3.7 ≈ −0.37.
			mAccel = mAccel * 0.9f + delta; // perform low-cut filter
			if (mAccel > 3) {
				// No shake response while the hide-confirmation dialog or the dashboard is up,
				// because both flags must be false to go on.
				boolean shouldShowConfirmDialog = Preference.getBoolean(activity, "shared_pref_show_confirm_dialog_hide_float", false);
				boolean isShowDashboard = Preference.getBoolean(activity, "shared_pref_show_dashboard", false);
				if (!shouldShowConfirmDialog && !isShowDashboard) {    // neu dang hien confirm dialog(khi bo menu caldaza) thi khong lo xuat hien float button
					Log.d(TAG, "VAO SENSOR");
					// Removing the dismiss time and the hide flag undoes an earlier dismissal, so
					// the 24-hour rule in the float_button handler starts again from nothing.
					Preference.remove(activity, "shared_pref_float_button_dismiss_time");
					Preference.remove(activity, "shared_pref_hide_float_button");
					Preference.remove(activity, "shared_pref_show_confirm_dialog_hide_float");
					Preference.remove(activity, "shared_pref_show_dashboard");
					
					// Handled by mMessageReceiver's "show_float_button" branch. That receiver is
					// registered only while the host activity is resumed, so a shake during pause
					// has no visible effect.
					Intent intent = new Intent("com.caldaza.broadcast");
					intent.putExtra("category", "show_float_button");
					LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {
	
	}
};
/**
 * logout() does nothing until this is true. It is set when the hello popup finishes and by
 * logout(boolean), and cleared when login() opens the login form.
 */
private boolean loginProcessDone = false;
/**
 * Set by a forced logout in handleLogin. Nothing in this class reads it.
 */
boolean isLogoutClick = false;
boolean isShowSocialDialog = false;
/**
 * Login success sets it to 1. showHello adds 1 when the banner appears and hideHello adds 1 when
 * it goes, so after one greeting it is 3. A queued hello entry is shown only while the value is
 * below 2, so only the first greeting after each login appears.
 */
private int countShowHello = 0;
/**
 * Ad life cycle state. doLoadPopupAds and its listener set it, and showPopup shows an ad only in
 * AD_LOADED.
 */
private StatusAd adStatus = StatusAd.AD_INIT;
private CaldaZaSDK() {
}

/**
 * Lazily creates the one instance.
 */
public static synchronized CaldaZaSDK getInstance() {
	if (INSTANCE == null) {
		INSTANCE = new CaldaZaSDK();
	}
	return INSTANCE;
}

/**
 * Must be called first, with the host activity, before any other method, because almost every
 * other method reads the static activity set here. Calling it again replaces the host,
 * re-registers the callbacks and repeats the remote setup. It finishes by clearing the dashboard
 * flag and requesting payment items.
 */
@SuppressLint("MissingPermission")
public void init(Activity activity, String appKey) {
	Log.i(TAG, "CaldaZaSDK");
	CaldaZaSDK.activity = activity;
	applicationContext = activity.getApplicationContext();
	// The host activity's class name is saved so that it can be read back from preferences by
	// name.
	Preference.save(CaldaZaSDK.activity, "shared_pref_main_activity", activity.getClass().getName());
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		// Cached because isGrantedPermission uses this field, not a live check, on Android O and
		// later.
		canDraw = Settings.canDrawOverlays(activity);
	}
	// When the host never set a listener, a default one is still wrapped so that the popup queue,
	// tracking and notice timer run after login.
	if (mListener == null) {
		setCaldaZaListener(new CaldaZaListener() {
			@Override
			public void onError(int code, String message) {
			
			}
			
			@Override
			public void onLoginSuccessful(String accountId, String accessToken) {
				try {
					AppsFlyerLib.getInstance().setCustomerUserId(GameConfigManager.getInstance().getUserInfo().getUser().getUserId());
					Log.d(TAG, "onLoginSuccessful: appsflyer UID: " + AppsFlyerLib.getInstance().getAppsFlyerUID(getApplicationContext()));
					runTimerCheckNotificationInGame();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onLogoutSucessful(String message) {
			
			}
			
			@Override
			public void onPaySuccessful(String userId, String orderId, String orderProduct, String orderInfo, String orderTime,
			                            String platformPrice, String gamePrice, String state, String gameRoleId, String gameAreaId,
			                            String isSandbox
			) {
			
			}
			
			@Override
			public void onLoginFormClose() {
			
			}
		});
	}
	try {
		GameConfigManager.getInstance().setAppKey(activity, appKey);
		EventClientManager.getInstance(activity).setCaldazaAppkey(appKey);
		AdsManager.setApiKey(appKey);
		AdsManager.startTracking(activity);
		// Unregistering before registering keeps exactly one registration of each callback when
		// init runs more than once.
		activity.getApplication().unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
		activity.getApplication().registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
		activity.getApplication().unregisterComponentCallbacks(mComponentCallbacks);
		activity.getApplication().registerComponentCallbacks(mComponentCallbacks);
		// Unlike mMessageReceiver, this receiver stays registered until the host activity is
		// destroyed, so login and payment results are received even while the host is paused.
		LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mGlobalMessageReceiver,
			new IntentFilter("com.caldaza.broadcast"));
		
		CookieSyncManager.createInstance(activity.getApplicationContext());
		
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// Only the first accelerometer is used. accelerometerPresent decides whether
		// registerSensor and unRegisterSensor touch the sensor manager.
		List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (list.size() > 0) {
			accelerometerPresent = true;
			accelerometerSensor = list.get(0);
		} else {
			accelerometerPresent = false;
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	// Clears a dashboard flag left over from an earlier run, so the float-button broadcast on the
	// first resume is not blocked.
	Preference.remove(CaldaZaSDK.activity, "shared_pref_show_dashboard");
	loadPaymentItems();
}

/**
 * Starts the payment-item request for the host activity. Both callbacks are empty, so this method
 * only starts the request and does not store or report the result.
 */
public void loadPaymentItems() {
	GetPayItemTask getPayItemTask = new GetPayItemTask(CaldaZaSDK.activity, new GetPayItemTask.Listener() {
		@Override
		public void onSuccess(ArrayList<MItemPayment> result) {

		}
		
		@Override
		public void onFailure(Throwable fail) {
		
		}
	});
	getPayItemTask.execute();
}

/**
 * Falls back in this order: the cached application context when the host activity is null, then
 * the context of the last activity seen by the lifecycle callbacks, then the host's. If all are
 * null, the last line throws NullPointerException.
 */
public static Context getApplicationContext() {
	if (activity == null && applicationContext != null) {
		return applicationContext;
	}
	if (activity == null && currentActivity != null) {
		return currentActivity.getApplicationContext();
	}
	return activity.getApplicationContext();
}

/**
 * The host activity must pass its own onActivityResult here. Each request code goes to the
 * component that started that screen, and unknown codes are ignored.
 */
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	Log.i(TAG, "onActivityResult:requestCode=" + requestCode + ";resultCode=" + resultCode);
	try {
		switch (requestCode) {
			case Constants.REQUEST_CODE_LOGIN_PLAY_SERVICES: {
				GoogleAuthManager.getInstance().onActivityResult(requestCode, resultCode, data);
				break;
			}
			case Constants.REQUEST_CODE_PAYPAL_PAYMENT:
			case Constants.REQUEST_CODE_GOOGLE_IN_APP_BILLING:
				CmdPayment.getInstance().handleResult(CaldaZaSDK.activity, requestCode, resultCode, data);
				break;
			case Constants.REQUEST_CODE_PICKER:
				CmdDashboard.getInstance().handleResult(CaldaZaSDK.activity, requestCode, resultCode, data);
				break;
			// Facebook login and share request codes
			case Constants.REQUEST_CODE_FACEBOOK_LOGIN:
			case Constants.REQUEST_CODE_FACEBOOK_SHARE:
			case Constants.REQUEST_CODE_FACEBOOK_INVITE_GAME:
			case Constants.REQUEST_CODE_FACEBOOK_INVITE: {
				FacebookManager.getInstance().onActivityResult(requestCode, resultCode, data);
				break;
			}
			// 999 is the request code used when opening the overlay-permission settings screen. On
			// return, the permission check runs again so the float button can appear if the user
			// granted it.
			case 999: {
				requestOverlayPermission(activity);
				break;
			}
			default:
				break;
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * The host passes its focus changes here. When focus comes back, immersive-sticky full-screen mode
 * is applied again, because the system clears those flags when focus is lost.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public void onWindowFocusChanged(boolean hasFocus) {
	try {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return;
		}
		// The navigation bar is hidden only on the branch where DeviceUtils.hasHardwareButtons()
		// returns true.
		if (DeviceUtils.hasHardwareButtons()) {
			if (hasFocus) {
				activity.getWindow().getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_FULLSCREEN |
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		} else {
			if (hasFocus) {
				activity.getWindow().getDecorView()
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Takes one of three paths. With no config yet, it only fetches the config, and that fetch logs
 * the user in on its own if a token is stored. If already logged in, it does nothing. Otherwise it
 * opens the login form. A caller that gets no form because the config was missing has to call
 * login() again after the config arrives.
 */
public void login() {
	try {
		Log.i(TAG, "login");
		if (GameConfigManager.getInstance().getGameConfig() == null) {
			getGameInfoRemote();
		} else if (isLoggedIn()) {
		} else {
			loginProcessDone = false;
			// The float button stays hidden until the post-login popup queue reaches its
			// float-button entry.
			shouldShowFloatButton = false;
			CaldaZaHelper.hideFloatButton();
			if (!isLoggedIn() && CaldaZaSDK.activity != null) {
				Intent intent = new Intent(CaldaZaSDK.activity, CaldaZaActivity.class);
				// KEY_DATA carries a single JSON-like object with single-quoted strings, naming
				// the user screen as the action.
				intent.putExtra(CaldaZaActivity.KEY_DATA, "{'action':'" + Constants.URL_USER + "'}");
				CaldaZaSDK.activity.startActivity(intent);
				try {
					FunTrackingUtil.getInstance().trackOpenFormLogin(activity);
					// Time since the stored "start_session" timestamp. If none is stored, the
					// default of 0 makes this the full epoch time.
					long timeLiveSession = System.currentTimeMillis() - Preference.getLong(CaldaZaSDK.activity, "start_session", 0);
					if (!isLogout) {
						FunTrackingUtil.getInstance().trackLoadTime(activity, timeLiveSession);
					}
					// The client event is saved off the calling thread. It uses currentActivity,
					// so an activity must have gone through a lifecycle callback first.
					new Thread(new Runnable() {
						public void run() {
							EventClientManager.getInstance(currentActivity.getApplicationContext()).saveEventClient("normal", "ft_form_login_opened", null);
						}
					}).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (offerWall.isShowing()) {
					offerWall.close();
				}
			} else {
				handleLogin();
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Forces loginProcessDone so the logout below runs even if the hello popup never finished.
 * handleLogin uses it when fetching user info fails. The parameter is not read.
 */
private void logout(boolean overrideForceLogout) {
	loginProcessDone = true;
	logout();
}

/**
 * Logs out on the server through LogoutTask, and the listener hears about it on the UI thread. In
 * the meantime local state is reset at once: float button hidden, popup queue emptied,
 * float-button preferences cleared and isLogout set. It returns early until the post-login hello
 * has finished or logout(boolean) was used.
 */
public void logout() {
	try {
		if (!loginProcessDone) {
			Log.d(TAG, "logout: login not done");
			return;
		}
		Log.i(TAG, "logout");
		new LogoutTask(new LogoutTask.OnLogoutSuccessfulListener() {
			@Override
			public void onLogoutSuccessfull(final String message) {
				if (mListener != null) {
					try {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mListener.onLogoutSucessful(message);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}).execute();
		CaldaZaHelper.hideFloatButton();
		// Emptying the queue stops a pending hello, link or ad popup from appearing after logout.
		queuePopups.clear();
		Preference.remove(activity, "shared_pref_float_button_dismiss_time");
		Preference.remove(currentActivity, "shared_pref_hide_float_button");
		FunTrackingUtil.getInstance().trackingLogout(currentActivity);
		isLogout = true;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				EventClientManager.getInstance(activity).saveEventClient("end", "ft_logout", null);
			}
		}).start();
	} catch (Exception e) {
		e.printStackTrace();
	}
	
}

/**
 * Meant for the host's back-press handling. It builds an exit confirmation from the config's
 * logout-button settings, and exitUrl falls back to the app-store link when the pre-logout URL is
 * empty. If the config or any field is missing, the exception is caught, isFlag stays false and
 * the plain dialog is used. Confirming reports the session length and ends the process. Cancelling
 * asks for the float button to be shown again.
 */
public static void showDialogOnPressBack() {
	try {
		String exitUrl = "";
		String bannerUrl = "";
		boolean isFlag = false;
		try {
			Game.LogoutBt logoutBt = GameConfigManager.getInstance().getGameConfig().getLogoutBt();
			String urlBeforeLogout = logoutBt.getUrlBeforeLogout();
			exitUrl = urlBeforeLogout;
			bannerUrl = logoutBt.getUrlBannerImage();
			String appstoreLink = GameConfigManager.getInstance().getGameConfig().getAppstoreLink();
			if (urlBeforeLogout.isEmpty()) {
				exitUrl = appstoreLink;
			}
			isFlag = logoutBt.isFlag();
		} catch (Exception e) {
			e.printStackTrace();
		}
		CaldaZaHelper.hideFloatButton();
		// The logout button's flag chooses the dialog that carries a banner image and an exit link
		// over the plain two-button one.
		if (isFlag) {
			new CaldaZaConfirmDialogWithPopup(activity, bannerUrl, exitUrl, Res.string(activity, R.string.message_exit), activity.getResources().getString(R.string.ok), Res.string(activity, R.string.cancel), new CaldaZaConfirmDialogWithPopup.EventListener() {
				@Override
				public void onConfirmClick(View view) {
					// Session length is measured from the stored "start_session" timestamp. That
					// timestamp is removed afterwards so the next launch starts a new session.
					long timeLiveSession = System.currentTimeMillis() - Preference.getLong(activity, "start_session", 0);
					Log.d(TAG, "onDestroy");
					CaldaZaSDK.getInstance().endSession(timeLiveSession);
					Preference.remove(activity, "start_session");
					Preference.remove(activity, "shared_pref_show_dashboard");
					System.gc();
					// System.exit ends the whole process, so statements after it in this method do
					// not run.
					System.exit(0);
				}
				
				@Override
				public void onCancelClick(View view) {
					Preference.remove(activity, "shared_pref_show_dashboard");
					// Dispatched to mMessageReceiver's float_button branch, which decides from its
					// own checks whether the button comes back.
					Intent intent = new Intent("com.caldaza.broadcast");
					intent.putExtra("category", "float_button");
					LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
				}
			}).show(activity.getFragmentManager(), "tag_fragment_confirm");
		} else {
			new CaldaZaConfirmDialog(activity, Res.string(activity, R.string.message_exit), activity.getString(R.string.ok), Res.string(activity, R.string.cancel), new CaldaZaConfirmDialog.EventListener() {
				@Override
				public void onConfirmClick(View view) {
					long timeLiveSession = System.currentTimeMillis() - Preference.getLong(activity, "start_session", 0);
					Log.d(TAG, "onDestroy");
					CaldaZaSDK.getInstance().endSession(timeLiveSession);
					Preference.remove(activity, "start_session");
					System.gc();
					System.exit(0);
					Preference.remove(activity, "shared_pref_show_dashboard");
				}
				
				@Override
				public void onCancelClick(View view) {
					Preference.remove(activity, "shared_pref_show_dashboard");
					Intent intent = new Intent("com.caldaza.broadcast");
					intent.putExtra("category", "float_button");
					LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
				}
			}).show(activity.getFragmentManager(), "tag_fragment_confirm");
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Opens the web payment screen without a state value.
 */
public void payment() {
	payment(null);
}

/**
 * The checks run in order: dashboard open, config missing (fetch it and stop), hello showing, not
 * logged in. Only when all pass does it open the payment page. A non-empty state is added as a
 * query parameter. Example: "abc" gives URL_PAYMENT + "?state=abc". Here KEY_DATA is wrapped in an
 * array, unlike the object used by login().
 */
public void payment(String state) {
	try {
		Log.i(TAG, "payment:" + state);
		if (CaldaZaHelper.isShowingDashboard()) {
			Log.d(TAG, "payment: CaldaZaHelper.isShowingDashboard()=true, not allow show payment");
			return;
		}
		if (GameConfigManager.getInstance().getGameConfig() == null) {
			getGameInfoRemote();
		} else if (isShowingHello) {
			Log.d(TAG, "showingHello");
		} else if (!isLoggedIn()) {
			Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
		} else {
			CaldaZaHelper.hideFloatButton();
			String paymentUrl = Constants.URL_PAYMENT;
			if (!TextUtils.isEmpty(state)) {
				paymentUrl += "?state=" + state;
			}
			Log.d(TAG, paymentUrl);
			Intent intent = new Intent(activity, CaldaZaActivity.class);
			intent.putExtra(CaldaZaActivity.KEY_DATA, "[{'action':'" + paymentUrl + "'}]");
			activity.startActivity(intent);
			FunTrackingUtil.getInstance().trackOpenFormPayment(currentActivity);
			new Thread(new Runnable() {
				@Override
				public void run() {
					EventClientManager.getInstance(activity).saveEventClient("normal", "ft_payment_opened", null);
				}
			}).start();
			// Closes the offer wall, if it is open, so it does not sit above the payment screen.
			if (offerWall.isShowing()) {
				offerWall.close();
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

public void paymentNative() {
	paymentNative(null);
}

/**
 * Shows the in-app payment dialog in place of opening an activity, with both floating buttons
 * hidden while it is open. On dismissal the float button returns only when the hide-float-button
 * preference and the dashboard both allow it. The notification button returns when the config's
 * isShowLogo is set.
 */
public void paymentNative(String state) {
	Log.i(TAG, "payment:" + state);
	if (GameConfigManager.getInstance().getGameConfig() == null) {
		getGameInfoRemote();
	} else {
		if (!isLoggedIn()) {
			try {
				Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				CaldaZaHelper.hideFloatButton();
				CaldaZaHelper.hideNotiFloatButton();
				FragmentManager fragmentManager = activity.getFragmentManager();
				CaldaZaPayDialogFragment payDialogFragment = new CaldaZaPayDialogFragment();
				payDialogFragment.show(fragmentManager, "dialog_payment");
				// Marks a dialog as open so that float-button broadcasts and ad popups hold back
				// until it closes.
				isShowSocialDialog = true;
				payDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Log.d(TAG, "alo alo 2 : " + Utils.isDashboardEnabled(activity));
						// Defaults to true: no stored value means the user has not hidden the
						// button.
						boolean isNotHideFloatButton = Preference.getBoolean(activity, "shared_pref_hide_float_button", true);
						boolean isEnableDashboard = Utils.isDashboardEnabled(activity);
						Log.d(TAG, "isNotHideFloatButton: " + isNotHideFloatButton);
						Log.d(TAG, "isEnableDashboard: " + isEnableDashboard);
						// The flag is cleared before the checks below, so in practice they depend
						// only on the preference, the dashboard state and isShowLogo.
						isShowSocialDialog = false;
						if (!isShowSocialDialog && isNotHideFloatButton && isEnableDashboard) {
							CaldaZaHelper.showFloatButton();
						}
						
						boolean isShowLogo = GameConfigManager.getInstance().getGameConfig().getEx().isShowLogo();
						if (!isShowSocialDialog && isShowLogo) {
							CaldaZaHelper.showNotiFloatButton();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

/**
 * Returns {vip, vipImage}. Both become "" when the user has no VIP image, even if a VIP value was
 * set. If the user info is missing, the exception is caught and the elements stay null.
 */
public String[] funShow() {
	UserInfo.User user;
	String[] fun = new String[2];
	try {
		user = GameConfigManager.getInstance().getUserInfo().getUser();
		if (user.getVip() != null) {
			fun[0] = user.getVip();
		}
		if (user.getVipImage() != null) {
			fun[1] = user.getVipImage();
		} else {
			fun[0] = "";
			fun[1] = "";
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	return fun;
}

/**
 * Same checks as payment(), then shows the URL in the fragment that has a back button.
 */
public void topRankUrl(String urlTopRank) {
	try {
		if (CaldaZaHelper.isShowingDashboard()) {
			Log.d(TAG, "payment: CaldaZaHelper.isShowingDashboard()=true, not allow show toprank");
			return;
		}
		if (GameConfigManager.getInstance().getGameConfig() == null) {
			getGameInfoRemote();
		} else if (isShowingHello) {
			Log.d(TAG, "showingHello");
		} else if (!isLoggedIn()) {
			Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
		} else {
			showFragmentHaveBackButton(urlTopRank, false);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Has no hello check of its own because showFragment does that check.
 */
public void customUrl(String customUrl) {
	try {
		if (CaldaZaHelper.isShowingDashboard()) {
			Log.d(TAG, "payment: CaldaZaHelper.isShowingDashboard()=true, not allow show customUrl social funvip");
			return;
		}
		if (GameConfigManager.getInstance().getGameConfig() == null) {
			getGameInfoRemote();
		} else if (!isLoggedIn()) {
			Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
		} else {
			showFragment(customUrl, false);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Shows a web dialog for the URL under the tag "tag_fragment". If one is already attached it only
 * loads the new URL in it, and otherwise a new fragment is added. Empty or null URLs are only
 * logged.
 */
private void showFragment(String url, boolean shouldRedirect) {
	try {
		if (isShowingHello) {
			Log.d(TAG, "showingHello");
			return;
		}
		if (url != null && !url.equals("")) {
			FragmentManager fragmentManager = activity.getFragmentManager();
			// This tag is also used by showFragmentHaveBackButton, so the fragment found may be of
			// either class.
			CaldaZaSocialDialogFragment socialDialogFragment = (CaldaZaSocialDialogFragment) fragmentManager.findFragmentByTag("tag_fragment");
			CaldaZaHelper.hideFloatButton();
			isShowSocialDialog = true;
			if (socialDialogFragment == null) {
				CaldaZaSocialDialogFragment dialogFragment = new CaldaZaSocialDialogFragment(new MUrl(url, shouldRedirect));
				dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// The button comes back only if the dialog flag is still set, so code that
						// cleared it first keeps the button hidden.
						if (isShowSocialDialog && Preference.getBoolean(activity, "shared_pref_hide_float_button", true) &&
							Utils.isDashboardEnabled(activity)) {
							CaldaZaHelper.showFloatButton();
							Preference.remove(activity, "shared_pref_show_dashboard");
						}
						isShowSocialDialog = false;
					}
				});
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.add(dialogFragment, "tag_fragment");
				// commitAllowingStateLoss lets the fragment be added even after the activity has
				// saved its state. The cost is that the addition is not kept if that state is
				// restored.
				ft.commitAllowingStateLoss();
			} else {
				try {
					socialDialogFragment.loadUrlWithMobHeaders(new MUrl(url, shouldRedirect));
				} catch (InterruptedException | ExecutionException e) {
					e.printStackTrace();
				}
			}
			
		} else {
			Log.d(TAG, "url null");
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Same flow as showFragment but with the back-button fragment class, and without the hello check.
 */
private void showFragmentHaveBackButton(String url, boolean shouldRedirect) {
	try {
		if (url != null && !url.equals("")) {
			FragmentManager fragmentManager = activity.getFragmentManager();
			CaldaZaHaveBackButtonFragment socialDialogFragment = (CaldaZaHaveBackButtonFragment) fragmentManager.findFragmentByTag("tag_fragment");
			CaldaZaHelper.hideFloatButton();
			isShowSocialDialog = true;
			if (socialDialogFragment == null) {
				CaldaZaHaveBackButtonFragment dialogFragment = new CaldaZaHaveBackButtonFragment(new MUrl(url, shouldRedirect));
				dialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						if (isShowSocialDialog && Preference.getBoolean(activity, "shared_pref_hide_float_button", true) &&
							Utils.isDashboardEnabled(activity)) {
							CaldaZaHelper.showFloatButton();
							Preference.remove(activity, "shared_pref_show_dashboard");
						}
						isShowSocialDialog = false;
					}
				});
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.add(dialogFragment, "tag_fragment");
				ft.commitAllowingStateLoss();
			} else {
				try {
					socialDialogFragment.loadUrlWithMobHeaders(new MUrl(url, shouldRedirect));
				} catch (InterruptedException | ExecutionException e) {
					e.printStackTrace();
				}
			}
			
		} else {
			Log.d(TAG, "url null");
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Tells the listener the login form was closed, then runs the same close as close().
 */
public void closeFormLogin() {
	if (mListener != null) {
		mListener.onLoginFormClose();
	}
	close();
}

/**
 * Closes the dashboard and carries on with the popup queue.
 */
public void close() {
	close(true);
}

/**
 * Broadcasts "dashboard_close" and adds a float-button entry to the queue. With showNextPopup set
 * it drains the queue at once. Login success passes false and then empties the queue, so the only
 * lasting effect there is the broadcast.
 */
private void close(boolean showNextPopup) {
	try {
		Intent intent = new Intent("com.caldaza.broadcast");
		intent.putExtra("category", "dashboard_close");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		queuePopups.add(POPUP_FLOAT_BUTTON);
		if (showNextPopup) {
			showPopup();
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Sends the character's area and role to the server, and tags later client events with the same
 * four values.
 */
public void setUserConfig(String areaId, String areaName, String roleId, String roleName) {
	try {
		Log.i(TAG, "setUserConfig: area_id=" + areaId + ";role_id=" + roleId + ";area_name=" + areaName + ";role_name=" + roleName);
		new SaveCharacterTask(areaId, areaName, roleId, roleName).execute();
		EventClientManager.getInstance(activity).setCaldazaRoleId(roleId);
		EventClientManager.getInstance(activity).setCaldazaRoleName(roleName);
		EventClientManager.getInstance(activity).setCaldazaAreaId(areaId);
		EventClientManager.getInstance(activity).setCaldazaAreaName(areaName);
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * The only login test used across this class: a non-empty stored access token.
 */
public boolean isLoggedIn() {
	return !TextUtils.isEmpty(GameConfigManager.getInstance().getAccessToken());
}

/**
 * Reached through the "mobOpenOfferWall" broadcast. Checks run in order: offline (toast), config
 * missing (fetch it), dashboard disabled, not logged in. Only then does it open the offer wall
 * activity. The offer wall object is created lazily. Its listener is attached even when a check
 * after the config step fails, hiding the float button when an ad opens and asking for it again
 * when it closes.
 */
private void showOfferWall() {
	try {
		if (!Utils.isOnline(activity)) {
			Toast.makeText(activity, activity.getResources().getString(R.string.error_network), Toast.LENGTH_LONG).show();
			return;
		}
		if (offerWall == null) {
			offerWall = new OfferWallFragment(activity);
		}
		if (GameConfigManager.getInstance().getGameConfig() == null) {
			getGameInfoRemote();
			return;
		}
		if (!Utils.isDashboardEnabled(activity)) {
			Log.i(TAG, "Dashboard is disabled");
			return;
		}
		if (!isLoggedIn()) {
			Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
		} else {
			CaldaZaHelper.hideFloatButton();
			Intent intent = new Intent(activity, CaldaZaActivity.class);
			intent.putExtra(CaldaZaActivity.KEY_DATA, "offerwall");
			activity.startActivity(intent);
			if (offerWall.isShowing()) {
				offerWall.close();
			}
		}
		offerWall.setAdListener(new AdListener() {
			
			@Override
			public void onAdOpened() {
				CaldaZaHelper.hideFloatButton();
			}
			
			@Override
			public void onAdClosed() {
				Intent intent = new Intent("com.caldaza.broadcast");
				intent.putExtra("category", "float_button");
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			}
			
			@Override
			public void onAdLoaded() {
			
			}
			
			@Override
			public void onAdLoadedError(int errorCode, String message) {
			
			}
		});
	} catch (Exception e) {
		e.printStackTrace();
	}

}

/**
 * Fetches user info with the stored token. On success it stores the info, runs the wrapper
 * listener (which builds the popup queue), registers the Firebase token and saves any float-button
 * timer settings. If the server forces a logout, local popups and gift code are cleared and a
 * server logout is sent. If the fetch fails, it logs out and reports error 10000.
 */
private void handleLogin() {
	try {
		GetInfoAfterAuthenTask getInfoAfterAuthenTask = new GetInfoAfterAuthenTask(new GetInfoAfterAuthenTask.Listener() {
			@Override
			public void onSuccess(UserInfo userInfo) {
				try {
					GameConfigManager.getInstance().setUserInfo(userInfo);
					if (userInfo != null) {
						String accountId = GameConfigManager.getInstance().getUserInfo().getUser().getAccountId();
						String accessToken = GameConfigManager.getInstance().getAccessToken();
						// mListener is the wrapper from setCaldaZaListener(), which builds the
						// popup queue.
						mListener.onLoginSuccessful(accountId, accessToken);
						String refreshedToken = FirebaseInstanceId.getInstance().getToken();
						Log.d(TAG, "Firebase Token/regId: " + refreshedToken);
						MobFirebaseInstanceIDService.getInstance().sendRegistrationToServer(refreshedToken);
						if (userInfo.isEnableTimer()) {
							// lưu config timer
							FloatButtonTimerHelper.enableFloatButtonTimer(activity, userInfo.isEnableTimer());
							// Timer data is saved as JSON only when the timer is enabled. A
							// disabled timer leaves any earlier saved settings in place.
							FloatButtonTimerHelper.saveFloatButtonTimer(activity, new Gson().toJson(userInfo.getTimerData()));
						}
						clickLogout = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void forceLogout() {
				clickLogout = false;
				isLogout = true;
				
				// The gift code is removed on KitKat and older and only hidden on newer versions.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
					CmdDashboard.getInstance().removeGC();
				} else {
					CmdDashboard.getInstance().hideGiftCode();
				}
				queuePopups.clear();
				isLogoutClick = true;
				new LogoutTask(new LogoutTask.OnLogoutSuccessfulListener() {
					@Override
					public void onLogoutSuccessfull(final String message) {
						if (mListener != null) {
							try {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mListener.onLogoutSucessful(message);
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}).execute();
			}
			
			@Override
			public void onFailure(Throwable fail) {
				CaldaZaSDK.this.logout(true);
				mListener.onError(10000, "Unable to login to CaldaZa server");
			}
		});
		
		getInfoAfterAuthenTask.execute();
	} catch (Exception e) {
		e.printStackTrace();
	}
	// These lines run right after the task starts and before any callback. A later forceLogout can
	// still set isLogout back to true.
	clickLogout = false;
	isLogout = false;
	CmdDashboard.getInstance().removeGC();
}


/**
 * Takes the head of the queue, removes it and acts on it. Hello shows the banner and carries on
 * when it hides. Link opens a webview dialog and stops. NTFS is skipped. Float button enables and
 * broadcasts, then carries on. Ads schedules a show one second later, then carries on. Unknown
 * names are dropped. While the hello banner is up, nothing is taken. Example after login: [hello,
 * ntfs, float_button] shows hello, then about 4.5 s later skips ntfs and shows the button.
 */
public void showPopup() {
	if (queuePopups == null || queuePopups.isEmpty()) return;
	if (isShowingHello) return;
	try {
		String popupName = queuePopups.get(0);
		Log.d(TAG, "Show popup: " + popupName);
		queuePopups.remove(0); // remove first element
		if (POPUP_HELLO.equalsIgnoreCase(popupName)) {
			// Once countShowHello has reached 2, the hello entry is removed without showing
			// anything, and the queue does not continue until showPopup is called again.
			if (countShowHello < 2) {
				CaldaZaSDK.getInstance().showHello(CaldaZaSDK.activity, 4000L, new Runnable() {
					@Override
					public void run() {
						// The hello banner finishing is what allows logout() to work after a
						// normal login.
						loginProcessDone = true;
						showPopup();
						Log.d(TAG, "showHello 3:");
					}
				});
			}
			
		} else if (POPUP_LINK.equals(popupName)) {
			// The link popup does not call showPopup, so any entries after it wait for a later
			// call, for example from close().
			saveRead=true;
			CaldaZaDialogWebviewFragment linkDialog=  new CaldaZaDialogWebviewFragment(activity,true,saveRead);
			linkDialog.show(activity.getFragmentManager(), "dialog webview");
			Preference.save(activity, "save_ads", true);
			
		} else if (POPUP_NTFS.equalsIgnoreCase(popupName)) {
			Log.d(TAG, "showHello 3 go here ");
			showPopup();
		} else if (POPUP_FLOAT_BUTTON.equalsIgnoreCase(popupName)) {
			shouldShowFloatButton = true;
			
			Intent intent = new Intent("com.caldaza.broadcast");
			intent.putExtra("category", "float_button");
			LocalBroadcastManager.getInstance(CaldaZaSDK.activity).sendBroadcast(intent);
			showPopup();
		} else if (POPUP_ADS.equalsIgnoreCase(popupName)) {
			Log.d(TAG, "go inside POPUP_ADS");
			shouldShowFloatButton = true;
			if (popupAd == null) {
				popupAd = new PopupAd(CaldaZaSDK.activity);
				if (adStatus != StatusAd.AD_LOADING || adStatus != StatusAd.AD_OPENED) {
					popupAd.loadAd();
				}
			}
			// new Handler() binds to the calling thread's Looper, so this branch needs a thread
			// that has one, such as the main thread.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "showPopup Ads");
					// The ad goes back on the queue when it cannot be drawn over the app, the
					// offer wall is open or another dialog is showing, so a later showPopup tries
					// again. If the user is not logged in or the ad is not loaded, the entry is
					// dropped.
					if (!Utils.canDrawOverApp(activity)) {
						queuePopups.add(POPUP_ADS);
					} else {
						if (isLoggedIn() && adStatus == StatusAd.AD_LOADED) {
							if (!offerWall.isShowing()) {
								if (!isShowSocialDialog) {
									adStatus = StatusAd.AD_SHOWING;
									popupAd.show();
								} else {
									queuePopups.add(POPUP_ADS);
								}
							} else {
								queuePopups.add(POPUP_ADS);
							}
						}
					}
				}
			}, 1000);

			showPopup();
		}
		
	} catch (Exception e) {
		e.printStackTrace();
	}
}


/**
 * Wraps the host's listener so this class can act before forwarding. On login it sets ad and event
 * user IDs, starts the notice timer, rebuilds the popup queue and tracks the login. On payment it
 * tracks revenue. Errors are only logged and not forwarded. Logout and form-close are passed
 * straight through. Replacing the listener replaces the wrapper too.
 */
public void setCaldaZaListener(final CaldaZaListener listener) {
	this.mListener = new CaldaZaListener() {
		@Override
		public void onLoginSuccessful(String accountId, String accessToken) {
			try {
				String userId = GameConfigManager.getInstance().getUserInfo().getUser().getUserId();
				try {
					AppsFlyerLib.getInstance().setCustomerUserId(userId);
					Log.d(TAG, "onLoginSuccessful: appsflyer UID: " + AppsFlyerLib.getInstance().getAppsFlyerUID(getApplicationContext()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Allows exactly one hello greeting for this login; see countShowHello.
				countShowHello = 1;
				Log.i(TAG, "OnLoginListener::onLoginSuccessful");
				Log.i(TAG, "accountID = " + accountId);
				if (userId != null) {
					AdsManager.setUserId(userId);
					// The instance is created with a context before the static setUserId is called
					// on it.
					EventClientManager.getInstance(CaldaZaSDK.getApplicationContext());
					EventClientManager.setUserId(userId);
				}
				runTimerCheckNotificationInGame();
				// Only the "dashboard_close" broadcast from this call has a lasting effect,
				// because the entry it adds is cleared on the next lines.
				close(false);
				CaldaZaHelper.hideFloatButton();
				queuePopups.clear();
				// Order of the new queue: hello, then the link popup when the mob ads config shows
				// it, then notifications if any are stored, then the float button.
				queuePopups.add(POPUP_HELLO); 
				Log.i(TAG, "is_show :  " + GameConfigManager.getInstance().getMobAds().is_show());
				if (GameConfigManager.getInstance().getMobAds().is_show()) {
					queuePopups.add(POPUP_LINK); 
				}
				if (NotificationUtils.hasNtf(CaldaZaSDK.activity)) {
					queuePopups.add(POPUP_NTFS);
				}
				queuePopups.add(POPUP_FLOAT_BUTTON);
				// The popup ad is loaded only when the link popup is not used. doLoadPopupAds also
				// needs the "shared_pref_show_ads" preference and an existing popupAd.
				if (!GameConfigManager.getInstance().getMobAds().is_show()) {
					doLoadPopupAds();
				}
				
				showPopup();
				try {
					FunTrackingUtil.getInstance().trackLoginSuccess(CaldaZaSDK.activity);
					new Thread(new Runnable() {
						@Override
						public void run() {
							EventClientManager.getInstance(getApplicationContext()).saveEventClient("start", "af_login", null);
						}
					}).start();
				} catch (Exception e) {
				}
				// The host's own listener runs last, after the queue is built and tracking has
				// started. If any step above throws, it gets onError(-1, ...) in place of this
				// call.
				listener.onLoginSuccessful(accountId, accessToken);
			} catch (Exception e) {
				e.printStackTrace();
				listener.onError(-1, e.getMessage());
			}
			
		}
		
		@Override
		public void onPaySuccessful(String userId, String orderId, String orderProduct, String orderInfo, String orderTime,
		                            String platformPrice, String gamePrice, String status, String gameRoleId, String gameAreaId, String isSandbox) {
			try {
				// platformPrice is treated as hundredths. Example: "499" becomes 4.99, reported
				// with currency USD. A null or non-numeric price throws and skips tracking, but
				// the host is still told about the payment below.
				double revenue = 0.01 * Double.parseDouble(platformPrice);
				final HashMap<String, Object> eventValue = new HashMap<>();
				eventValue.put("af_revenue", revenue);
				eventValue.put("af_content_type", "category_rev");
				eventValue.put("af_content_id", "123456");
				eventValue.put("af_currency", "USD");
				eventValue.put("af_order_id", orderId);
				FunTrackingUtil.getInstance().trackPaymentSuccess(activity, eventValue);
				new Thread(new Runnable() {
					@Override
					public void run() {
						EventClientManager.getInstance(activity).saveEventClient("normal", "af_purchase", eventValue);
					}
				}).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			listener.onPaySuccessful(userId, orderId, orderProduct, orderInfo, orderTime,
				platformPrice, gamePrice, status, gameRoleId, gameAreaId, isSandbox);
			// Stops ads from loading on resume after a purchase, until the host activity is
			// destroyed.
			isShowAds = false;
		}
		
		@Override
		public void onError(int code, String message) {
			try {
				Log.d(TAG, "onError CaldaZaListener: " + message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onLoginFormClose() {
			listener.onLoginFormClose();
		}
		
		@Override
		public void onLogoutSucessful(String message) {
			listener.onLogoutSucessful(message);
		}
	};
}

/**
 * Reports a session length to tracking through the last seen activity.
 */
public void endSession(long timeLiveSession) {
	Log.i(TAG, "endSession");
	FunTrackingUtil.getInstance().trackSession(currentActivity, timeLiveSession);
}

/**
 * The config gives the session time in minutes. Example: 5 gives 300,000 ms, and 0 falls back to
 * 600,000 ms (10 minutes). This throws if no config is loaded yet.
 */
public long getTimeLiveSession() {
	long timeSession = GameConfigManager.getInstance().getGameConfig().getTimeSession() * 60L * 1000L;
	if (timeSession == 0) {
		timeSession = 600000;
	}
	return timeSession;
}

/**
 * Starts one ad load and then waits. If a load is running, an ad is open or showing, or one is
 * already loaded, it only drains the queue. When the listener reports a load, a POPUP_ADS entry is
 * queued and shown. A failed load or a closed ad moves the state so that the next call loads
 * again.
 */
private void doLoadPopupAds() {
	try {
		if (!Preference.getBoolean(activity, "shared_pref_show_ads", false))
			return;
		if (popupAd == null)
			return;
		if (adStatus == StatusAd.AD_LOADING || adStatus == StatusAd.AD_OPENED || adStatus == StatusAd.AD_SHOWING || adStatus == StatusAd.AD_LOADED) {
			showPopup();
			return;
		}
		popupAd.loadAd();
		adStatus = StatusAd.AD_LOADING;
		Log.d(TAG, "Ads loading....");
		popupAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Log.d(TAG, "Ads loaded!");
				adStatus = StatusAd.AD_LOADED;
				queuePopups.add(POPUP_ADS);
				showPopup();
			}
			
			@Override
			public void onAdClosed() {
				Log.d(TAG, "onAdClosed");
				adStatus = StatusAd.AD_CLOSED;
			}
			
			@Override
			public void onAdOpened() {
				Log.d(TAG, "onAdOpened ");
				adStatus = StatusAd.AD_OPENED;
			}
			
			@Override
			public void onAdLoadedError(int errorCode, String message) {
				Log.d(TAG, "Load ad error: " + message);
				adStatus = StatusAd.AD_ERROR;
			}

			
		});
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Registers the shake listener at normal delay, but only if init found an accelerometer.
 */
public void registerSensor() {
	
	try {
		Log.d(TAG, "isShowAds " + accelerometerPresent + " , " + accelerometerPresent);
		if (accelerometerPresent) {
			if (accelerometerPresent) {
				sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	
}

/**
 * Safe to call when nothing is registered, because it only checks that an accelerometer exists.
 */
public void unRegisterSensor() {
	try {
		if (accelerometerPresent) {
			sensorManager.unregisterListener(accelerometerListener);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Keeps the first item for each id and keeps the order. Example: ids [3, 1, 3, 2] give [3, 1, 2].
 * The list passed in is changed in place and also returned.
 */
private ArrayList<NtfModel> removeDuplicateWithOrder(ArrayList<NtfModel> arrList) {
	Set<Integer> set = new HashSet<>();
	List<NtfModel> newList = new ArrayList<>();
	for (NtfModel item : arrList) {
		if (set.add(item.getId())) {
			newList.add(item);
		}
	}
	arrList.clear();
	arrList.addAll(newList);
	return arrList;
}

/**
 * Cancels a config request that is still running, then starts a new one. On success in validation
 * mode it first runs the overlay-permission flow. A null game shows the retry dialog. Otherwise it
 * stores the config, makes a new offer wall and popup ad (replacing older ones), and logs in at
 * once if a token is already stored.
 */
private void getGameInfoRemote() {
	try {
		if (mGetInfoBeforeAuthenTask != null && !mGetInfoBeforeAuthenTask.isCancelled()) {
			mGetInfoBeforeAuthenTask.cancel(true);
		}
		mGetInfoBeforeAuthenTask = new GetInfoBeforeAuthenTask(new GetInfoBeforeAuthenTask.Listener() {
			@Override
			public void onSuccess(final Game gameInfo, boolean isValidationMode) {
				if (isValidationMode) {
					CaldaZaSDK.isValidationMode = isValidationMode;
					Log.e("THAM DINH CONFIG:", "" + isValidationMode); // In ra xem có thẩm định hay không
					requestOverlayPermission(activity);
				}
				if (gameInfo == null) {
					onGetGameInfoRemoteFailed();
				} else {
					GameConfigManager.getInstance().setGameConfig(gameInfo);
					offerWall = new OfferWallFragment(activity);
					popupAd = new PopupAd(CaldaZaSDK.activity);
					if (isLoggedIn()) { // User is logged in before
						CaldaZaSDK.getInstance().handleLogin();
					}
				}
			}
			
			@Override
			public void onFailure(Throwable fail) {
				fail.printStackTrace();
				onGetGameInfoRemoteFailed();
			}
		});
		mGetInfoBeforeAuthenTask.execute();
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Shows a dialog that cannot be cancelled. Retry requests the config again, and exit sends the
 * user to the home screen without finishing the activity.
 */
private void onGetGameInfoRemoteFailed() {
	try {
		AlertDialog.Builder builder = new AlertDialog.Builder(Utils.getContextThemeWrapper(activity));
		builder.setCancelable(false);
		builder.setMessage(Res.string(activity, R.string.unable_to_connect));
		builder.setPositiveButton(Res.string(activity, R.string.retry), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getGameInfoRemote();
			}
		});
		builder.setNegativeButton(Res.string(activity, R.string.exit), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}
		});
		builder.show();
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Adds incoming notices to listNoti and starts scrolling the first one from the argument. When
 * listNoti is empty, the caller's list object becomes listNoti, so removals made while scrolling
 * also change the caller's list. The argument must not be empty, because its first element is read
 * outside any try block.
 */
public void showTextScroll(ArrayList<IngameNoti> message) {
	
	if (isShowingHello) {
		return;
	}
	if (listNoti.size() == 0) {
		listNoti = message;
	} else {
		listNoti.addAll(message);
	}
	showTextScroll(CaldaZaSDK.activity, 1, null, message.get(0));
}

/**
 * Notices waiting to scroll, head first. startScrollingText removes each one when it finishes.
 */
private ArrayList<IngameNoti> listNoti = new ArrayList<>();

/**
 * Replaces any running poll timer with a new one. While logged in, it fetches in-game notices,
 * appends them and scrolls the head. Any notice view left over from before is removed from the
 * host's content view. Every activity pause cancels this timer, and it starts again only on login
 * success.
 */
private void runTimerCheckNotificationInGame() {
	try {
		if (scrollTextTimer != null) {
			scrollTextTimer.cancel();
			scrollTextTimer = null;
		}
		scrollTextTimer = new Timer();
		// A cancelled TimerTask can't be scheduled again, so each new Timer gets a new task.
			scrollTextTimerTask = new MobTimerTask(activity, new Runnable() {
				@Override
				public void run() {
					if (isLoggedIn()) {
						new GetIngameNotificationTask(activity, new GetIngameNotificationTask.Listener() {
							
							@Override
							public void onSuccess(ArrayList<IngameNoti> result) {
								if (result.size() == 0) {
									return;
								}
								CaldaZaSDK.this.listNoti.addAll(result);
								showTextScroll(activity, 1, null, listNoti.get(0));
							}
							
							@Override
							public void onFailure(Throwable fail) {
								fail.printStackTrace();
							}
						}).execute();
					}
					
				}
			});
		ViewGroup rootView = (ViewGroup) CaldaZaSDK.activity.findViewById(android.R.id.content);
		if (viewNotice != null) {
			rootView.removeView(viewNotice);
		}
		// The first poll happens 10 minutes after scheduling, not right away, and then every 10
		// minutes.
		scrollTextTimer.schedule(scrollTextTimerTask, PERIOD_TO_SEND_REQUEST_GET_NOTI, PERIOD_TO_SEND_REQUEST_GET_NOTI);
	} catch (Exception e) {
		e.printStackTrace();
	}
}


/**
 * Runs on the UI thread. The shared notice view is inflated once, and its strip is sized to four
 * fifths of the content width. Example: width 1080 gives 864, and scrolling starts at x = 864 +
 * 108 = 972. If a notice is already scrolling, the message is only added as a hidden TextView.
 * Otherwise the lists are reset, the view is attached and scrolling starts.
 */
public void showTextScroll(final Activity activity, final int numberOfTimesItRepeat, final Runnable runnableAfterHideTextScroll,
                           final IngameNoti message) {
	try {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
				LayoutInflater inflater = LayoutInflater.from(activity);
				if (viewNotice == null) {
					viewNotice = inflater.inflate(R.layout.layout_notice, null);
				}
				if (scrollTextLayout == null) {
					scrollTextLayout = viewNotice.findViewById(R.id.layoutNotiIngame);
					LinearLayout.LayoutParams scrollTextLayoutParams = (LinearLayout.LayoutParams) scrollTextLayout.getLayoutParams();
					// Integer division happens before the multiply. Example: a width of 1001 gives
					// 200 × 4 = 800, not 800.8.
					scrollTextLayoutParams.width = rootView.getWidth() / 5 * 4;
					Log.i("Layout Width", scrollTextLayoutParams.width + " | ScreenWidth: " + rootView.getWidth());
				}
				TextView txtNoti = viewNotice.findViewById(R.id.txt_notice);
				Rect bounds = new Rect();
				Paint textPaint = txtNoti.getPaint();
				final long scrollTextLayoutWidth = rootView.getWidth() / 5 * 4;
				// While one notice scrolls, new ones wait as hidden TextViews until
				// startScrollingText reaches them.
				if (isScrollingText) {
					initScrollView(message, textPaint, bounds, scrollTextLayout);
				} else {
					textViews = new ArrayList<>();
					scrollAnimIndex = 0;
					scrollAnimRepeatCount = 0;
					initScrollView(message, textPaint, bounds, scrollTextLayout);
					rootView.addView(viewNotice);
					final int scrollTextStartPoint = rootView.getWidth() / 5 * 4 + rootView.getWidth() / 10;
					startScrollingText(textViews.get(scrollAnimIndex), scrollTextLayoutWidth, scrollTextStartPoint, runnableAfterHideTextScroll, numberOfTimesItRepeat);
				}
			}
		});
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Only acts while a notice is scrolling. It removes the notice view, starting the top_out
 * animation first when asked, and clears isScrollingText so the next showTextScroll starts fresh.
 */
public void hideTextScroll(final Activity activity, boolean useAnimation) {
	try {
		Log.e("HERE", "Hiding ");
		final ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
		if (isScrollingText) {
			if (useAnimation) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.top_out);
						animation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							
							}
							
							@Override
							public void onAnimationEnd(Animation animation) {
							
							}
							
							@Override
							public void onAnimationRepeat(Animation animation) {
							
							}
						});
						if (viewNotice != null) {
							viewNotice.startAnimation(animation);
							rootView.removeView(viewNotice);
						}
					}
				});
			} else {
				try {
					if (viewNotice != null) {
						rootView.removeView(viewNotice);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			isScrollingText = false;
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Makes one single-line white 16sp TextView from the notice's HTML. Its width is set to the
 * measured text width, so it can slide fully off the strip. Type 1 asks for confirmation and then
 * opens the link in a browser. Type 2 opens it in an in-game dialog. Other types get no click
 * action. The view is added hidden and becomes visible only when its scroll starts.
 */
private void initScrollView(final IngameNoti message, Paint textPaint, Rect bounds, FrameLayout scrollTextLayout) {
	try {
		Spanned spannedText = Html.fromHtml(message.getText());
		TextView textView = new TextView(activity);
		// The width is measured with the paint of the layout's txt_notice view, not with the new
		// view's own 16sp paint.
		textPaint.getTextBounds(String.valueOf(spannedText), 0, spannedText.length(), bounds);
		final int widthOfText = bounds.width();
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		textView.setTextColor(Color.WHITE);
		textView.setLayoutParams(new FrameLayout.LayoutParams(widthOfText, ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setText(spannedText);
		switch (message.getType()) {
			// open the link in a browser
			case 1: {
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							CaldaZaHelper.hideFloatButton();
							final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setMessage(R.string.open_with_browser)
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.getLink())));
									}
								})
								.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
							builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									CaldaZaHelper.showFloatButton();
								}
							});
							builder.create().show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				break;
			}
			// open the link in an in-game dialog
			case 2: {
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FragmentManager fragmentManager = activity.getFragmentManager();
						new DialogInGameFragment(message.getLink()).show(fragmentManager, "Show Dialog Ingame");
					}
				});
				break;
			}
		}
		textViews.add(textView);
		scrollTextLayout.addView(textView);
		textView.setVisibility(View.GONE);
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Moves the view from startPoint to minus its own width at constant speed. Duration = 6 × (strip
 * width + text width) × (3 / density). Example: strip 864, text 400, density 3 gives 6 × 1264 × 1
 * = 7,584 ms, and density 2 gives 11,376 ms. With numberOfTimesItRepeat 1, the notice crosses
 * twice, because the count check runs after each pass.
 */
private void startScrollingText(final TextView textView, final long scrollTextLayoutWidth, final float startPoint,
                                final Runnable runAfterHideTextScroll, final int numberOfTimesItRepeat) {
	try {
		scrollAnimRepeatCount++;
		if (!isScrollingText) {
			isScrollingText = true;
		}
		textView.setVisibility(View.VISIBLE);
		textView.setX(startPoint);
		float scale = 1.0f;
		try {
			scale = 3.0f / activity.getResources().getDisplayMetrics().density;
		} catch (Exception e) {
			e.printStackTrace();
		}
		final long duration = (long) (6 * (scrollTextLayoutWidth + textView.getLayoutParams().width) * scale);
		durationOfOneScrollingTextNow = duration;
		Log.i("ScrollText Infor", "Text: " + textView.getText().toString());
		scrollTextAnimation = ObjectAnimator.ofFloat(textView, "x", -textView.getLayoutParams().width);
		scrollTextAnimation.setDuration(duration);
		scrollTextAnimation.setInterpolator(new LinearInterpolator());
		scrollTextAnimation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				try {
					textView.setVisibility(View.GONE);
					// The count is increased before each pass, so passes go on while it is at most
					// numberOfTimesItRepeat.
					if (scrollAnimRepeatCount <= numberOfTimesItRepeat) {
						startScrollingText(textViews.get(scrollAnimIndex), scrollTextLayoutWidth, startPoint, runAfterHideTextScroll, numberOfTimesItRepeat);
						Log.e("Scroll", "1");
					} else {
						// When a notice is done, the strip is hidden and the notice and its view
						// are removed from index 0. The next notice then starts fresh after 5
						// seconds. When none are left, the optional callback runs.
						CaldaZaSDK.this.hideTextScroll(activity, true);
						listNoti.remove(scrollAnimIndex);
						textViews.remove(scrollAnimIndex);
						scrollAnimRepeatCount = 0;
						if (listNoti.size() > 0) {
							Log.e("Scroll", "2");
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									if (listNoti != null && listNoti.size() > 0) {
										CaldaZaSDK.this.showTextScroll(activity, 1, null, listNoti.get(scrollAnimIndex));
									}
								}
							}, PERIOD_BETWEEN_TWO_NOTIFICATION);
						} else {
							Log.e("Scroll", "3");
							CaldaZaSDK.this.hideTextScroll(activity, true);
							if (runAfterHideTextScroll != null) {
								runAfterHideTextScroll.run();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Recorded just before start so that a resume can work out how far this pass has gone.
		startPointOfOneScrollingTextNow = System.currentTimeMillis();
		scrollTextAnimation.start();
	} catch (Exception e) {
		e.printStackTrace();
	}
	
}

/**
 * Greets the user with the default 3,000 ms timeout and no follow-up.
 */
public void showHello(Activity activity) {
	showHello(activity, DEFAULT_HELLO_TIMEOUT, null);
}

/**
 * Shows a greeting banner with the user's name and, when the coin count is above 0, a coin row
 * with the title and "+coin". The hide is posted for timeout + 500 ms. Example: 4,000 gives 4,500
 * ms. It returns when there is no activity or a banner is already up. A missing user throws before
 * the banner is built, but the hide and follow-up still run.
 */
public void showHello(final Activity activity, final long timeout, final Runnable runAfterHideHello) {
	if (activity == null) {
		return;
	}
	try {
		if (isShowingHello) {
			return;
		}
		final String username = GameConfigManager.getInstance().getUserInfo().getUser().getUserName();
		Log.i(TAG, "showHello:" + username);
		activity.runOnUiThread(new Runnable() {
			@Override
			@SuppressLint("InflateParams")
			public void run() {
				try {
					Utils.hideLoading();
					ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
					LayoutInflater inflater = LayoutInflater.from(activity);
					helloView = inflater.inflate(R.layout.layout_processing, null);
					TextView txtStatus = helloView.findViewById(R.id.txt_status);
					txtStatus.setText(Res.string(activity, R.string.hello) + ", " + username);
					try {
						UserInfo userInfo = GameConfigManager.getInstance().getUserInfo();
						String title = userInfo.getTitle();
						int coin = userInfo.getCoin();
						
						if (coin > 0) {
							helloView.findViewById(R.id.layout_mobcoin).setVisibility(View.VISIBLE);
							TextView txtActivity = helloView.findViewById(R.id.txt_mobcoin_activity);
							txtActivity.setText(title);
							TextView txtMobCoinValue = helloView.findViewById(R.id.txt_mobcoin_value);
							txtMobCoinValue.setText("+" + coin);
						} else {
							helloView.findViewById(R.id.layout_mobcoin).setVisibility(View.GONE);
						}
					} catch (Exception ignored) {
					}
					// helloView is static and replaced on each call, so hideHello removes
					// whichever banner came last.
					rootView.addView(helloView);
					final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.top_in);
					helloView.startAnimation(animation);
					isShowingHello = true;
					countShowHello += 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	} catch (Exception e) {
		e.printStackTrace();
	}
	try {
		// new Handler() binds to the calling thread's Looper, so callers must be on a thread that
		// has one.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				hideHello(activity, true);
				if (runAfterHideHello != null) {
					runAfterHideHello.run();
				}
			}
		}, timeout + 500);
		
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Clears the showing flag at once, so the popup queue may go on before the exit animation ends.
 * With animation, the view is removed from the content view when the animation ends.
 */
public void hideHello(final Activity activity, boolean useAnimation) {
	isShowingHello = false;
	countShowHello += 1;
	if (useAnimation) {
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.top_out);
					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
							rootView.removeView(helloView);
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						
						}
					});
					helloView.startAnimation(animation);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	} else {
		try {
			ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
			rootView.removeView(helloView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

/**
 * AD_SHOWING is set by showPopup, and the other states are set by the ad listener attached in
 * doLoadPopupAds.
 */
private enum StatusAd {
	AD_INIT,
	AD_LOADING,
	AD_OPENED,
	AD_LOADED,
	AD_CLOSED,
	AD_ERROR,
	AD_SHOWING
}

/**
 * Runs only in validation mode and with an activity. If the overlay permission is missing and the
 * dialog was not shown before, it asks for it. If the permission is held, it shows the
 * notification button while the app counts as foreground, and broadcasts a float_button request.
 */
private void requestOverlayPermission(Activity activity) {
	try {
		Log.i(TAG, "Alex Doe : requestOverlayPermission");
		if (activity != null) {
			if (!isValidationMode) {
				return;
			}
			if (!isGrantedPermission(activity)) {
				if (!CaldaZaHelper.didShowPermissionDialog) {
					showDialogRequestOverlayPermission();
				}
				
			} else {
				if (isInForeground()) {
					showNotiFloatButton();
				}
				Intent intent = new Intent("com.caldaza.broadcast");
				intent.putExtra("category", "float_button");
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			}
		}
		
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Explains the overlay permission in a dialog that cannot be cancelled. Accepting refreshes
 * canDraw and, on O and later, watches the overlay app-op so canDraw becomes true as soon as
 * access is granted. It then opens the system overlay settings for this package with request code
 * 999, which onActivityResult sends back to requestOverlayPermission.
 */
private void showDialogRequestOverlayPermission() {
	try {
		AlertDialog.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
		} else {
			builder = new AlertDialog.Builder(activity);
		}
		String appName = activity.getApplicationInfo().
			loadLabel(activity.getPackageManager()).toString();
		builder.setTitle(activity.getString(R.string.attention_overlay))
			.setMessage(String.format(activity.getString(R.string.overlay_message), appName))
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				@SuppressLint({"NewApi"})
				public void onClick(DialogInterface dialog, int which) {
					canDraw = Settings.canDrawOverlays(activity);
					Intent intentSetting = null;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						final AppOpsManager manager = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
						// One watcher at a time: the one from an earlier acceptance is stopped first.
						if (onOpChangedListener != null) {
							manager.stopWatchingMode(onOpChangedListener);
						}
						onOpChangedListener = new AppOpsManager.OnOpChangedListener() {
							@Override
							public void onOpChanged(String op, String packageName) {
								// Only a change to the overlay operation for this package counts.
								if (activity.getPackageName().equals(packageName) && "android:system_alert_window".equals(op)) {
									canDraw = true;
								}
							}
						};
						manager.startWatchingMode("android:system_alert_window", null, onOpChangedListener);
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						intentSetting = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
					}
					dialog.dismiss();
					// Cleared on acceptance so that the check after returning from settings can
					// show the dialog again if access is still missing.
					CaldaZaHelper.didShowPermissionDialog = false;
					activity.startActivityForResult(intentSetting, 999);
				}
			})
			.setCancelable(false)
			.setIcon(activity.getApplicationInfo().icon)
			.show();
		CaldaZaHelper.didShowPermissionDialog = true;
		
	} catch (Exception e) {
		e.printStackTrace();
	}
}

public boolean isShowingLogoutPopup() {
	return isShowingLogoutPopup;
}

/**
 * Receives events for every activity in the app. Events for other activities only update
 * currentActivity and the poll timer. Work that touches receivers, cookies, the sensor and the
 * float button is limited to the host activity.
 */
private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks
	= new Application.ActivityLifecycleCallbacks() {
	
	private final String TAG = Application.ActivityLifecycleCallbacks.class.getSimpleName();
	
	@Override
	public void onActivityPaused(Activity activity) {
		try {
			Log.i(TAG, "onActivityPaused:" + activity.getClass().getSimpleName());
			// Any pause counts, and the count is never reset, so after the first pause every stop
			// starts the session timer.
			pauseCount++;
			currentActivity = activity;
			// Notice polling stops on any activity pause and does not restart on resume.
			if (scrollTextTimer != null) {
				scrollTextTimer.cancel();
			}
			scrollTextTimer = null;
			if (scrollTextTimerTask != null) {
				scrollTextTimerTask.cancel();
			}
			// Foreground state lives in preferences so that isInForeground can read it.
			changeInForegroundStatus(false);
			hideNotiFloatButton();
			if (activity.equals(CaldaZaSDK.activity)) {
				CmdDashboard.getInstance().hideGiftCode();
				CaldaZaHelper.hideFloatButton();
				CookieSyncManager.getInstance().stopSync();
				// Broadcasts sent while the host is paused are dropped by this receiver, and only
				// mGlobalMessageReceiver still gets them.
				LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiver);
				
				// Absent counts as false here. The shake sensor stays registered through the pause
				// only when the preference is stored as true.
				boolean isNotHideFloatButton = Preference.getBoolean(activity, "shared_pref_hide_float_button", false);
				
				if (!isNotHideFloatButton) {
					CaldaZaSDK.getInstance().unRegisterSensor();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityStopped(Activity activity) {
		try {
			Log.i(TAG, "onActivityStopped:" + activity.getClass().getSimpleName());
			if (activity.equals(CaldaZaSDK.activity)) {
				CaldaZaHelper.hideFloatButton();
			}
			if (pauseCount != 0) {
				Log.d(TAG, "onActivity Go here");
				long timeSession = getTimeLiveSession();
				// The interval equals the total, so only onFinish matters. It reports the session
				// length timeSession ms after each stop, and nothing here cancels it on resume.
				// pauseCount is nonzero only after a pause, which always comes before a stop.
				new CountDownTimer(timeSession, timeSession) {
					@Override
					public void onTick(long millisUntilFinished) {
					}
					
					@Override
					public void onFinish() {
						// Session length is measured from the stored start timestamp when the
						// countdown finishes, not from when the activity stopped.
						final long time = System.currentTimeMillis()
							- Preference.getLong(activity, "start_session", 0);
						endSession(time);
					}
				}.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		try {
			Log.i(TAG, "onActivityCreated:" + activity.getClass().getSimpleName());
			currentActivity = activity;
			if (activity.equals(CaldaZaSDK.activity)) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityDestroyed(Activity activity) {
		try {
			Log.i(TAG, "onActivityDestroyed:" + activity.getClass().getSimpleName());
			if (activity.equals(CaldaZaSDK.activity)) {
				
				// The end event is saved on this thread, and only when a token exists.
				if (isLoggedIn()) {
					EventClientManager.getInstance(activity).saveEventClient("end", null, null);
				}
				
				// Destroying a host activity with either of these names leaves isShowAds as it is,
				// while any other host re-enables ads.
				if (activity.getClass().getSimpleName().equals("CaldaZaActivity") || activity.getClass().getSimpleName().equals("FacebookActivity")) {
				} else {
					isShowAds = true;
				}
				Log.i(TAG, "removeAllCookie");
			
				// After the host is destroyed, login and payment broadcasts are no longer
				// received.
				LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mGlobalMessageReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResumed(Activity activity) {
		try {
			Log.i(TAG, "onActivityResumed:" + activity.getClass().getSimpleName());
			currentActivity = activity;
			// start() and then setCurrentPlayTime seek the scroll to the elapsed wall-clock time.
			// Example: 3,000 ms into a 7,584 ms pass jumps to 3,000 ms. If more time than the pass
			// length has gone by, the animation plays from the beginning.
			if (isScrollingText && scrollTextAnimation != null) {
				long delta = System.currentTimeMillis() - startPointOfOneScrollingTextNow;
				scrollTextAnimation.start();
				if (delta < durationOfOneScrollingTextNow) {
					scrollTextAnimation.setCurrentPlayTime(delta);
					
				}
			}
			changeInForegroundStatus(true);
			
			if (activity.equals(CaldaZaSDK.activity)) {
				Log.d(TAG, "menu-id onActivityResumed:" + menuId);
				// Each host resume retries the config fetch while no config is loaded.
				if (GameConfigManager.getInstance().getGameConfig() == null) {
					getGameInfoRemote();
				}
				if (isValidationMode == true) {
					requestOverlayPermission(CaldaZaSDK.activity);
				}
				// Registered on resume and removed on pause, so float-button and dashboard
				// broadcasts only act while the host is in front.
				LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver,
					new IntentFilter("com.caldaza.broadcast"));
				CookieSyncManager.getInstance().startSync();
				// The float button is asked for on every host resume, unless the dashboard is
				// open.
				if (!Preference.getBoolean(CaldaZaSDK.activity, "shared_pref_show_dashboard", false)) {
					Intent intent = new Intent("com.caldaza.broadcast");
					intent.putExtra("category", "float_button");
					LocalBroadcastManager.getInstance(CaldaZaSDK.activity).sendBroadcast(intent);
				}

				Log.d(TAG, "shouldShowPopup:" + shouldShowPopup);
				// Drained once, and the flag is cleared so later resumes do not drain again.
				if (shouldShowPopup) {
					showPopup();
					shouldShowPopup = false;
				}
				// check show Ads when resume app
				Log.e(TAG, "isShowAds: " + isShowAds + " , " + Preference.getBoolean(activity, "shared_pref_hide_float_button", false));
				// Ads are loaded on resume only for a logged-in user who has not just paid and
				// when the link popup is not used.
				if (isLoggedIn()) {
					if (isShowAds) {
						if (!GameConfigManager.getInstance().getMobAds().is_show()) {
							Log.e(TAG, "Go inside :" + isShowAds);
							doLoadPopupAds();
						}
					}
				}
				
				if (!isLogout) {
					CmdDashboard.getInstance().showGiftCode();
				}
				
				// Absent counts as false, so by default the shake sensor is registered on resume.
				boolean isNotHideFloatButton = Preference.getBoolean(activity, "shared_pref_hide_float_button", false);
				
				if (!isNotHideFloatButton) {
					CaldaZaSDK.getInstance().registerSensor();
				}
				
				if (isShowingLogoutPopup) {
					Intent intent = new Intent("com.caldaza.broadcast");
					intent.putExtra("category", "float_button");
					LocalBroadcastManager.getInstance(CaldaZaSDK.activity).sendBroadcast(intent);
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("InlinedApi")
	private void requestReadExternalPermission() {
		if (!PermissionUtils.hasPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
			PermissionUtils.requestPermission(CaldaZaSDK.activity, android.Manifest.permission.READ_EXTERNAL_STORAGE);
		}
	}
	
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		try {
			if (activity.equals(CaldaZaSDK.activity)) {
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityStarted(Activity activity) {
		try {
			Log.i(TAG, "onActivityStarted:" + activity.getClass().getSimpleName());
			currentActivity = activity;
			if (activity.equals(CaldaZaSDK.activity)) {
			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	int pauseCount = 0;
};
/**
 * Only logs orientation changes. 1 and 2 are the platform's portrait and landscape values, and
 * nothing else is changed.
 */
private ComponentCallbacks mComponentCallbacks = new ComponentCallbacks() {
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			Log.d(TAG, "onConfigurationChanged");
			if (newConfig.orientation == 2 || newConfig.orientation == 1) {
				Log.d(TAG, "onConfigurationChanged : " + newConfig.orientation + " , " + !Preference.getBoolean(activity, "shared_pref_show_dashboard",
					false));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onLowMemory() {
	
	}
};

/**
 * Receives "com.caldaza.broadcast" only between the host activity's resume and pause. Dispatch is
 * by the "category" extra, and unknown categories are ignored.
 */
private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "BroadcastReceiver::onReceive");
		try {
			String category = intent.getStringExtra("category");
			Log.e(TAG, "category:" + category);
			if (category != null) {
				if ("float_button".equalsIgnoreCase(category)) {
					try {
						String message = intent.getStringExtra("message");
						Log.d(TAG, "message:" + message);
						// The "hide" message always hides the button. Any other message, or none,
						// goes through the show checks below.
						if ("hide".equalsIgnoreCase(message)) {
							CaldaZaHelper.hideFloatButton();
						} else {
							Log.d(TAG, "alo alo : " + !Preference.getBoolean(activity, "shared_pref_show_dashboard",
								false));
							// The button is shown only with a config, a logged-in user, the offer
							// wall closed, the dashboard enabled, the queue's float-button step
							// done and no dialog open.
							if (GameConfigManager.getInstance().getGameConfig() != null && isLoggedIn() && !offerWall.isShowing() && Utils.isDashboardEnabled(CaldaZaSDK.activity) &&
								shouldShowFloatButton && !isShowSocialDialog) {
								Log.d(TAG, "vao day : " + GameConfigManager.getInstance().isHasUnreadNotifications() + " , " + Preference.getBoolean(activity, "shared_pref_hide_float_button", true) + " , " + !Preference.getBoolean(activity,
									"shared_pref_show_dashboard", false));
								// Unread notifications are attached to the button when the user
								// has not hidden it and the dashboard is closed, after removing
								// duplicate ids and entries without a title.
								if (GameConfigManager.getInstance().isHasUnreadNotifications()) {
									if (Preference.getBoolean(activity, "shared_pref_hide_float_button", true) && !Preference.getBoolean(activity,
										"shared_pref_show_dashboard", false)) {
										ArrayList<NtfModel> listNtf = new ArrayList<>();
										ArrayList<NtfModel> arrNotification = NotificationUtils.getNtfs(activity);
										ArrayList<NtfModel> listFinal = removeDuplicateWithOrder(arrNotification);
										
										for (int i = 0; i < listFinal.size(); i++) {
											NtfModel ntfModel = new NtfModel();
											ntfModel.setId(listFinal.get(i).getId());
											ntfModel.setTitle(listFinal.get(i).getTitle());
											ntfModel.setNoti(listFinal.get(i).getNoti());
											if (ntfModel.getTitle() != null) {
												listNtf.add(ntfModel);
											}
										}
										Log.d(TAG, "notify floatbutton " + listNtf.size());
										CaldaZaHelper.notifyFloatButton(listNtf, false);
									}
								}
								
								long currTime = Calendar.getInstance().getTimeInMillis();
								long dismissTime = Preference.getLong(activity, "shared_pref_float_button_dismiss_time", -1);
								Log.d(TAG, "dismissTime : " + dismissTime);
								// No stored dismiss time means the user never dismissed it, so the
								// button is shown and the rest is skipped.
								if (dismissTime < 0) {
									Log.d(TAG, "Xin chao ");
									CaldaZaHelper.showFloatButton();
									return;
								}
								long diffInMilliseconds = currTime - dismissTime;
								
								// Whole hours, by integer division. Example: 25.5 hours logs 25.
								LogUtils.log(activity, TAG, String.format("total time float button dismissed: %s hours", diffInMilliseconds / (60L * 60L * 1000L)));
								
								// Example: dismissed 23 hours ago stays hidden here, and dismissed
								// 24 or more hours ago is shown and both dismissal preferences are
								// cleared.
								if (diffInMilliseconds >= TIMEOUT_DISMISS_FLOAT_BUTTON) {
									Log.d(TAG, "Xin chao 1 ");
									CaldaZaHelper.showFloatButton();
									Preference.remove(activity, "shared_pref_float_button_dismiss_time");
									Preference.remove(activity, "shared_pref_hide_float_button");
								}
								if (Preference.getBoolean(activity, "shared_pref_hide_float_button", true)) {
									Log.d(TAG, "vao day hooo");
									CaldaZaHelper.showFloatButton();
								}
							
								boolean isNotHideFloatButton = Preference.getBoolean(activity, "shared_pref_hide_float_button", false);
								
								// When the button is hidden by preference, the shake sensor stays
								// on so a shake can bring it back.
								if (!isNotHideFloatButton) {
									CaldaZaSDK.getInstance().registerSensor();
								}
							}
						}
						
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if ("show_float_button".equalsIgnoreCase(category)) {
					try {
						String message = intent.getStringExtra("message");
						Log.d(TAG, "message:" + message);
						if ("hide".equalsIgnoreCase(message)) {
							CaldaZaHelper.hideFloatButton();
						} else {
							Log.d(TAG, "vl : " + Utils.isDashboardEnabled(activity));
							if (GameConfigManager.getInstance().getGameConfig() != null && isLoggedIn() && !offerWall.isShowing() && Utils.isDashboardEnabled(CaldaZaSDK.activity) &&
								shouldShowFloatButton && !isShowSocialDialog) {
								// Uses the centred placement, which is the one the shake gesture
								// asks for.
								CaldaZaHelper.showFloatButtonCenter();
							}
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if ("gcm".equalsIgnoreCase(category)) {
					try {
						Log.d(TAG, "alexdoe " + !Preference.getBoolean(activity, "shared_pref_show_dashboard", false) + " , " + Preference.getBoolean(activity, "shared_pref_hide_float_button", true));
						
						// The same checks as float_button, except the queue flag, plus the
						// dashboard closed and the button not hidden by the user.
						if (GameConfigManager.getInstance().getGameConfig() != null && isLoggedIn() && !offerWall.isShowing() && Utils.isDashboardEnabled(CaldaZaSDK.activity) && !Preference.getBoolean(
							CaldaZaSDK.activity, "shared_pref_show_dashboard", false) && Preference.getBoolean(activity,
							"shared_pref_hide_float_button", true)) {
							
							String id = intent.getStringExtra("id");
							Log.d(TAG, "id gcm: " + id);
							
							// A missing or non-numeric id throws here, and the catch then also
							// skips the timer and GIF extras below.
							int idNtf = Integer.parseInt(intent.getStringExtra("id"));
							String title = intent.getStringExtra("title");
							boolean noti = Boolean.parseBoolean((intent.getStringExtra("noti")));
							
							ArrayList<NtfModel> listNtf = new ArrayList<>();
							NtfModel ntfModel = new NtfModel();
							ntfModel.setId(idNtf);
							ntfModel.setTitle(title);
							ntfModel.setNoti(noti);
							if (ntfModel.getTitle() != null) {
								listNtf.add(ntfModel);
							}
							CaldaZaHelper.notifyFloatButton(listNtf, true);
						}
						// nhận broadcast show game timer
						if (intent.getBooleanExtra("show-timer", false)) {
							CaldaZaHelper.showTimer();
						}
						
						// nhận broadcast show gif frame
						if (intent.getBooleanExtra("play_gif", false)) {
							GifHelper.playGif(activity);
						}
						
						// The frames are fetched before playback is asked for.
						if (intent.hasExtra("gif_data")) {
							String dataGif = intent.getStringExtra("gif_data");
							GifData gifData = GifData.parse(dataGif);
							GifHelper.fetchFramesImage(activity, gifData);
							GifHelper.playGif(activity);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				} else if ("mobOpenOfferWall".equalsIgnoreCase(category)) {
					showOfferWall();
				} else if ("mobOpenFanPage".equalsIgnoreCase(category)) {
					try {
						String id = intent.getStringExtra("data");
						CmdDashboard.getInstance().mobOpenFBFanpage(activity, id);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				} else if ("mobOpenGroup".equalsIgnoreCase(category)) {
					try {
						String id = intent.getStringExtra("data");
						CmdDashboard.getInstance().mobOpenFBGroup(activity, id);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if ("mobOpenBrowser".equalsIgnoreCase(category)) {
					try {
						String id = intent.getStringExtra("data");
						CmdDashboard.getInstance().mobOpenBrowser(activity, id);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if ("CaldaZaUpgradeDialog.btnUpgradeInfo".equalsIgnoreCase(category)) {
					// Handled on the next host resume, which then drains the popup queue once.
					shouldShowPopup = true;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
};

/**
 * Registered in init and removed only when the host is destroyed, so it also runs while the host
 * is paused. "login" fetches user info. "payment" passes results to the wrapper listener, with
 * failures reported as error 10002. "reload" marks CaldaZaActivity to reload.
 */
private BroadcastReceiver mGlobalMessageReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "GlobalMessageReceiver::onReceive");
		try {
			String category = intent.getStringExtra("category");
			Log.d(TAG, "GlobalMessageReceiver::onReceive " + category);
			if (category != null) {
				if ("login".equalsIgnoreCase(category)) {
					handleLogin();
				}
				else if ("payment".equalsIgnoreCase(category)) {
					final boolean status = intent.getBooleanExtra("status", false);
					
					if (status) {
						final String userId = intent.getStringExtra("user_id");
						final String orderId = intent.getStringExtra("order_id");
						final String orderProduct = intent.getStringExtra("order_product");
						final String orderInfo = intent.getStringExtra("order_info");
						final String orderTime = intent.getStringExtra("order_time");
						final String platformPrice = intent.getStringExtra("platform_price");
						final String gamePrice = intent.getStringExtra("game_price");
						final String state = intent.getStringExtra("state");
						final String gameRoleId = intent.getStringExtra("game_role_id");
						final String gameAreaId = intent.getStringExtra("game_area_id");
						final String isSandbox = intent.getStringExtra("is_sandbox");
						
						// Goes through the wrapper from setCaldaZaListener(), which tracks revenue
						// before forwarding.
						CaldaZaSDK.this.mListener.onPaySuccessful(userId, orderId, orderProduct, orderInfo, orderTime,
							platformPrice, gamePrice, state, gameRoleId, gameAreaId, isSandbox);
					}
					else {
						String message = intent.getStringExtra("message");
						CaldaZaSDK.this.mListener.onError(10002, message);
					}
					
				} else if ("reload".equalsIgnoreCase(category)) {
					CaldaZaActivity.shouldReload = true;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
};

/**
 * Does nothing if the notification button is already showing, so repeated permission checks do not
 * stack buttons.
 */
private void showNotiFloatButton() {
	if (CaldaZaHelper.isShowingNotiFloatButton()) {
		return;
	}
	CaldaZaHelper.showNotiFloatButton();
	Log.e("noti", "is showing --------------------------------");
}

public void hideNotiFloatButton() {
	CaldaZaHelper.hideNotiFloatButton();
}

/**
 * Below Android M the permission counts as granted. On M through N it asks Settings directly. On O
 * and later it returns the cached canDraw, which is updated by init, by accepting the permission
 * dialog and by the app-op watcher.
 */
public boolean isGrantedPermission(Context context) {
	boolean isGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		isGranted = canDraw;
	}
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
		isGranted = Settings.canDrawOverlays(context);
	}
	return isGranted;
}

private void changeInForegroundStatus(boolean isForegroundState) {
	// Stored in preferences under "isInForeground", with false on any pause and true on any
	// resume.
	Preference.save(activity, "isInForeground", isForegroundState);
}

/**
 * Defaults to true when nothing is stored yet. It returns false only if reading the preference
 * throws.
 */
private boolean isInForeground() {
	try {
		return Preference.getBoolean(activity, "isInForeground", true);
	} catch (Exception e) {
		e.printStackTrace();
	}
	return false;
}
}
