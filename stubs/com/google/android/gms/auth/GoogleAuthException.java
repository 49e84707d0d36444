// Stand-in for Google Play services auth (not served here): a token request that cannot be answered.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
