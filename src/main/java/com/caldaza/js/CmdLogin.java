/*
 * Handles login commands from the web login form. Guest, Google and Facebook logins record a click
 * event, obtain a device id or provider token, and load a platform URL carrying it into the form's
 * WebView, so the platform page finishes the login. When the page reports success through
 * mobLoginSuccess, the token is stored in GameConfigManager, a register or login event is tracked,
 * a local "login" broadcast is sent and the form closes. mobUpgradeFacebook instead calls the
 * platform itself and reloads the open pages on success. Sign-in errors from Google or Facebook
 * are only logged.
 */
package com.caldaza.js;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.caldaza.api.RestfulApi;
import com.caldaza.component.FacebookManager;
import com.caldaza.component.GameConfigManager;
import com.caldaza.component.GoogleAuthManager;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.gui.CaldaZaWebFragment;
import com.caldaza.gui.dialog.CaldaZaDialogWebviewFragment;
import com.caldaza.model.LoginResponse;
import com.caldaza.utils.Constants;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.FunTrackingUtil;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONObject;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class CmdLogin {

    private static String TAG = "CmdLogin";
    /**
     * Created lazily by getInstance; the class holds no other state, so every call works only with
     * its arguments.
     */
    private static CmdLogin INSTANCE = null;

    private CmdLogin() {
    }

    public static CmdLogin getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CmdLogin();
        }
        return INSTANCE;
    }

    /**
     * "Play now": the platform makes or finds the guest account of this device.
     */
    void mobLoginGuest(Activity activity, CaldaZaWebFragment webFragment, String params) {
        Log.i(TAG, "mobLoginGuest:" + params);
        trackLoginClick(activity, Constants.REGISTER_PLAY_NOW, "guest");
        // Called on the JavaBridge thread, where the blocking advertising-id lookup is allowed.
        String deviceId = DeviceUtils.getAdvertisingID(activity);
        // Uri.encode percent-escapes the id so characters such as spaces or colons cannot break
        // the query string.
        loadInForm(webFragment, Constants.URL_RECEIVE_MAC_ADDRESS + "?device_id=" + Uri.encode(deviceId));
    }

    void mobLoginGoogleAccount(Activity activity, CaldaZaWebFragment webFragment, String params) {
        Log.i(TAG, "mobLoginGoogleAccount:" + params);
        // Both Google commands run the same flow and record the same click event.
        loginGoogle(activity, webFragment);
    }

    void mobLoginGooglePlay(Activity activity, CaldaZaWebFragment webFragment, String params) {
        Log.i(TAG, "mobLoginGooglePlay:" + params);
        loginGoogle(activity, webFragment);
    }

    private void loginGoogle(final Activity activity, final CaldaZaWebFragment webFragment) {
        trackLoginClick(activity, Constants.REGISTER_GOOGLE_SIGNIN, "google");
        // The Google sign-in is started from the UI thread; its callback passes the token and
        // email on to the form.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleAuthManager.getInstance().login(activity, new GoogleAuthManager.GooglePlusResultCallback() {
                    @Override
                    public void onLoginSuccess(GoogleSignInAccount currentPerson, String accessToken) {
                        // Both values are encoded separately, so an email with "+" or "@" survives
                        // as a query value.
                        loadInForm(webFragment, Constants.URL_LOGIN_GOOGLE_ACCOUNT + "?token=" + Uri.encode(accessToken)
                                + "&email=" + Uri.encode(currentPerson.getEmail()));
                    }

                    @Override
                    public void onLoginError(String error) {
                        Log.i(TAG, "Google login error: " + error);
                    }
                });
            }
        });
    }

    void mobLoginFacebook(final Activity activity, final CaldaZaWebFragment webFragment, String params) {
        Log.i(TAG, "mobLoginFacebook:" + params);
        trackLoginClick(activity, Constants.REGISTER_FACE_BOOK, "facebook");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FacebookManager.getInstance().login(activity, new FacebookManager.FacebookResultCallback() {
                    @Override
                    public void onLoginSuccess(String userId, String accessToken) {
                        // Only the access token goes to the platform; the Facebook user id is not
                        // used.
                        loadInForm(webFragment, Constants.URL_RECEIVE_ACCESS_TOKEN + "?access_token=" + Uri.encode(accessToken));
                    }

                    @Override
                    public void onLoginError(String error) {
                        Log.i(TAG, "Facebook login error: " + error);
                    }
                });
            }
        });
    }

    /**
     * Links the logged-in guest account to Facebook. The platform answers a new token for the same
     * account; the open page is then reloaded with it.
     */
    void mobUpgradeFacebook(final Activity activity, final CaldaZaWebFragment webFragment,
                            final CaldaZaDialogWebviewFragment dialogWebviewFragment, String params) {
        Log.i(TAG, "mobUpgradeFacebook:" + params);
        HashMap<String, Object> map = new HashMap<>();
        // Tracked as a register click with VALUE "guest", the account type being upgraded, unlike
        // the plain logins, which track a login click.
        map.put("VALUE", "guest");
        FunTrackingUtil.getInstance().trackRegisterClick(activity, Constants.REGISTER_FACE_BOOK, map);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FacebookManager.getInstance().login(activity, new FacebookManager.FacebookResultCallback() {
                    @Override
                    public void onLoginSuccess(String userId, String accessToken) {
                        RestfulApi.getInstance().upgradeToFacebook(accessToken).enqueue(new Callback<LoginResponse>() {
                            @Override
                            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                final LoginResponse body = response.body();
                                // Success needs a body, a status of exactly "0" and a non-empty
                                // token; Retrofit gives a null body for non-2xx answers, which
                                // shows the fallback text.
                                if (body == null || !"0".equals(body.getStatus()) || TextUtils.isEmpty(body.getAccessToken())) {
                                    final String message = body != null ? body.getMessage() : "Upgrade failed";
                                    Log.i(TAG, "upgradeToFacebook refused: " + message);
                                    // The refusal text is shown in a toast, which must be made on
                                    // the UI thread.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    return;
                                }
                                // The new token is stored before the reload is posted, and the
                                // register success is tracked under "facebook".
                                GameConfigManager.getInstance().setAccessToken(body.getAccessToken());
                                FunTrackingUtil.getInstance().trackRegisterSuccess(activity, "facebook");
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Either page may be null; each one present is reloaded.
                                        if (webFragment != null) {
                                            webFragment.reload();
                                        }
                                        if (dialogWebviewFragment != null) {
                                            dialogWebviewFragment.reload();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Call<LoginResponse> call, Throwable t) {
                                // Network failures are only logged; the user sees no message.
                                Log.i(TAG, "upgradeToFacebook failed: " + t);
                            }
                        });
                    }

                    @Override
                    public void onLoginError(String error) {
                        Log.i(TAG, "Facebook login error: " + error);
                    }
                });
            }
        });
    }

    /**
     * params: {"access_token":"T","account_id":"A","platform":"guest|google|facebook","is_new":true|false}
     */
    void mobLoginSuccess(Activity activity, CaldaZaWebFragment webFragment,
                         CaldaZaDialogWebviewFragment dialogWebviewFragment, String params) {
        Log.i(TAG, "mobLoginSuccess:" + params);
        try {
            JSONObject jsonObj = new JSONObject(params);
            // A missing access_token throws and is printed, so nothing is stored, tracked or
            // broadcast; platform falls back to "".
            String accessToken = jsonObj.getString("access_token");
            String platform = jsonObj.optString("platform");
            GameConfigManager.getInstance().setAccessToken(accessToken);
            // is_new defaults to false, so a page that omits it is tracked as a login, not a
            // registration.
            if (jsonObj.optBoolean("is_new", false)) {
                FunTrackingUtil.getInstance().trackRegisterSuccess(activity, platform);
            } else {
                FunTrackingUtil.getInstance().trackLoginSuccessFromWeb(activity, platform);
            }
            // Uses the same broadcast action as the offer-wall command, told apart by the "login"
            // category.
            Intent intent = new Intent("com.caldaza.broadcast");
            intent.putExtra("category", "login");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            // A dialog form is dismissed; otherwise the activity closes only when it is a
            // CaldaZaActivity, and any other host keeps the page open.
            if (dialogWebviewFragment != null) {
                dialogWebviewFragment.dismiss();
            } else if (activity instanceof CaldaZaActivity) {
                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void trackLoginClick(Activity activity, String event, String platform) {
        HashMap<String, Object> map = new HashMap<>();
        // The platform name goes under the VALUE key, matching the upgrade's register-click event.
        map.put("VALUE", platform);
        FunTrackingUtil.getInstance().trackLoginClick(activity, event, map);
    }

    private void loadInForm(CaldaZaWebFragment webFragment, String url) {
        Log.i(TAG, "load: " + url);
        // With no fragment the URL is only logged and nothing is loaded.
        if (webFragment != null) {
            webFragment.loadUrl(url);
        }
    }
}
