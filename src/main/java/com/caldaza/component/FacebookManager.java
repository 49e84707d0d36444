/*
 * Wraps the Facebook LoginManager for the SDK. A single registered Facebook callback turns
 * success, cancel and error into calls on whichever FacebookResultCallback was stored last.
 * Results reach that callback only after onActivityResult passes them to the CallbackManager, so
 * init must run first; otherwise callbackManager is null and the exception is only printed.
 */
package com.caldaza.component;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * Facebook login, shaped like GoogleAuthManager: init() registers the callback manager, login()
 * keeps the latest callback, and the host forwards Facebook request codes to onActivityResult.
 */
public final class FacebookManager {

	private static FacebookManager INSTANCE = null;

	private CallbackManager callbackManager;

	/**
	 * Replaced on each login(); the registered Facebook callback reads it when a result arrives
	 * and drops the result if it is null.
	 */
	private FacebookResultCallback facebookResultCallback;

	/**
	 * Singleton access
	 * 
	 * @return the shared instance
	 */
	public static FacebookManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new FacebookManager();
		}
		return INSTANCE;
	}

	private FacebookManager() {

	}

	/**
	 * Package-private and called from GameConfigManager.setAppKey. Each call creates a new
	 * CallbackManager and registers again, and results are then routed through the newest one.
	 */
	void init(Activity activity) {
		try {
			callbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult loginResult) {
					if (facebookResultCallback != null) {
						AccessToken accessToken = loginResult.getAccessToken();
						// Passes on the Facebook user id and the token string.
						facebookResultCallback.onLoginSuccess(accessToken.getUserId(), accessToken.getToken());
					}
				}

				@Override
				public void onCancel() {
					if (facebookResultCallback != null) {
						// A cancelled login is reported through onLoginError with a fixed message.
						facebookResultCallback.onLoginError("Facebook login cancelled");
					}
				}

				@Override
				public void onError(FacebookException error) {
					if (facebookResultCallback != null) {
						facebookResultCallback.onLoginError(error.getMessage());
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void login(Activity activity, FacebookResultCallback callback) {
		try {
			this.facebookResultCallback = callback;
			// Requests the public_profile and email read permissions; the result comes later
			// through onActivityResult.
			LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void logout() {
		try {
			// When no Facebook token is current, logOut is skipped, so logout does nothing for
			// sessions that did not use Facebook.
			if (AccessToken.getCurrentAccessToken() != null) {
				LoginManager.getInstance().logOut();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface FacebookResultCallback {

		void onLoginSuccess(String userId, String accessToken);

		void onLoginError(String error);
	}
}
