/*
 * Passes an FCM registration token to the backend by starting a new RegisterTokenAndTask, either
 * when the system reports a new token or when other code calls sendRegistrationToServer through
 * the shared instance.
 */
package com.caldaza.notification;

import android.util.Log;

import com.caldaza.api.RegisterTokenAndTask;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MobFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "MobFirebaseInstanceID";
    /**
     * Made with new on the first getInstance call, so it is a separate object from the service the
     * system starts and calls onTokenRefresh on.
     */
    private static MobFirebaseInstanceIDService instance;

    // Used after login, outside the service lifecycle; sendRegistrationToServer needs no Context.
    public static MobFirebaseInstanceIDService getInstance() {
        if (instance == null) {
            instance = new MobFirebaseInstanceIDService();
        }
        return instance;
    }

    @Override
    public void onTokenRefresh() {
        sendRegistrationToServer(FirebaseInstanceId.getInstance().getToken());
    }

    public void sendRegistrationToServer(String token) {
        Log.d(TAG, "sendRegistrationToServer: " + token);
        new RegisterTokenAndTask(token).execute();
    }
}
