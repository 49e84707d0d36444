/*
 * Checks how the SDK passes window focus, login, purchase, session and game tracking calls on to
 * the tracking libraries and the server, and how voice recording mutes music and reports to the
 * Lua bridge. Tests issue text commands to a Host and then read the static lists that record the
 * tracking events, the analytics Tracker hits and the Lua bridge calls. Those lists are not
 * cleared here, so tests either check containment or take a list's size before the commands and
 * compare only the entries added after it.
 */
package com.caldaza;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.caldaza.example.Host;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.paypal.android.sdk.payments.PaymentActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 20 and 21: activity plumbing and tracking, voice audio. */
@RunWith(RobolectricTestRunner.class)
public class PlumbingJobsTest {

    /** Names of the events a stand-in list received from index {@code from} on. */
    private static List<String> names(List<?> events, int from) {
        // Skips the entries before index from, so events from earlier tests are ignored. Each
        // element is cast to one of the two event types by its class.
        List<String> names = new ArrayList<>();
        // The copy is made while holding the list's lock, so no element is added while the loop
        // runs.
        synchronized (events) {
            for (Object e : events.subList(from, events.size())) {
                names.add(e instanceof AppsFlyerLib.Event ? ((AppsFlyerLib.Event) e).name : ((FirebaseAnalytics.Event) e).name);
            }
        }
        return names;
    }

