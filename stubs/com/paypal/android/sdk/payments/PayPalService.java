// Stand-in for the PayPal Android SDK (not served here): keeps the configuration it is started with for PaymentActivity.
package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PayPalService extends Service {

    static volatile PayPalConfiguration configuration;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            PayPalConfiguration config = intent.getParcelableExtra(PaymentActivity.EXTRA_CONFIGURATION);
            if (config != null) {
                configuration = config;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
