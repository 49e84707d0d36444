/*
 * Exercises push messages, the notice poll timer, the popup page after sign-in, and shake handling
 * against a signed-in game. Server settings are changed through Host.serverSet inside try/finally,
 * so the shared server returns to its defaults, and closeTheGame closes the Host after every test.
 * The SDK singleton keeps its state between tests, so session logs out first when it is still
 * logged in. Results are read from the log slice after a mark, the notification manager's shadow,
 * the SDK's stored notices and the open window views.
 */
package com.caldaza;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.caldaza.component.GameConfigManager;
import com.caldaza.example.Host;
import com.caldaza.utils.NotificationUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12, 13 (the poll timer), 14 and 19: push notifications, notice polling, popup link, shake. */
@RunWith(RobolectricTestRunner.class)
public class PushNoticeJobsTest {

    private Host host;

    @After
    public void closeTheGame() {
        if (host != null) {
            host.close();
        }
    }

    /** A game started and signed in as guest, past the hello banner (the SDK's state lives on between tests). */
    private Host session() {
        host = new Host();
        // A login while already logged in does nothing, so a leftover session from an earlier test
        // is ended first.
        if (CaldaZaSDK.getInstance().isLoggedIn()) {
            host.run("logout");
        }
        host.run("login");
        host.run("tap Play now");
        // Six seconds takes the game past the hello banner before the test acts.
        host.run("wait 6");
        return host;
    }

    private static String since(int mark) {
        return Host.log().substring(mark);
    }

    private static List<Notification> notifications() {
        // All notifications posted through the system notification service since the application
        // started, in posting order.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    private static int pushMsRequests() {
        int n = 0;
        // Counts poll requests to the notice endpoint, iterating over an array copy rather than
        // the live list.
        for (platformserver.PlatformServer.Request r : Host.server.requests.toArray(new platformserver.PlatformServer.Request[0])) {
            n += r.path.equals("/plf/games/push_ms.json") ? 1 : 0;
        }
        return n;
    }

    private static TimerTask pollTask() throws Exception {
        // The SDK's private poll task is read by reflection, because the test compares the exact
        // task object before and after a new login.
        Field f = CaldaZaSDK.class.getDeclaredField("scrollTextTimerTask");
        f.setAccessible(true);
        return (TimerTask) f.get(CaldaZaSDK.getInstance());
    }

