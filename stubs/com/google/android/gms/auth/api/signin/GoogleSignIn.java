// Stand-in for Google Play services sign-in (not served here): reads the stand-in screen's result and remembers the last account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    static final int SIGN_IN_CANCELLED = 12501;
    static final int INTERNAL_ERROR = 8;

    private GoogleSignIn() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /**
     * This stub reads SignInStandInActivity's extras: null data fails with INTERNAL_ERROR, a
     * nonzero status fails with that code, and status zero yields an account with the given email.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(INTERNAL_ERROR, "no sign-in result"));
        }
        int status = data.getIntExtra(SignInStandInActivity.EXTRA_STATUS, INTERNAL_ERROR);
        if (status != 0) {
            return Tasks.forException(new ApiException(status, "sign-in failed"));
        }
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(SignInStandInActivity.EXTRA_EMAIL)));
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean("signed_in", false)) {
            return null;
        }
        return new GoogleSignInAccount(prefs.getString("email", null));
    }
}
