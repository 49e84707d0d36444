/*
 * Robolectric test of validation mode with the overlay permission withheld at start. It runs its
 * own server with game.ex.show_logo set, expects confirming the prompt to open the system overlay
 * settings screen, and expects no logo until the grant. After login and play the float button
 * should appear on screen.
 */
package com.caldaza;

import com.caldaza.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platformserver.PlatformServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 18: overlay permission in validation mode (its own JVM: the config must load with ex.show_logo). */
@RunWith(RobolectricTestRunner.class)
public class OverlayPermissionJobTest {

    @Test
    public void validationModeAsksForTheOverlayGrantThenShowsTheLogoAndTheFloatButton() throws Exception {
        // Starts a new server and sets the property before the Host exists, so the config loaded
        // at start already has show_logo.
        Host.server = PlatformServer.start();
        System.setProperty("caldaza.server", Host.server.baseUrl());
        Host.serverSet("game.ex.show_logo", "true");
        Host.overlayGrantedAtStart = false;
        Host host = new Host();
        host.run("screen");
        host.run("tap OK");
        assertTrue(Host.log(), Host.log().contains("android: system screen android.settings.action.MANAGE_OVERLAY_PERMISSION"));
        assertFalse(CaldaZaHelper.isShowingNotiFloatButton());
        host.run("grant");
        assertTrue("the small logo shows", CaldaZaHelper.isShowingNotiFloatButton());
        host.run("login");
        host.run("tap Play now");
        host.run("wait 6");
        // Log offset so only the final screen dump is searched for the float button.
        int mark = Host.log().length();
        host.run("screen");
        assertTrue(Host.log().substring(mark), Host.log().substring(mark).contains("button float button"));
    }
}
