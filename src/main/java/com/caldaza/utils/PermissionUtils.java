/*
 * Checks and requests a single runtime permission. The check uses the SDK's application context,
 * so it works without an activity, while a request needs one.
 */
package com.caldaza.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.caldaza.CaldaZaSDK;

public class PermissionUtils {
    /**
     * The activity's onRequestPermissionsResult receives the user's answer under this code.
     */
    private static final int REQUEST_CODE_PERMISSION = 20003;

    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(CaldaZaSDK.getApplicationContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE_PERMISSION);
    }
}
