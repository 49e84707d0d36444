/*
 * Robolectric tests of in-game notices: one feeds a notice through a host command and runs the
 * SDK's private scrollTextTimerTask by reflection to show a polled notice, then checks what
 * tapping each notice opens. The other checks that pausing and logging in again replaces that
 * task. A fresh install before each test clears SDK singletons left by the previous one.
 */
package com.caldaza;

import com.caldaza.example.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.TimerTask;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** Job 13: in-game notices (its own JVM: the ticker's views and queue are static state of the SDK). */
@RunWith(RobolectricTestRunner.class)
public class NoticeJobTest {

    /**
     * Runs before every test because the SDK's static state would otherwise carry over between the
     * two tests.
     */
    @Before
    public void freshInstall() throws Exception {
        FreshInstall.reset();
    }

    @Test
    public void polledNoticesScrollATypeOneTapAsksThenOpensTheBrowserAndATypeTwoTapOpensTheWebDialog() throws Exception {
        Host host = new Host();
        host.run("login");
        host.run("tap Play now");
        host.run("wait 6");
        host.run("frames pause");
        // Log offset, so later assertions only look at output produced after this point.
        int mark = Host.log().length();
        // A type 2 notice with a link is expected to open that page in the SDK's web view, logged
        // as "page <url>".
        host.run("textscroll [{\"text\":\"Maintenance\",\"type\":2,\"link\":\"" + Host.server.baseUrl() + "/plf/pages/maintenance\"}]");
        host.run("tap Maintenance");
        host.run("wait 1");
        host.run("screen");
        String shown = Host.log().substring(mark);
        assertTrue(shown, shown.contains("page " + Host.server.baseUrl() + "/plf/pages/maintenance"));
        host.run("tap Close");
        host.run("frames run");
        host.run("wait 1");
        // The poll task is a private field, read by reflection to run one poll now instead of
        // waiting for the timer.
        Field task = CaldaZaSDK.class.getDeclaredField("scrollTextTimerTask");
        task.setAccessible(true);
        host.run("frames pause");
        ((TimerTask) task.get(CaldaZaSDK.getInstance())).run();
        host.settle();
        mark = Host.log().length();
        host.run("tap Double gems weekend starts now!");
        host.run("wait 1");
        host.run("screen");
        host.run("tap Yes");
        host.run("wait 1");
        shown = Host.log().substring(mark);
        assertTrue(shown, shown.contains("Open this link in your browser?"));
        assertTrue(shown, shown.contains("android: intent android.intent.action.VIEW " + Host.server.baseUrl() + "/plf/pages/event"));
    }

    @Test
    public void aPausedGameCancelsThePollAndTheNextLoginSchedulesANewOne() throws Exception {
        Host host = new Host();
        host.run("login");
        host.run("tap Play now");
        host.run("wait 6");
        Field task = CaldaZaSDK.class.getDeclaredField("scrollTextTimerTask");
        task.setAccessible(true);
        // Keeps the task scheduled at this login to compare by identity after pause, logout and a
        // new login.
        Object poll = task.get(CaldaZaSDK.getInstance());
        host.run("pause");
        host.run("resume");
        host.run("logout");
        host.run("login");
        host.run("tap Play now");
        // A new TimerTask object shows the old poll was dropped and a new one scheduled.
        assertNotSame(poll, task.get(CaldaZaSDK.getInstance()));
    }
}