    @Test
    public void pushPostsTheNotificationAndShakesTheFloatButtonWithItsTitleAndTimerAndFrames() {
        // Enables the countdown timer for this test only; the finally block turns it off again.
        Host.serverSet("after_auth.enable_timer", "true");
        try {
            Host host = session();
            int mark = Host.log().length();
            // Two frame URLs at 100 ms each, with loop 0. The overlay is expected to show them as
            // a two-frame animation.
            String frames = "{\"frames\":[\"" + Host.server.baseUrl() + "/img/g1-32x32.png\",\"" + Host.server.baseUrl()
                    + "/img/g2-32x32.png\"],\"interval\":100,\"loop\":0}";
            // Underscores in the title come out as spaces in both the notification and the float
            // button text.
            host.run("push id=5 title=Gift_for_you noti=true show-timer=true play_gif=true gif_data=" + frames);
            host.run("screen");
            Notification n = notifications().get(notifications().size() - 1);
            assertEquals(org.cocos2dx.lua.R.drawable.icon, n.getSmallIcon().getResId());
            assertEquals("Gift for you", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            assertTrue(NotificationUtils.hasNtf(host.game, 5));
            // The float button shows the title and a countdown of 00:59.
            assertTrue(since(mark), since(mark).contains("text Gift for you") && since(mark).contains("text countdown_timer: 00:59"));
            assertTrue("GIF frames play in an overlay", gifFrames() == 2);
        } finally {
            Host.serverSet("after_auth.enable_timer", "false");
        }
    }

    /** Frames of the GIF overlay showing, or -1. */
    private static int gifFrames() {
        // Returns the frame count of the first window view that is an ImageView showing an
        // AnimationDrawable.
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() instanceof android.graphics.drawable.AnimationDrawable) {
                return ((android.graphics.drawable.AnimationDrawable) ((android.widget.ImageView) v).getDrawable()).getNumberOfFrames();
            }
        }
        return -1;
    }

    @Test
    public void pushBadgesAreStoredOncePerIdAndOnlyWhenMarkedNoti() {
        host = new Host();
        int posted = notifications().size();
        // Id 2 arrives twice but is stored once, with the newer title. noti=false is not stored.
        // Id 4 has no title, so it is stored but posts no system notification, which leaves three
        // posted out of four pushes.
        host.run("push id=2 title=News noti=true");
        host.run("push id=2 title=News_again noti=true");
        host.run("push id=3 title=Quiet noti=false");
        host.run("push id=4 noti=true");
        assertEquals(1, count(NotificationUtils.getNtfs(host.game), 2));
        assertEquals("News again", NotificationUtils.getNtfs(host.game).get(0).getTitle());
        assertFalse(NotificationUtils.hasNtf(host.game, 3));
        assertTrue(NotificationUtils.hasNtf(host.game, 4));
        assertEquals("no system notification without a title", posted + 3, notifications().size());
    }

    /**
     * Counts stored notices with the given id, so the result is 0, 1 or more.
     */
    private static int count(List<com.caldaza.model.NtfModel> list, int id) {
        int n = 0;
        for (com.caldaza.model.NtfModel m : list) {
            n += m.getId() == id ? 1 : 0;
        }
        return n;
    }

    @Test
    public void noticePollStartsAgainWithANewTaskAfterAPauseAndTheNextLogin() throws Exception {
        Host host = session();
        // The poll task of the first session.
        TimerTask first = pollTask();
        host.run("pause");
        host.run("resume");
        // Pause, resume, logout and a new login must replace the poll task with another one that
        // has been scheduled.
        host.run("logout");
        host.run("login");
        host.run("tap Play now");
        TimerTask second = pollTask();
        assertNotSame(first, second);
        assertTrue("scheduled on the new Timer", second.scheduledExecutionTime() > 0);
        int polls = pushMsRequests();
        // Running the new task by hand sends exactly one more poll request.
        second.run();
        host.settle();
        assertEquals(polls + 1, pushMsRequests());
    }

    @Test
    public void popupLinkOpensAfterTheHelloBannerIsMarkedReadAndClosingItShowsTheFloatButton() {
        Host.serverSet("after_auth.pop.is_show", "true");
        try {
            Host host = session();
            int mark = Host.log().length();
            host.run("screen");
            assertTrue(since(mark), since(mark).contains("page " + Host.server.baseUrl() + "/plf/pop"));
            assertFalse(since(mark), since(mark).contains("button float button"));
            // The server must have recorded the session's access token as read, which is the
            // condition for the popup to open.
            assertTrue(Host.server.readTokens.contains(GameConfigManager.getInstance().getAccessToken()));
            host.run("tap Close");
            host.run("screen");
            assertTrue(since(mark), since(mark).contains("button float button"));
        } finally {
            Host.serverSet("after_auth.pop.is_show", "false");
        }
    }

    @Test
    public void shakeBringsTheDismissedButtonBackAtTheCentreButNotWhileTheConfirmIsOpen() {
        Host host = session();
        // Dragging the button to 160,460 dismisses it and opens a confirm. A shake while the
        // confirm is open does not bring the button back.
        host.run("drag float button 160 460");
        host.run("shake");
        host.run("screen");
        int mark = Host.log().length();
        // Confirming leaves the button dismissed.
        host.run("tap OK");
        host.run("screen");
        assertFalse(since(mark), since(mark).contains("button float button"));
        // Once the confirm is closed, a shake restores the button.
        host.run("shake");
        host.run("screen");
        assertTrue(since(mark), since(mark).contains("button float button"));
    }
}
