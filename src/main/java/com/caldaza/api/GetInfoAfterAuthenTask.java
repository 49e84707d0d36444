/*
 * Fetches the signed-in player's account data and applies it to local SDK state. doInBackground
 * only builds a signed token and enqueues the request, then returns at once. The real work happens
 * in the Retrofit callback. A 200 response with a body is decoded and parsed as JSON. When
 * saveLogin is set, the callback stores notifications, the menu, the dashboard and ads flags,
 * timer settings and popup ad settings in GameConfigManager and Preference, then reports the
 * parsed UserInfo through the Listener. A 403 asks the listener to force a logout, and other
 * outcomes report a failure.
 */
package com.caldaza.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.caldaza.CaldaZaSDK;
import com.caldaza.component.GameConfigManager;
import com.caldaza.model.EncodedResponse;
import com.caldaza.model.MobAds;
import com.caldaza.model.MobMenu;
import com.caldaza.model.NtfModel;
import com.caldaza.model.TimerData;
import com.caldaza.model.UserInfo;
import com.caldaza.utils.EncryptionUtils;
import com.caldaza.utils.NotificationUtils;
import com.caldaza.utils.Preference;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetInfoAfterAuthenTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = GetInfoAfterAuthenTask.class.getName();

    /**
     * Which method runs depends on the HTTP status and on whether parsing succeeds. onSuccess may
     * receive null when the response carries no userInfo.
     */
    public interface Listener {
        void onSuccess(UserInfo userInfo);
        void onFailure(Throwable e);
        void forceLogout();
    }

    /**
     * May be null, so every call site checks it before notifying.
     */
    private Listener callback;

    public GetInfoAfterAuthenTask(Listener callback) {
        this.callback = callback;
    }
    @Override
    protected Void doInBackground(Void... voids) {
        // The signed string built from the application context is sent as the request token.
        String token = EncryptionUtils.getSignedString(CaldaZaSDK.getApplicationContext());
        RestfulApi.getInstance().getInfoAfterAuthen(token).enqueue(new Callback<EncodedResponse>() {
            @Override
            public void onResponse(Call<EncodedResponse> call, retrofit2.Response<EncodedResponse> response) {

                try {
                    Context context =  CaldaZaSDK.getApplicationContext();
                    UserInfo userInfo = null;
                    Log.d("TAG", "code : " + response.code());
                    // Only a 200 with a body is parsed. For example, a 200 whose body is null
                    // skips this branch, fails the 403 test, and ends in onFailure with a bare
                    // Exception.
                    if (response.code() == 200 && response.body() != null) {
                        String data = response.body().getDecodedData();

                        try {

                            JSONObject jsonObject = new JSONObject(data);
                            Log.d(TAG, "onResponse: "+jsonObject);
                            // When saveLogin is missing, or holds anything other than "true" or
                            // "1", all nested processing is skipped. Stored menu and preferences
                            // are left as they were, and onSuccess still fires with a null
                            // userInfo.
                            if (jsonObject.has("saveLogin")){
                                String value = jsonObject.getString("saveLogin");
                                if (value.equals("true") || value.equals("1")) {

                                    // getting user info
                                    if (jsonObject.has("userInfo")) {
                                        String userInfoData = jsonObject.getString("userInfo");
                                        userInfo = UserInfo.parse(userInfoData);
                                    }

                                    // getting ntf
                                    if (jsonObject.has("ntf")) {
                                        // getString returns the array's JSON text, which is then
                                        // parsed again as a JSONArray.
                                        String ntf = jsonObject.getString("ntf");

                                        JSONArray array = new JSONArray(ntf);
                                        ArrayList<NtfModel> list = new ArrayList<>();
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject object = array.getJSONObject(i);

                                            // Entries without id or noti are skipped, as are
                                            // entries whose noti is false. A listed entry missing
                                            // title throws JSONException, which reports onFailure,
                                            // but entries saved before it stay saved.
                                            if (object.has("id") && object.has("noti")) {
                                                boolean noti = object.getBoolean("noti");
                                                if (noti){
                                                    NtfModel model = new NtfModel();
                                                    model.setId(object.getInt("id"));
                                                    model.setTitle(object.getString("title"));
                                                    model.setNoti(object.getBoolean("noti"));

                                                    list.add(model);

                                                    // Save
                                                    NotificationUtils.addNtf(context, model);
                                                    // Set once for every entry stored from this
                                                    // response.
                                                    GameConfigManager.getInstance().setHasUnreadNotifications(true);
                                                }
                                            }
                                        }

                                        // The stored list is read back, so the unread flag is also
                                        // raised by earlier stored entries even when this response
                                        // added none. The flag is never cleared here.
                                        ArrayList<NtfModel> listNtf = NotificationUtils.getNtfs(context);
                                        if (listNtf.size() > 0) {
                                            GameConfigManager.getInstance().setHasUnreadNotifications(true);
                                        }

                                        // Hands on the full stored list read back above, not the
                                        // local list built from this response.
                                        NotificationUtils.setListNtfFromAfterAuth(listNtf);
                                    }

                                    if (jsonObject.has("menu")) {
                                        String menuStr = jsonObject.getString("menu");
                                        MobMenu menu = MobMenu.parse(menuStr);
                                        GameConfigManager.getInstance().setMobMenu(menu);
                                    } else {
                                        // A missing menu key clears the menu, so each response
                                        // fully replaces the menu state.
                                        GameConfigManager.getInstance().clearMobMenu();
                                    }

                                    if (jsonObject.has("enable_dashboard")) {
                                        boolean isEnableDashboard = jsonObject.getBoolean("enable_dashboard");
                                        Preference.save(context, "shared_pref_db_enabled", isEnableDashboard);
                                    } else {
                                        // A missing key removes the saved value rather than
                                        // keeping the previous one. The same applies to
                                        // shared_pref_show_ads below.
                                        Preference.remove(context, "shared_pref_db_enabled");
                                    }

                                    if (jsonObject.has("show_qc")) {
                                        // show_qc is numeric, and any non-zero value enables ads:
                                        // 2 gives true, 0 gives false.
                                        boolean isShowAds = jsonObject.getInt("show_qc") != 0;
                                        Preference.save(context, "shared_pref_show_ads", isShowAds);
                                    } else {
                                        Preference.remove(context, "shared_pref_show_ads");
                                    }

                                    if (jsonObject.has("enable_timer")) {
                                        // optBoolean yields false instead of throwing on a missing
                                        // or non-boolean value, unlike the getBoolean call for
                                        // enable_dashboard.
                                        boolean isEnableTimer = jsonObject.optBoolean("enable_timer");
                                        userInfo.setEnableTimer(isEnableTimer);
                                        if (isEnableTimer) {
                                            // optJSONArray returns null when timer is absent or
                                            // not an array, and that null is passed to
                                            // TimerData.parse as is.
                                            JSONArray arr = jsonObject.optJSONArray("timer");
                                            userInfo.setTimerData(TimerData.parse(arr));
                                        }
                                    }

                                    if (jsonObject.has("pop")) {
                                        // Popup errors are kept local: if is_show or link is
                                        // missing or mistyped, a hidden MobAds with an empty link
                                        // is stored instead of failing the whole response. Without
                                        // a pop key the previous MobAds stays.
                                        try {
                                            JSONObject object = jsonObject.getJSONObject("pop");
                                            boolean isShow = object.getBoolean("is_show");
                                            String link = object.getString("link");
                                            Log.d(TAG, "is_show: "+isShow);
                                            Log.d(TAG, "link: "+link);
                                            MobAds mobAds = new MobAds(link, isShow);
                                            GameConfigManager.getInstance().setMobAds(mobAds);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            MobAds mobAds = new MobAds("", false);
                                            GameConfigManager.getInstance().setMobAds(mobAds);
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            if (callback != null) {
                                callback.onFailure(e);
                            }
                            return;
                        }
                        if (callback != null) {
                            callback.onSuccess(userInfo);
                        }
                    } else if (response.code() == 403 && response.errorBody() != null) {
                        if (callback != null) {
                            callback.forceLogout();
                        }
                    } else {
                        if (callback != null) {
                            Log.d(TAG, "ERROR when " + response.code());
                            callback.onFailure(new Exception());
                        }
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<EncodedResponse> call, Throwable t) {
                if (callback != null) {
                    callback.onFailure(t);
                }
            }
        });
        // Returns before the request completes, so results reach callers only through the
        // Listener.
        return null;
    }
}