    @Test
    public void loginPurchaseSessionAndFocusReachTheTrackersAndTheServer() {
        Host host = new Host();
        host.run("focus");
        // Focus must set exactly these three flags on the game window's decor view: sticky
        // immersive, fullscreen layout and fullscreen.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN,
                host.game.getWindow().getDecorView().getSystemUiVisibility());
        host.run("login");
        host.run("tap Play now");
        host.run("wait 5");
        PaymentActivity.paid = true;
        host.run("pay");
        host.run("tap 1200 gems $9.99 (PayPal)");
        host.run("tap Pay");
        // The pause is followed by ten minutes of idle time on the main looper, and settle then
        // drains the remaining work, before ft_session is expected among the Firebase events.
        host.run("pause");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        host.settle();
        host.run("stand-ins");
        assertTrue(names(AppsFlyerLib.events, 0).toString(), names(AppsFlyerLib.events, 0).containsAll(java.util.Arrays.asList("af_login", "af_purchase")));
        assertTrue(names(FirebaseAnalytics.events, 0).toString(), names(FirebaseAnalytics.events, 0).containsAll(java.util.Arrays.asList("ft_purchase", "ft_session")));
        // Tracked events are also saved on the server: the login as type start, and the purchase
        // as type normal with USD and revenue 9.99.
        assertTrue(Host.log(), Host.log().contains("saveEventClient: {\"type\":\"start\",\"event\":\"af_login\""));
        assertTrue(Host.log(), Host.log().contains("saveEventClient: {\"type\":\"normal\",\"event\":\"af_purchase\",\"values\":{\"af_currency\":\"USD\",\"af_revenue\":9.99,"));
    }

    @Test
    public void gameTrackingCallsFollowTheLevelThresholdsAndOneTimeFlags() {
        Host host = new Host();
        int af = AppsFlyerLib.events.size();
        int fb = FirebaseAnalytics.events.size();
        // The first tutorial-start sends the plain event plus its one-time _unique twin. The
        // repeat sends only the plain event, so the one-time flag holds between calls.
        host.run("track tutorial-start");
        host.run("track tutorial-start");
        assertEquals("[af_tutorial_started, af_tutorial_started_unique, af_tutorial_started]", names(AppsFlyerLib.events, af).toString());
        af = AppsFlyerLib.events.size();
        fb = FirebaseAnalytics.events.size();
        // The same level call twice, then with 35 as its last argument, gives four platform
        // events. The first carries its _unique twin, and the LEVEL values are 10, 10, 20 and 30.
        host.run("track level 7 2 25");
        host.run("track level 7 2 25");
        host.run("track level 7 2 35");
        // Only the platform level events are kept, each paired with its LEVEL value, because other
        // events may be sent alongside them.
        List<String> platform = new ArrayList<>();
        synchronized (AppsFlyerLib.events) {
            for (AppsFlyerLib.Event e : AppsFlyerLib.events.subList(af, AppsFlyerLib.events.size())) {
                if (e.name.startsWith("ft_level_platform")) {
                    platform.add(e.name + " " + e.values.get("LEVEL"));
                }
            }
        }
        assertEquals("[ft_level_platform 10, ft_level_platform_unique 10, ft_level_platform 20, ft_level_platform 30]", platform.toString());
        // The Firebase tier event is B for both calls with 25 and becomes C for the call with 35.
        List<String> tiers = new ArrayList<>();
        for (String name : names(FirebaseAnalytics.events, fb)) {
            if (name.startsWith("ft_level_achieved")) {
                tiers.add(name);
            }
        }
        assertEquals("[ft_level_achieved_B, ft_level_achieved_B, ft_level_achieved_C]", tiers.toString());
        // Each download step sends its _unique twin only the first time. The second download-start
        // adds nothing at all.
        af = AppsFlyerLib.events.size();
        host.run("track download-start");
        host.run("track download-finish");
        host.run("track download-start");
        assertEquals("[ft_resource_started, ft_resource_started_unique, ft_resource_finished, ft_resource_finished_unique]",
                names(AppsFlyerLib.events, af).toString());

        // Only hits made after this size count. The screen set before any tracker id produces no
        // hit. Setting UA-1 sends an appstart hit that starts a session, and the later event hit
        // carries the current screen name, Shop.
        int hits = Tracker.hits.size();
        host.run("ga screen Title");
        host.run("ga tracker UA-1");
        host.run("ga screen Shop");
        host.run("ga event shop buy gem 3");
        assertEquals("[{action=appstart, category=UX, hitType=event, sessionControl=start, trackingId=UA-1}, "
                + "{hitType=screenview, screenName=Shop, trackingId=UA-1}, "
                + "{action=buy, category=shop, hitType=event, label=gem, screenName=Shop, trackingId=UA-1, value=3}]",
                sorted(Tracker.hits.subList(hits, Tracker.hits.size())));
    }

    /**
     * Copies each hit into a TreeMap so its keys print in alphabetical order, which makes the
     * string comparison independent of the map's own ordering.
     */
    private static String sorted(List<java.util.Map<String, String>> hits) {
        List<String> out = new ArrayList<>();
        for (java.util.Map<String, String> hit : hits) {
            out.add(new java.util.TreeMap<>(hit).toString());
        }
        return out.toString();
    }

    @Test
    public void voiceIsRecordedWithTheMusicMutedReportedAndPlayed() {
        Host host = new Host();
        AudioManager audio = (AudioManager) host.game.getSystemService(Context.AUDIO_SERVICE);
        // Music starts at volume 7, so the test can see it drop to 0 while recording and return to
        // 7 afterwards.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        host.run("audio init");
        host.run("audio record 5");
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // 1.2 seconds of recording, long enough for the stop to report a duration.
        host.run("wait 1.2");
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // writes 1,2 for 1.2
        try {
            // Stopping under a German default locale checks that the duration is still written
            // with a dot. The finally block restores the locale for later tests.
            host.run("audio stop 1 6");
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Callback 5 gets "start" when recording begins. Callback 6 gets the duration with one
        // decimal, a comma, and the path of the recorded file.
        assertEquals("5: start", Cocos2dxLuaJavaBridge.calls.get(0).toString());
        String path = host.game.getFilesDir() + "/record_audio.amr";
        assertTrue(Cocos2dxLuaJavaBridge.calls.toString(), Cocos2dxLuaJavaBridge.calls.get(1).toString().matches("6: \\d+\\.\\d," + path));
        // Playing the recorded path must be the last thing logged.
        host.run("audio play " + path);
        assertTrue(Host.log(), Host.log().endsWith("android: media player plays " + path + "\n"));
    }

    @Test
    public void stopReportsNothingWithoutSendResultOrUnderOneSecond() {
        Host host = new Host();
        host.run("audio init");
        int calls = Cocos2dxLuaJavaBridge.calls.size();
        host.run("audio record 5");
        host.run("wait 1.2");
        // Stopping with 0 reports nothing even after 1.2 seconds.
        host.run("audio stop 0 6");
        // This recording is stopped at once, under one second, so it reports nothing. The extra
        // stop after it adds nothing either; only the two starts reach the bridge.
        host.run("audio record 5");
        host.run("audio stop 1 6");
        host.run("audio stop 1 6");
        assertEquals("[5: start, 5: start]", Cocos2dxLuaJavaBridge.calls.subList(calls, Cocos2dxLuaJavaBridge.calls.size()).toString());
    }
}
