// Stand-in for Google Play services auth (not served here): the OAuth token of an account is "gg-" + the account's email.
package com.google.android.gms.auth;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (TextUtils.isEmpty(accountName)) {
            throw new GoogleAuthException("BadUsername");
        }
        if (TextUtils.isEmpty(scope)) {
            throw new GoogleAuthException("No scope");
        }
        return "gg-" + accountName;
    }
}
