/*
 * Covers start-up, sign-in, logout, character data and VIP lookup by driving a Host with text
 * commands and matching the log text printed since each test began. freshInstall resets the SDK's
 * shared state and records the log length in mark, so printed returns only this test's output; a
 * test that needs a later window moves mark forward. The shared server is read directly for
 * accounts, tokens, events, requests and saved characters, and every setting a test changes on it
 * is put back in a finally block so later tests see the defaults.
 */
package com.caldaza;

import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import com.caldaza.component.GameConfigManager;
import com.caldaza.example.Host;
import com.caldaza.utils.Preference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import platformserver.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1 to 5: start-up, login, logout, character, VIP info. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    /**
     * Log offset where the current test's output begins.
     */
    private int mark;

    /** Each test is a fresh install: the SDK's singletons and the device id start empty; the server stand-in is shared. */
    @Before
    public void freshInstall() throws Exception {
        FreshInstall.reset();
        // Taken after the reset, so any output from the reset is excluded too.
        mark = Host.log().length();
    }

    private String printed() {
        return Host.log().substring(mark);
    }

    private static void run(Host host, String... commands) {
        for (String c : commands) {
            host.run(c);
        }
    }

    /** The user types a name into the sign-in stand-in's field. */
    private static void type(String name) {
        // Sets the name on every window view tagged "name", since the sign-in form may sit in any
        // window; windows without such a field are skipped.
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
            View field = w.findViewWithTag("name");
            if (field != null) {
                ((EditText) field).setText(name);
            }
        }
    }

    /** A sign-in page of the server stand-in fetched outside the SDK (an earlier run, another player); its access token. */
    private static String tokenFrom(String pathAndQuery) throws Exception {
        // Reads the whole response as one token through the \A delimiter and takes the first
        // access_token value. The test fails if there is none.
        try (InputStream in = new URL(Host.server.baseUrl() + pathAndQuery).openStream()) {
            Matcher m = Pattern.compile("\"access_token\":\"([^\"]+)\"").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            assertTrue(m.find());
            return m.group(1);
        }
    }

    private static String token() {
        return GameConfigManager.getInstance().getAccessToken();
    }

    private static boolean requested(String path) {
        synchronized (Host.server.requests) {
            for (PlatformServer.Request r : Host.server.requests) {
                if (r.path.equals(path)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startUpLoadsConfigPrefetchesPayItemsAndResumesAStoredToken() throws Exception {
        // A token the server issued for another device is saved as if left by an earlier run, so
        // start-up should resume it without opening the form.
        String kept = tokenFrom("/plf/users/reveiceMacAddress?device_id=earlier-run");
        Preference.save(RuntimeEnvironment.getApplication(), "shared_pref_access_token", kept);
        Host host = new Host();
        // Start-up fetches the game config and also prefetches a pay item's image.
        assertTrue(requested("/plf/Games/infocf.json") && requested("/img/gem100-100x100.png"));
        assertTrue(GameConfigManager.getInstance().getGameConfig().getLogoutBt().getUrlBeforeLogout().endsWith("/plf/pages/before_logout"));
        // The resumed token logs the game in with the account the server maps that token to, and
        // starts no SDK activity.
        assertTrue(printed(), printed().contains("game: onLoginSuccessful(" + Host.server.tokens.get(kept).accountId + ", " + kept + ")"));
        assertFalse(printed().contains("CaldaZaActivity"));
        // the popup queue ends in the "float_button" broadcast, which only the registered receiver turns into the button
        run(host, "wait 5", "screen");
        // The float button appears only after the queue finishes.
        assertTrue(printed(), printed().contains("button float button"));
    }

    @Test
    public void startUpWithoutServerOffersRetryAndExitAndRetryWorksOnceItIsBack() {
        // The server is stopped before the Host exists, so the first config load fails.
        Host.server.stop();
        Host host = new Host();
        try {
            // Exit sends the MAIN intent and closes the error dialog.
            run(host, "screen", "tap Exit");
            assertTrue(printed(), printed().contains("text message: Unable to connect to the server.\n  button button2: Exit\n  button button1: Retry"));
            assertTrue(printed().contains("android: intent android.intent.action.MAIN"));
            assertTrue(Host.dialogs().isEmpty());
            // After pause and resume the dialog is back. Retry with the server still down leaves
            // the config null and exactly one dialog.
            run(host, "pause", "resume", "tap Retry");
            assertNull(GameConfigManager.getInstance().getGameConfig());
            assertEquals(1, Host.dialogs().size());
        } finally {
            // The server is restarted in finally so later tests can connect even if an assertion
            // above fails.
            host.run("server start");
        }
        // Retry now loads the config and closes the dialog, and login opens the sign-in page.
        run(host, "tap Retry", "login");
        assertTrue(GameConfigManager.getInstance().getGameConfig() != null && Host.dialogs().isEmpty());
        assertTrue(printed(), printed().contains("android: start CaldaZaActivity\npage: " + Host.server.baseUrl() + "/plf/users\n"));
    }

    @Test
    public void startUpWithATokenTheServerNoLongerKnowsLogsOut() {
        // A token the server has never issued.
        Preference.save(RuntimeEnvironment.getApplication(), "shared_pref_access_token", "tok-from-another-server");
        int events = Host.server.events.size();
        Host host = new Host();
        // Start-up turns the refused token into a logout callback and clears the stored token.
        assertTrue(printed(), printed().contains("game: onLogoutSucessful(Logout successful)"));
        // the server's refusal (403) is a forced logout, not a failed login that logs a user logout
        assertFalse(Host.server.events.subList(events, Host.server.events.size()).toString().contains("ft_logout"));
        assertFalse(printed().contains("onLoginSuccessful"));
        assertNull(token());
        // With no token left, login opens the form again.
        host.run("login");
        assertTrue(printed().contains("android: start CaldaZaActivity"));
    }

    @Test
    public void guestLoginEndsInTheGamesCallbackWithTheServersAccount() {
        // Coin 5 and the popup are switched on for this test and reset in finally.
        Host.server.set("user.coin", 5);
        Host.server.set("after_auth.pop.is_show", true);
        try {
            Host host = new Host();
            run(host, "login", "tap Play now", "screen");
            PlatformServer.Account account = Host.server.tokens.get(token());
            // The form finishes with result 0 just before the login callback carries the server's
            // account id and the new token.
            assertTrue(printed(), printed().contains("android: CaldaZaActivity finished, result 0\ngame: onLoginSuccessful(" + account.accountId + ", " + token() + ")"));
            assertTrue(printed(), printed().contains("text txt_status: Hello, " + account.name + "\n"));
            assertTrue(printed().contains("text txt_mobcoin_value: +5\n"));
            // The device's push token is registered for the session, and the login event is saved
            // with the account's user id.
            assertTrue(Host.server.fcmTokens.containsKey(token()));
            assertTrue(Host.server.events.toString().contains("\"event\":\"af_login\",\"values\":null,\"appkey\":\"example-app-key\",\"user_id\":\"" + account.userId + "\""));
            run(host, "wait 5", "screen");
            // After the hello, the popup page is shown and the float button stays hidden until the
            // popup is closed.
            assertTrue(printed(), printed().contains("page: " + Host.server.baseUrl() + "/plf/pop\n"));
            assertFalse(printed().contains("button float button"));
            run(host, "tap Close", "screen");
            assertTrue(printed(), printed().contains("button float button"));
        } finally {
            Host.server.set("user.coin", 0);
            Host.server.set("after_auth.pop.is_show", false);
        }
    }

    @Test
    public void aLoginPayloadTheSdkCannotReadIsAFailedLoginOnly() {
        // A noti value that is not a boolean makes the login reply unreadable, so login must fail
        // without a success callback.
        Host.server.set("after_auth.ntf.0.noti", "maybe");
        try {
            run(new Host(), "login", "tap Play now");
            assertFalse(printed(), printed().contains("onLoginSuccessful"));
        } finally {
            Host.server.set("after_auth.ntf.0.noti", true);
        }
    }

    @Test
    public void googleGooglePlayAndFacebookSignInsEndInTheGamesCallback() {
        Host host = new Host();
        // Google and Google Play map to the same account key. Each pass waits and logs out so the
        // next login opens the form again.
        String[][] signIns = {{"Google", "google:gg-player@gmail.com"}, {"Google Play", "google:gg-player@gmail.com"}, {"Facebook", "facebook:fb-player"}};
        for (String[] signIn : signIns) {
            run(host, "login", "tap " + signIn[0], "tap Sign in");
            String accountId = Host.server.accounts.get(signIn[1]).accountId;
            assertEquals(accountId, Host.server.tokens.get(token()).accountId);
            assertTrue(printed(), printed().contains("game: onLoginSuccessful(" + accountId + ", " + token() + ")"));
            run(host, "wait 5", "logout");
        }
    }

    @Test
    public void theFormClosesOnCloseStaysOnARefusedSignInAndIsNotOpenedTwice() {
        Host host = new Host();
        // Close tells the game the form closed and then finishes the activity.
        run(host, "login", "tap Close");
        assertTrue(printed(), printed().contains("game: onLoginFormClose()\nandroid: CaldaZaActivity finished"));
        // Cancelled Google and Facebook sign-ins leave no token, and the form is still the last
        // thing on screen.
        run(host, "login", "tap Google", "tap Cancel", "tap Facebook", "tap Cancel", "screen");
        assertNull(token());
        assertTrue(printed(), printed().endsWith("page button Facebook\n  button btn_close_form: Close\n"));
        run(host, "tap Play now", "wait 5");
        // Moves mark so that printed holds only what the second login adds, which must be nothing
        // while a session is active.
        mark = Host.log().length();
        host.run("login");
        assertEquals("", printed());
    }

    @Test
    public void upgradingAGuestToFacebookKeepsTheAccountAndARefusalKeepsTheToken() throws Exception {
        // Creates the Facebook account that typing "rival" signs into, so the later upgrade to it
        // is refused.
        tokenFrom("/plf/users/reveiceAccessTokenV2?access_token=fb-rival");
        Host.server.set("after_auth.pop.is_show", true);
        try {
            Host host = new Host();
            run(host, "login", "tap Play now", "wait 5");
            String guestToken = token();
            PlatformServer.Account guest = Host.server.tokens.get(guestToken);
            run(host, "js mobFacebookForUpdate {}");
            type("rival");
            host.run("tap Sign in");
            // The refused upgrade shows a toast and keeps the guest's token.
            assertEquals("facebook account already used", ShadowToast.getTextOfLatestToast());
            assertEquals(guestToken, token());
            run(host, "js mobFacebookForUpdate {}");
            type("linked");
            host.run("tap Sign in");
            // A successful upgrade issues a new token, but both that token and the
            // facebook:fb-linked key map to the same guest account.
            assertNotEquals(guestToken, token());
            assertEquals(guest, Host.server.tokens.get(token()));
            assertEquals(guest, Host.server.accounts.get("facebook:fb-linked"));
        } finally {
            Host.server.set("after_auth.pop.is_show", false);
        }
    }

    @Test
    public void logoutClearsTheTokenHidesTheButtonAndTellsTheGame() {
        Host host = new Host();
        run(host, "login", "tap Play now", "wait 5", "logout", "screen");
        assertNull(token());
        assertTrue(printed(), printed().contains("game: onLogoutSucessful(Logout successful)"));
        // After the logout callback, no float button appears in the screen dump.
        assertFalse(printed().substring(printed().lastIndexOf("game: onLogoutSucessful")).contains("float button"));
        // The logout is saved on the server as an end event.
        assertTrue(Host.server.events.toString().contains("\"type\":\"end\",\"event\":\"ft_logout\""));
        host.run("login");
        assertTrue(printed().endsWith("android: start CaldaZaActivity\npage: " + Host.server.baseUrl() + "/plf/users\n"));
    }

    @Test
    public void logoutIsRefusedUntilTheHelloHasRun() {
        Host host = new Host();
        // A logout before the hello has run is ignored and leaves the token in place.
        run(host, "login", "tap Play now", "logout");
        assertFalse(printed().contains("onLogoutSucessful"));
        assertTrue(token() != null);
        run(host, "wait 5", "logout");
        assertTrue(printed().contains("onLogoutSucessful"));
    }

    @Test
    public void characterReachesSaveCharacterAndLaterRequestsCarryItsHeaders() {
        Host host = new Host();
        // The user command's arguments are area id, area name, role id and role name, and the
        // server saves each under its own key.
        run(host, "login", "tap Play now", "wait 5", "user 7 Area-Seven 42 Hero");
        Map<String, String> saved = Host.server.characters.get(token());
        assertEquals("{roleid=42, areaid=7, rolename=Hero, areaname=Area-Seven}", saved.toString());
        int before = Host.server.requests.size();
        host.run("logout");
        // The first request after logout carries the saved character in four headers.
        PlatformServer.Request later = Host.server.requests.get(before);
        assertEquals("42 7 Hero Area-Seven", later.headers.get("caldaza-role-id") + " " + later.headers.get("caldaza-area-id") + " "
                + later.headers.get("caldaza-role-name") + " " + later.headers.get("caldaza-area-name"));
    }

    @Test
    public void funShowGivesTheVipOfTheLoggedInUser() {
        Host host = new Host();
        // Logged in, funShow gives the VIP name and the image as a full server URL.
        run(host, "login", "tap Play now", "funshow");
        assertTrue(printed(), printed().contains("game: funShow() = [VIP 0, " + Host.server.baseUrl() + "/img/vip-48x48.png]"));
        // After logout both values are null. When the server sends a null image, both come back as
        // empty strings.
        run(host, "wait 5", "logout", "funshow");
        assertTrue(printed().endsWith("game: funShow() = [null, null]\n"));
        Host.server.set("user.vip_image", null);
        try {
            run(host, "login", "tap Play now", "funshow");
            assertTrue(printed().endsWith("game: funShow() = [, ]\n"));
        } finally {
            Host.server.set("user.vip_image", "/img/vip-48x48.png");
        }
    }
}
