/*
 * Robolectric tests that drive a Host through scripted commands and check popup ads, GifUtils'
 * RGB565-to-ARGB conversion and install referrer handling against what Host.server recorded, the
 * dialogs on screen and Host.log(). Host.server is a static field seen by every Host, so the tests
 * read ping counts before acting and compare the change rather than absolute numbers. The popup
 * branch test restores the ads settings it alters in a finally block so later tests see the
 * defaults.
 */
package com.caldaza;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.caldaza.ads.AdListener;
import com.caldaza.ads.PopupAd;
import com.caldaza.ads.dialogs.Type5Dialog;
import com.caldaza.ads.dialogs.Type_2_4_Dialog;
import com.caldaza.ads.utils.GifUtils;
import com.caldaza.example.Host;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import platformserver.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 15 to 17: popup ads, offer wall, install attribution. */
@RunWith(RobolectricTestRunner.class)
public class AdsJobsTest {

    /**
     * Holds the list's own lock while iterating, so appends that lock the same object cannot
     * interleave with the loop; an empty list or no match gives 0.
     */
    private static int count(List<String> list, String prefix) {
        int n = 0;
        synchronized (list) {
            for (String s : list) {
                n += s.startsWith(prefix) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void popupAdShowsAfterLoginSendsTheImpressionAndComesBackOnResume() {
        Host host = new Host();
        Host.server.set("after_auth.show_qc", 1);
        // Baseline taken before login so the assertions below count only impressions caused by
        // this test.
        int impressions = count(Host.server.pings, "/api/ads/impression?id=p1");
        host.run("login");
        host.run("tap Play now");
        host.run("wait 7");
        // With show_qc set to 1 exactly one popup dialog is expected, and its showing adds one
        // impression ping.
        assertEquals(Host.log(), 1, Host.dialogs().size());
        assertEquals(impressions + 1, count(Host.server.pings, "/api/ads/impression?id=p1"));
        // Tapping the ad image is expected to fire a VIEW intent to the ad's open URL and close
        // the dialog.
        host.run("tap image_type_1_to_4");
        assertTrue(Host.log(), Host.log().contains("android: intent android.intent.action.VIEW " + Host.server.baseUrl() + "/api/ads/open?id=1"));
        assertEquals(0, Host.dialogs().size());
        // Pause then resume should bring the popup back, giving a second impression: baseline plus
        // 2.
        host.run("pause");
        host.run("resume");
        host.run("wait 2");
        assertEquals(Host.log(), impressions + 2, count(Host.server.pings, "/api/ads/impression?id=p1"));
    }

    /** Loads and shows a popup ad with the server's current ads config; returns what the listener heard. */
    private static List<String> loadAndShow(Host host, PopupAd ad) {
        // The listener appends callbacks in arrival order, so callers compare the list's toString,
        // e.g. "[loaded, opened]".
        final List<String> heard = new ArrayList<>();
        ad.setAdListener(new AdListener() {
            public void onAdLoaded() { heard.add("loaded"); }
            public void onAdLoadedError(int errorCode, String message) { heard.add("error " + errorCode + " " + message); }
            public void onAdOpened() { heard.add("opened"); }
            public void onAdClosed() { heard.add("closed"); }
        });
        ad.loadAd();
        // Settles after the load and again after the show so both asynchronous steps reach the
        // listener before the list is returned.
        host.settle();
        ad.show();
        host.settle();
        return heard;
    }

    @Test
    public void popupAdStatusAndPopupTypeBranches() {
        Host host = new Host();
        PlatformServer server = Host.server;
        try {
            popupBranches(host, server);
        } finally {
            server.set("ads.popup.popup_type", 1);
            server.set("ads.popup.status", 1);
            server.set("ads.popup.ads.0.banner_url", "/img/ad-dragon-640x360.png");
        }
    }

    private static void popupBranches(Host host, PlatformServer server) {
        int impressions = count(server.pings, "/api/ads/impression?id=p1");
        // An ad with no listener still loads and shows; only the impression ping proves it.
        PopupAd unheard = new PopupAd(host.game);
        unheard.loadAd();
        host.settle();
        unheard.show();
        host.settle();
        assertEquals(impressions + 1, count(server.pings, "/api/ads/impression?id=p1"));
        // Dismissed so that the next Host.dialogs().get(0) is the dialog of the next ad.
        Host.dialogs().get(0).dismiss();

        // Popup type 2 is expected to use Type_2_4_Dialog, whose action button sends a click ping
        // then opens the ad link.
        server.set("ads.popup.popup_type", 2);
        assertEquals("[loaded, opened]", loadAndShow(host, new PopupAd(host.game)).toString());
        Dialog dialog = Host.dialogs().get(0);
        assertTrue(dialog instanceof Type_2_4_Dialog);
        host.run("tap ads_btn_action");
        // Matches a click ping for id 1 that carries installed=0 within the same list entry, since
        // [^,]* cannot cross into the next entry.
        assertTrue(server.pings.toString(), server.pings.toString().matches(".*/api/ads/click\\?id=1[^,]*installed=0.*"));
        assertTrue(Host.log(), Host.log().contains("android: intent android.intent.action.VIEW " + server.baseUrl() + "/api/ads/open?id=1"));
        assertEquals(0, Host.dialogs().size());

        server.set("ads.popup.popup_type", 5);
        loadAndShow(host, new PopupAd(host.game));
        assertTrue(Host.dialogs().get(0) instanceof Type5Dialog);
        Host.dialogs().get(0).dismiss();

        // Type 7 has no dialog kind here: the load succeeds, then showing reports error 101 "Ad
        // load failed!".
        server.set("ads.popup.popup_type", 7);
        assertEquals("[loaded, error 101 Ad load failed!]", loadAndShow(host, new PopupAd(host.game)).toString());

        // Status 2 goes through InterstitialAd, whose recorded requests should be exactly one load
        // and one show of the same unit.
        server.set("ads.popup.status", 2);
        assertEquals("[loaded, opened, closed]", loadAndShow(host, new PopupAd(host.game)).toString());
        assertEquals("[load stand-in-admob-unit, show stand-in-admob-unit]", InterstitialAd.requests.toString());

        // Status 0 reports the server's error text as error 103, then the show attempt reports
        // error 100 "Connection error".
        server.set("ads.popup.status", 0);
        server.set("ads.popup.error", "no ads today");
        assertEquals("[error 103 no ads today, error 100 Connection error]", loadAndShow(host, new PopupAd(host.game)).toString());

        server.set("ads.popup.status", 1);
        // A banner URL that is not an image fails the load with error 103.
        server.set("ads.popup.ads.0.banner_url", "/img/missing.txt");
        assertEquals("[error 103 Ad load failed!]", loadAndShow(host, new PopupAd(host.game)).toString());

        PopupAd garbled = new PopupAd(host.game);
        // Debug mode with a debug URL sends the ad request to a page that does not parse, so the
        // first callback is error 101 and no dialog is left.
        garbled.enableDebug(true);
        garbled.setApiDebugUrl(server.baseUrl() + "/plf/pages/garbled");
        assertTrue(loadAndShow(host, garbled).get(0).startsWith("error 101 "));
        assertEquals(0, Host.dialogs().size());
    }

    @Test
    public void blurInputIsScaledToTheOutputSizeAndFollowsANewSize() {
        // A 2x2 red source scaled to 4x4 must be red at the far corner (3,3); a 6x3 blue source
        // into a 6x3 output keeps width 6 and is blue at (5,2).
        Bitmap red = Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565);
        red.eraseColor(Color.RED);
        Bitmap out = GifUtils.RGB565toARGB888(null, red, 4, 4);
        assertEquals(Color.RED, out.getPixel(3, 3));
        Bitmap blue = Bitmap.createBitmap(6, 3, Bitmap.Config.RGB_565);
        blue.eraseColor(Color.BLUE);
        out = GifUtils.RGB565toARGB888(null, blue, 6, 3);
        assertEquals(6, out.getWidth());
        assertEquals(Color.BLUE, out.getPixel(5, 2));
    }

    @Test
    public void installReferrerIsSentAsDistributorOnLaterLaunchesAndPinged() {
        // The first Host's launch is done before the baselines so its pings are not counted as
        // later ones.
        new Host();
        int firstLaunch = count(Host.server.pings, "/api/mnzx0jfo8c/ts1_locjwl40");
        int referrerPings = count(Host.server.pings, "/api/mnzx0jfo8c/114j5ni");
        // The referrer holds non-ASCII characters; the later launch's /plf/ requests expect them
        // dropped from the caldaza-distributor header, so "utm_source=café&utm_medium=游戏ads"
        // becomes "utm_source=caf&utm_medium=ads".
        new Host().run("referrer utm_source=caf\u00e9&utm_medium=\u6e38\u620fads");
        assertEquals(referrerPings + 1, count(Host.server.pings, "/api/mnzx0jfo8c/114j5ni"));
        int requests = Host.server.requests.size();
        new Host();
        // Only requests made by the third Host are checked.
        List<PlatformServer.Request> later = Host.server.requests.subList(requests, Host.server.requests.size());
        for (PlatformServer.Request r : later) {
            if (r.path.startsWith("/plf/")) {
                assertEquals(r.path, "utm_source=caf&utm_medium=ads", r.headers.get("caldaza-distributor"));
            }
        }
        // Guards against the header loop passing just because no request was made.
        assertTrue(later.toString(), !later.isEmpty());
        // Later launches must not send the first-launch ping again.
        assertEquals(firstLaunch, count(Host.server.pings, "/api/mnzx0jfo8c/ts1_locjwl40"));
    }

    @Test
    public void emptyOrMissingReferrerIsStoredAsTheCodeSays() {
        Host host = new Host();
        android.content.Context app = RuntimeEnvironment.getApplication();
        host.run("referrer abc");
        assertEquals("abc", com.caldaza.utils.Utils.getReferrer(app));
        // A referrer command with no value is expected to store an empty string, not keep "abc".
        host.run("referrer");
        assertEquals("", com.caldaza.utils.Utils.getReferrer(app));
        host.run("referrer abc");
        // An INSTALL_REFERRER intent with no referrer extra also overwrites the stored "abc" with
        // an empty string.
        new InstallReceiver().onReceive(app, new android.content.Intent("com.android.vending.INSTALL_REFERRER"));
        assertEquals("", com.caldaza.utils.Utils.getReferrer(app));
    }
}
