/*
 * Robolectric tests of the offer wall: one opens it from the dashboard and checks its rows,
 * buttons and intents, and the other adds OfferWallFragment to a plain activity and checks the
 * listener's reports for good and failing servers. A fresh install before each test clears SDK
 * singletons. Failing servers are reached by pointing the caldaza.server property elsewhere for
 * one fragment and then restoring it. Banner URLs changed on Host.server are reset in finally
 * blocks.
 */
package com.caldaza;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.app.FragmentActivity;

import com.caldaza.ads.AdListener;
import com.caldaza.ads.OfferWallFragment;
import com.caldaza.example.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the offer wall (a class of its own: it logs in, and the SDK's singletons outlive a test). */
@RunWith(RobolectricTestRunner.class)
public class OfferWallJobTest {

    @Before
    public void freshInstall() throws Exception {
        FreshInstall.reset();
    }

    @Test
    public void offerWallFromTheDashboardShowsOpenInstallOrCoinAndOpensTheApps() {
        // Installs a package with a launcher activity in Robolectric's package manager, so the
        // wall shows Open for Farm Town and tapping it launches that activity.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo farm = new PackageInfo();
        farm.packageName = "com.example.farmtown";
        shadowOf(pm).installPackage(farm);
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = "com.example.farmtown";
        main.activityInfo.name = "com.example.farmtown.Main";
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.example.farmtown"), main);
        Host host = new Host();
        host.run("login");
        host.run("tap Play now");
        host.run("wait 6");
        host.run("tap float button");
        host.run("tap btn_show_more");
        host.run("tap Free coins");
        host.run("screen");
        // Looks only at the last screen dump of CaldaZaActivity, so earlier dumps in the log
        // cannot satisfy the assertions.
        String screen = Host.log().substring(Host.log().lastIndexOf("[activity CaldaZaActivity]"));
        assertTrue(screen, screen.contains("text tv_name_game: Dragon Saga\n  text tv_number: 12500\n  text tv_free: Free\n  button btn_coin: +50"));
        // The same 12500 shown in full on the featured card is expected abbreviated to "12K" in
        // the item list.
        assertTrue(screen, screen.contains("button btn_coin_item: +50\n  text tv_name_game: Dragon Saga\n  text tv_number: 12K"));
        assertTrue(screen, screen.contains("button btn_install: Install\n  text tv_name_game: Kart Race"));
        assertTrue(screen, screen.contains("button btn_open: Open\n  text tv_name_game: Farm Town"));
        host.run("tap image_display");
        assertTrue(Host.log(), Host.log().endsWith("android: intent android.intent.action.VIEW " + Host.server.baseUrl() + "/api/ads/open?id=1\n"));
        host.run("tap btn_coin");
        assertTrue(Host.log(), Host.log().endsWith("android: intent android.intent.action.VIEW " + Host.server.baseUrl() + "/api/ads/open?id=1\n"));
        // Dragging the pager 500 pixels left moves to the next featured card, whose download
        // button opens ad id 2.
        host.run("drag view_pager -500 0");
        host.run("tap btn_download_now");
        assertTrue(Host.log(), Host.log().endsWith("android: intent android.intent.action.VIEW " + Host.server.baseUrl() + "/api/ads/open?id=2\n"));
        host.run("tap Install");
        assertTrue(Host.log(), Host.log().endsWith("android: intent android.intent.action.VIEW " + Host.server.baseUrl() + "/api/ads/open?id=2\n"));
        host.run("tap Open");
        assertTrue(Host.log(), Host.log().endsWith("android: intent android.intent.action.MAIN null com.example.farmtown/.Main\n"));

        host.run("tap btn_close_form");
        // With the network off, opening the wall again should only show the no-connection toast.
        host.run("network off");
        host.run("tap Free coins");
        assertTrue(Host.log(), Host.log().endsWith("toast: No network connection. Please check your connection and try again.\n"));
    }

    /** Adds the wall as a host app would: made by newInstance, in a plain activity; returns what its listener heard. */
    private static String addWall(Host host, OfferWallFragment wall) {
        // Only the error code is recorded, so expectations read like "[error 100]".
        final List<String> heard = new ArrayList<>();
        wall.setAdListener(new AdListener() {
            public void onAdLoaded() { heard.add("loaded"); }
            public void onAdLoadedError(int errorCode, String message) { heard.add("error " + errorCode); }
            public void onAdOpened() { }
            public void onAdClosed() { }
        });
        Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, wall).commitNow();
        host.settle();
        return heard.toString();
    }

    private static String heardFrom(Host host, String server) {
        // Swaps the server URL for one fragment and restores it in finally so later calls use
        // Host.server again.
        String own = System.getProperty("caldaza.server");
        System.setProperty("caldaza.server", server);
        try {
            return addWall(host, OfferWallFragment.newInstance(null, null));
        } finally {
            System.setProperty("caldaza.server", own);
        }
    }

    @Test
    public void offerWallFragmentLoadsReportsFailuresSizesAGifBannerAndCloses() throws Exception {
        Host host = new Host();
        OfferWallFragment wall = OfferWallFragment.newInstance(null, null);
        assertEquals("[loaded]", addWall(host, wall));
        wall.close();
        host.settle();
        assertFalse(wall.isShowing());

        // Port 1 has nothing listening, so the connection fails with error 100.
        assertEquals("[error 100]", heardFrom(host, "http://127.0.0.1:1"));
        // Answers every request with status 200 and an empty body, which the wall reports as error
        // 101.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", x -> { x.sendResponseHeaders(200, -1); x.close(); });
        empty.start();
        try {
            assertEquals("[error 101]", heardFrom(host, "http://127.0.0.1:" + empty.getAddress().getPort()));
        } finally {
            empty.stop(0);
        }
        // Failed loads must not leave a dialog open.
        assertEquals(0, Host.dialogs().size());

        try {
            // A featured banner that is not an image makes the wall report error 103.
            Host.server.set("ads.offerwall.featured.1.banner_url", "/img/missing.txt");
            assertEquals("[error 103]", addWall(host, OfferWallFragment.newInstance(null, null)));
            assertEquals(0, Host.dialogs().size());
            Host.server.set("ads.offerwall.featured.1.banner_url", "/img/ow-kart-640x320.png");
            // With a GIF banner the load succeeds and the pager gets a positive height.
            Host.server.set("ads.offerwall.featured.0.banner_url", "/img/ow-dragon-640x320.gif");
            wall = OfferWallFragment.newInstance(null, null);
            assertEquals("[loaded]", addWall(host, wall));
            assertTrue(wall.getView().findViewById(com.caldaza.ads.R.id.view_pager).getLayoutParams().height > 0);
        } finally {
            Host.server.set("ads.offerwall.featured.0.banner_url", "/img/ow-dragon-640x320.png");
            Host.server.set("ads.offerwall.featured.1.banner_url", "/img/ow-kart-640x320.png");
        }
    }
}
