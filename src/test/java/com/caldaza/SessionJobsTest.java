package com.caldaza;

import com.caldaza.component.GameConfigManager;
import com.caldaza.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 1 to 5: start-up, login, logout, character, VIP info. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    @Test
    public void guestLoginEndsInTheGamesCallbackWithTheServersAccount() {
        Host host = new Host();
        host.run("login");
        host.run("tap Play now");
        String account = Host.server.tokens.get(GameConfigManager.getInstance().getAccessToken()).accountId;
        assertTrue(Host.log(), Host.log().contains("game: onLoginSuccessful(" + account + ", "));
        assertEquals(1, Host.server.fcmTokens.size());
    }
}
