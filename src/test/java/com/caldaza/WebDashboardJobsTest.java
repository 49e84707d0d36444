/*
 * Drives one Host through a scripted session of text commands and checks the printed log, the
 * recorded server requests, uploads and events, the open dialogs, the clipboard and the analytics
 * events. run slices the shared log from where it stood before the commands, so each check sees
 * only the output of its own step. The single test depends on order: login and Play must bring up
 * the float button before the web pages, dashboard, bug report, more page and gift-code form are
 * used. The exit dialog comes last because confirming it ends the process. Server requests and
 * uploads pile up across steps, so lastRequest takes the latest match and counts are compared
 * before and after a step.
 */
package com.caldaza;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.caldaza.component.GameConfigManager;
import com.caldaza.example.Host;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import platformserver.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 8 to 11: web pages, exit, float button and dashboard, dashboard page commands (one host a JVM). */
@RunWith(RobolectricTestRunner.class)
public class WebDashboardJobsTest {

    /** Runs the commands and returns what they printed. */
    static String run(Host host, String... commands) {
        // Host.log() is read as one growing text, so keeping its length here and slicing from it
        // afterwards leaves only what these commands printed, with no earlier output mixed in.
        int from = Host.log().length();
        for (String c : commands) {
            host.run(c);
        }
        return Host.log().substring(from);
    }

    static boolean floatButtonShown(Host host) {
        // The screen dump lists visible buttons, so the float button counts as shown only when
        // that exact label is printed.
        return run(host, "screen").contains("button float button");
    }

    /**
     * Requests are scanned in recorded order and each match overwrites found, so the latest
     * request to the path wins; the result is null when no request to the path was made.
     */
    static PlatformServer.Request lastRequest(String path) {
        PlatformServer.Request found = null;
        for (PlatformServer.Request r : Host.server.requests) {
            if (r.path.equals(path)) {
                found = r;
            }
        }
        return found;
    }

    @Test
    public void webPagesDashboardPageCommandsAndExitRunFromTheHost() throws Exception {
        Host host = new Host();
        run(host, "login", "tap Play now", "wait 6");
        assertTrue(floatButtonShown(host));

        // 8: top rank with its back button and the platform headers; the social dialog closes by page command
        assertTrue(run(host, "toprank /plf/pages/rank", "screen").contains("button btn_back_web"));
        // The token sent in the caldaza-token header must equal the one GameConfigManager holds
        // after login.
        assertEquals(GameConfigManager.getInstance().getAccessToken(), lastRequest("/plf/pages/rank").headers.get("caldaza-token"));
        run(host, "tap btn_back_web");
        assertTrue(floatButtonShown(host));
        // A custom page opens without the back button that top rank shows, so only the page
        // command below can close it.
        String social = run(host, "custom /plf/users/gift_facebook", "screen");
        assertTrue(social, social.contains("page " + Host.server.baseUrl() + "/plf/users/gift_facebook") && !social.contains("btn_back_web"));
        run(host, "js mobCloseWindow {}");
        assertTrue(floatButtonShown(host));
        // An empty path must be ignored: no dialog opens and the server sees no extra request,
        // checked against the count taken just before.
        int requests = Host.server.requests.size();
        run(host, "custom ");
        assertEquals(0, Host.dialogs().size());
        assertEquals(requests, Host.server.requests.size());

        // 10: the dashboard with the server's menu
        String dashboard = run(host, "tap float button", "screen");
        // The dashboard loads the news page of the server's menu and lists its entries, and the
        // float button is hidden while it is open.
        assertTrue(dashboard, dashboard.contains("page: " + Host.server.baseUrl() + "/plf/menu/news") && dashboard.contains("button Events"));
        assertFalse(dashboard, dashboard.contains("NullPointerException") || dashboard.contains("button float button"));

        // 11: bug report in its dialog page: pick, upload, result back to the page
        File shot = File.createTempFile("shot", ".png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        run(host, "tap btn_bug", "tap Write a report");
        assertTrue(run(host, "tap Add image").contains("android.intent.action.GET_CONTENT"));
        // Picking the file answers the page through mobAppSDKcallback under the name
        // loadImageUpload, which shows up as a javascript: URL loaded into the page.
        assertTrue(run(host, "pick " + shot.getPath()).contains("page: javascript:mobAppSDKcallback(\"loadImageUpload\""));
        String sent = run(host, "tap Send");
        // Send makes exactly one upload, and the page gets a mobGetIssue callback whose JSON,
        // escaped inside a string, starts with status 0.
        assertEquals(1, Host.server.uploads.size());
        assertTrue(sent, sent.contains("mobAppSDKcallback(\"mobGetIssue\",\"{\\\"status\\\":\\\"0\\\""));
        run(host, "tap Close");

        // 11: the "more" page's commands
        assertTrue(run(host, "tap btn_show_more").contains("/plf/menu/more"));
        assertTrue(run(host, "tap Fan page").contains("android.intent.action.VIEW https://www.facebook.com/caldaza.games"));
        assertTrue(run(host, "tap Contact").contains("https://m.me/caldaza.support"));
        assertTrue(run(host, "tap Email").contains("SENDTO mailto:support@caldaza.example"));
        assertTrue(run(host, "tap Call").contains("VIEW tel:5550100"));
        run(host, "tap Copy code");
        // Copy code is checked on the system clipboard of the app, not in the log.
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("CALDAZA2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        run(host, "tap Like");
        // Like must be reported to the server as an ft_like event.
        assertTrue(Host.server.events.toString(), Host.server.events.toString().contains("ft_like"));

        // 11: the gift-code form hides and shows with the host
        assertTrue(run(host, "tap btn_giftcode", "tap Enter gift code").contains("/plf/pages/giftcode-form"));
        // pause must hide the gift-code dialog page and resume must bring it back; giftCodeShowing
        // reads the live dialogs each time.
        assertTrue(giftCodeShowing());
        run(host, "pause");
        assertFalse(giftCodeShowing());
        run(host, "resume");
        assertTrue(giftCodeShowing());
        run(host, "tap Close", "tap btn_close_dashboard");
        assertTrue(floatButtonShown(host));

        // 9: plain exit dialog; cancel gives the float button back, confirm reports the session end and exits
        String asked = run(host, "back", "screen");
        // Back from the game asks a plain question with no banner image.
        assertTrue(asked, asked.contains("Do you want to exit the game?") && !asked.contains("iv_banner"));
        run(host, "tap Cancel");
        assertTrue(floatButtonShown(host));
        // Clearing the recorded analytics events first means any ft_session found below can only
        // come from this exit.
        FirebaseAnalytics.events.clear();
        assertTrue(run(host, "back", "tap OK").contains("android: process exits, status 0"));
        assertTrue(FirebaseAnalytics.events.toString(), FirebaseAnalytics.events.toString().contains("ft_session"));
    }

    private static boolean giftCodeShowing() {
        for (android.app.Dialog d : Host.dialogs()) {
            // Dialogs without the web view are skipped; String.valueOf turns a null URL into the
            // text null, so a page with no URL yet never matches.
            android.webkit.WebView page = d.findViewById(R.id.web_view);
            if (page != null && String.valueOf(page.getUrl()).endsWith("/plf/pages/giftcode-form")) {
                return true;
            }
        }
        return false;
    }
}
