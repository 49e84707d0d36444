package com.caldaza;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Bundle;

import com.caldaza.example.GameActivity;
import com.caldaza.example.Host;
import com.caldaza.utils.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import platformserver.PlatformServer;

import static com.caldaza.WebDashboardJobsTest.floatButtonShown;
import static com.caldaza.WebDashboardJobsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules jobs 9 and 10 rest on: badge ids, the timer window, the 24-hour dismiss, the exit banner (one host a JVM). */
@RunWith(RobolectricTestRunner.class)
public class FloatButtonRulesTest {

    private static Map<String, Object> ntf(int id, String title) {
        Map<String, Object> n = new HashMap<>();
        n.put("id", id);
        n.put("title", title);
        n.put("noti", true);
        return n;
    }

    @Test
    public void badgesByIdTimerWindowDismissFor24HoursAndExitBanner() throws Exception {
        Host.server = PlatformServer.start();
        System.setProperty("caldaza.server", Host.server.baseUrl());
        Host.server.set("after_auth.ntf", Arrays.asList(ntf(3, "Event news"), ntf(7, "Your report was answered")));
        Host.server.set("after_auth.enable_timer", true);
        Host.server.set("game.logout_bt.flag", true);
        Host host = new Host();
        run(host, "login", "tap Play now", "wait 6");

        // news badge for ids 2/3, bug badge for 6/7; the countdown while the timer window is open
        String dashboard = run(host, "tap float button", "screen");
        assertTrue(dashboard, dashboard.contains("image img_ntf_new") && dashboard.contains("image img_ntf_bug"));
        assertTrue(dashboard, dashboard.contains("countdown_timer_new"));
        String bugTab = run(host, "tap btn_bug", "screen");
        assertFalse(bugTab, bugTab.contains("img_ntf_bug"));
        assertTrue(bugTab, bugTab.contains("image img_ntf_new"));
        run(host, "tap btn_close_dashboard");

        // a drag docks the button at an edge; onto "dismiss" it asks, and confirm hides it for 24 hours
        run(host, "drag float button 100 60");
        assertTrue(floatButtonShown(host));
        String asked = run(host, "drag float button 160 460", "screen");
        assertTrue(asked, asked.contains("btn_confirm"));
        run(host, "tap OK");
        assertFalse(floatButtonShown(host));
        Context context = RuntimeEnvironment.getApplication();
        long dismissed = Preference.getLong(context, "shared_pref_float_button_dismiss_time", -1);
        assertTrue(dismissed > 0);
        run(host, "back", "tap Cancel");
        assertFalse(floatButtonShown(host));
        Preference.save(context, "shared_pref_float_button_dismiss_time", dismissed - 24L * 60 * 60 * 1000);

        // logout_bt.flag: the exit dialog with the banner and its link; its cancel asks for the button, due again after 24 hours
        String banner = run(host, "back", "screen");
        assertTrue(banner, banner.contains("button iv_banner"));
        run(host, "tap Cancel");
        assertTrue(floatButtonShown(host));
        assertEquals(-1, Preference.getLong(context, "shared_pref_float_button_dismiss_time", -1));
        assertTrue(run(host, "back", "tap iv_banner").contains("/plf/pages/before_logout"));

        // the game is made anew (a rotation) while the dialog asks: the framework restores it, without its question, and it closes
        Bundle saved = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(host.game, saved);
        Activity again = Robolectric.buildActivity(GameActivity.class).setup(saved).get();
        host.settle();
        assertNull(again.getFragmentManager().findFragmentByTag("CaldaZaOverlayView"));
    }
}
