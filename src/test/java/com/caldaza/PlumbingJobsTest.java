package com.caldaza;

import com.caldaza.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 20 and 21: activity plumbing and tracking, voice audio. */
@RunWith(RobolectricTestRunner.class)
public class PlumbingJobsTest {

    @Test
    public void scratch() {
        Host host = new Host();
        host.run("stand-ins");
        host.run("login");
        host.run("tap Play now");
        host.run("wait 6");
        host.run("stand-ins");
        com.paypal.android.sdk.payments.PaymentActivity.paid = true;
        host.run("pay");
        host.run("screen");
        host.run("tap 1200 gems $9.99 (PayPal)");
        host.run("tap Pay");
        host.run("stand-ins");
        host.run("pause");
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(11));
        host.settle();
        host.run("stand-ins");
        host.run("focus");
        System.out.println("FLAGS " + host.game.getWindow().getDecorView().getSystemUiVisibility());
        host.run("audio init");
        host.run("audio record 5");
        host.run("wait 2");
        host.run("audio stop 1 6");
        host.run("stand-ins");
        host.run("audio play /nonexistent.amr");
        host.run("stand-ins");
    }
}
