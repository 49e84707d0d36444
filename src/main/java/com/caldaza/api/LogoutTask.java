package com.caldaza.api;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.CookieManager;

import com.caldaza.CaldaZaSDK;
import com.caldaza.component.FacebookManager;
import com.caldaza.component.GameConfigManager;
import com.caldaza.component.GoogleAuthManager;
import com.caldaza.utils.Preference;

/**
 * Ends the session on the device: the platform has no logout endpoint, so the token, user info,
 * cookies and the Google/Facebook sign-ins are cleared locally. The listener is called from the
 * worker thread.
 */
public class LogoutTask extends AsyncTask<Void, Void, Void> {

    public interface OnLogoutSuccessfulListener {
        void onLogoutSuccessfull(String message);
    }

    private OnLogoutSuccessfulListener listener;

    public LogoutTask(OnLogoutSuccessfulListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            Context context = CaldaZaSDK.getApplicationContext();
            GameConfigManager.getInstance().setAccessToken(null);
            GameConfigManager.getInstance().setUserInfo(null);
            Preference.remove(context, "shared_pref_cookies");
            Preference.remove(context, "shared_pref_cookies_dialog_webview");
            CookieManager.getInstance().removeAllCookies(null);
            GoogleAuthManager.getInstance().logout();
            FacebookManager.getInstance().logout();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onLogoutSuccessfull("Logout successful");
        }
        return null;
    }
}
