package com.caldaza;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.caldaza.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the offer wall (a class of its own: it logs in, and the SDK's singletons outlive a test). */
@RunWith(RobolectricTestRunner.class)
public class OfferWallJobTest {

    @Test
    public void offerWallFromTheDashboardShowsOpenInstallOrCoinAndOpensTheApps() {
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
        String screen = Host.log().substring(Host.log().lastIndexOf("[activity CaldaZaActivity]"));
        assertTrue(screen, screen.contains("text tv_name_game: Dragon Saga\n  text tv_number: 12500\n  text tv_free: Free\n  button btn_coin: +50"));
        assertTrue(screen, screen.contains("button btn_coin_item: +50\n  text tv_name_game: Dragon Saga\n  text tv_number: 12K"));
        assertTrue(screen, screen.contains("button btn_install: Install\n  text tv_name_game: Kart Race"));
        assertTrue(screen, screen.contains("button btn_open: Open\n  text tv_name_game: Farm Town"));
        host.run("tap image_display");
        assertTrue(Host.log(), Host.log().endsWith("android: intent android.intent.action.VIEW " + Host.server.baseUrl() + "/api/ads/open?id=1\n"));
        host.run("tap btn_coin");
        assertTrue(Host.log(), Host.log().endsWith("android: intent android.intent.action.VIEW " + Host.server.baseUrl() + "/api/ads/open?id=1\n"));
        host.run("drag view_pager -500 0");
        host.run("tap btn_download_now");
        assertTrue(Host.log(), Host.log().endsWith("android: intent android.intent.action.VIEW " + Host.server.baseUrl() + "/api/ads/open?id=2\n"));
        host.run("tap Install");
        assertTrue(Host.log(), Host.log().endsWith("android: intent android.intent.action.VIEW " + Host.server.baseUrl() + "/api/ads/open?id=2\n"));
        host.run("tap Open");
        assertTrue(Host.log(), Host.log().endsWith("android: intent android.intent.action.MAIN null com.example.farmtown/.Main\n"));

        host.run("tap btn_close_form");
        host.run("network off");
        host.run("tap Free coins");
        assertTrue(Host.log(), Host.log().endsWith("toast: No network connection. Please check your connection and try again.\n"));
    }
}
