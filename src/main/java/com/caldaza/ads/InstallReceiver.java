/*
 * Posts a tracking request when the INSTALL_REFERRER broadcast arrives and ignores other actions.
 */
package com.caldaza.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caldaza.ads.utils.NetUtils;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A null intent throws here, and the catch prints it and swallows it.
            if ("com.android.vending.INSTALL_REFERRER".equalsIgnoreCase(intent.getAction())) {
                NetUtils.postAsyc(context, System.getProperty("caldaza.server", "http://tracking.example") + "/api/mnzx0jfo8c/114j5ni", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
