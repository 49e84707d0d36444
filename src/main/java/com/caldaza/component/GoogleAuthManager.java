/*
 * Drives Google sign-in and OAuth token retrieval through one shared singleton that holds the
 * activity, the sign-in client and the result callback. init must run first: it saves the activity
 * and builds a client that also requests the email. login stores the callback and launches the
 * sign-in screen. The host activity then forwards its result to onActivityResult, which reads the
 * account and starts GetToken to fetch a profile-scope token in the background. The outcome
 * reaches the stored callback as either onLoginSuccess or onLoginError.
 */
package com.caldaza.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.caldaza.utils.Constants;

import java.io.IOException;

public final class GoogleAuthManager {

	private static final String TAG = "GoogleAuthManager";

	private static GoogleAuthManager INSTANCE = null;

	private static final int REQUEST_GOOGLE_PLAY_SERVICES = 412;

	private Activity activity;

	private GoogleSignInClient mGoogleSignInClient;

	private boolean mResolvingError = false;

	private GooglePlusResultCallback googlePlusResultCallback;

	/**
	 * The "oauth2:" prefix followed by a scope URL is the scope-string form accepted by
	 * GoogleAuthUtil.getToken.
	 */
	private String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

	/**
	 * Singleton access
	 * 
	 * @return the shared instance
	 */
	public static GoogleAuthManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new GoogleAuthManager();
		}
		return INSTANCE;
	}

	private GoogleAuthManager() {

	}

	void init(Activity activity) {

		try {
			this.activity = activity;

			GoogleSignInOptions options = new GoogleSignInOptions.Builder(
					GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();

			mGoogleSignInClient = GoogleSignIn.getClient(activity, options);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {

		// Results with any other request code are ignored, so the host can forward all of its
		// results here.
		if (requestCode == Constants.REQUEST_CODE_LOGIN_PLAY_SERVICES) {
			try {
				
				GoogleSignInAccount account = null;


				try {
					Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
					// getResult throws ApiException when sign-in failed or was cancelled, which
					// jumps to the catch below.
					account = task.getResult(ApiException.class);

					if (account != null) {
						

						Log.d("TAG ", "GGOOOOOOO");

						// If login was never called, no callback is stored and a signed-in account
						// produces no token request.
						if (googlePlusResultCallback != null) {
							Log.d("TAG ", "GGOOOOOOO");
							GetToken getToken = new GetToken(activity, SCOPE,
									account.getEmail(), account,
									googlePlusResultCallback);
							getToken.execute();
						}
					} else {
						// Google Sign In failed, update UI appropriately
						if (googlePlusResultCallback != null) {
							googlePlusResultCallback.onLoginError("Google Signin Error");
						}
					}
					return;
				} catch (ApiException e) {
					// Google Sign In failed, update UI appropriately
					Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
					// ApiException can only come from getResult, which throws before account is
					// assigned, so this branch always reports the error.
					if (account == null) {
						if (googlePlusResultCallback != null) {
							googlePlusResultCallback.onLoginError("Google Signin Error");
						}
						Log.d(TAG, "onActivityResult: Google Signin Error, account = null");
					}
				}

			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the blocking token call on a background thread and hands the result back to the main
	 * thread through onPostExecute.
	 */
	class GetToken extends AsyncTask<Void, Void, String> {

		Activity mActivity;

		String mScope;

		String mEmail;

		GooglePlusResultCallback mCallback;

		GoogleSignInAccount mSignInAccount;

		public GetToken(final Activity activity, final String scope,
				final String email, final GoogleSignInAccount googleSignInAccount, final GooglePlusResultCallback callback) {
			this.mActivity = activity;
			this.mScope = scope;
			this.mEmail = email;
			this.mCallback = callback;
			this.mSignInAccount = googleSignInAccount;

		}

		@Override
		protected String doInBackground(final Void... params) {

			try {
				// GoogleAuthUtil.getToken blocks on network and account access, which is why it
				// runs here and not on the main thread.
				return getToken(activity, mEmail, mScope);
			} catch (final IOException transientEx) {
				transientEx.printStackTrace();
			} catch (final GoogleAuthException e) {
				e.printStackTrace();
			}

			// On IOException or GoogleAuthException the result is empty. onPostExecute then calls
			// onLoginError.
			return "";

		}

		@Override
		protected void onPostExecute(final String token) {
			super.onPostExecute(token);

			try {
				// A null or empty token is a failed sign-in.
				if (!TextUtils.isEmpty(token)) {
					// mCallback is non-null here because onActivityResult creates GetToken only
					// when a callback is stored.
					mCallback.onLoginSuccess(mSignInAccount, token);
				} else {
					mCallback.onLoginError("Google Signin Error");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public void login(Activity activity,
			final GooglePlusResultCallback callback) {

		try {
			this.googlePlusResultCallback = callback;
			// If init was not called, the client is null, so the exception is printed and no
			// sign-in starts, although the callback has already been replaced.
			activity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), Constants.REQUEST_CODE_LOGIN_PLAY_SERVICES);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void logout() {

		try {
			// Signs out only when the activity saved by init has a last signed-in account; the
			// Task returned by signOut is not awaited.
			GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(activity);
			if (acct != null) {
				if (mGoogleSignInClient != null) {
					 mGoogleSignInClient.signOut();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public interface GooglePlusResultCallback {

		void onLoginSuccess(GoogleSignInAccount currentPerson, String accessToken);

		void onLoginError(String error);
	}

	public String getToken(final Activity activity, final String accountName,
			final String scopes) throws IOException, GoogleAuthException {

		return GoogleAuthUtil.getToken(activity, accountName, scopes);
	}

	public boolean isGoogleServiceAvailable(Activity activity) {

		try {
			final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability
					.getInstance();
			final int connectionStatusCode = googleApiAvailability
					.isGooglePlayServicesAvailable(activity);
			// Any status other than SUCCESS returns false. When the user can resolve the problem,
			// the library's error dialog is shown first with REQUEST_GOOGLE_PLAY_SERVICES as its
			// request code.
			if (connectionStatusCode != ConnectionResult.SUCCESS) {
				if (googleApiAvailability
						.isUserResolvableError(connectionStatusCode)) {

					final Dialog dialog = googleApiAvailability.getErrorDialog(
							activity, connectionStatusCode,
							REQUEST_GOOGLE_PLAY_SERVICES);

					dialog.show();
				}

				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
}
