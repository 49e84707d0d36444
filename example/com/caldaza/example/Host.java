/*
 * Drives the game activity under Robolectric by acting as the Android system, the browser and the
 * user. Each typed command goes through run, which calls the SDK, the tracking and analytics
 * singletons, the PlatformServer or simulated input. It then calls settle, which idles the main
 * looper and repeats three steps: start activities the app asked for, load and script WebViews,
 * and finish activities and hand back their results. The loop stops after eight rounds with no
 * change. A stack of Started entries, rooted at the game activity, records who started each
 * screen, so results reach the caller.
 */
package com.caldaza.example;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.caldaza.CaldaZaSDK;
import com.caldaza.component.GoogleAnalyticsManager;
import com.caldaza.utils.FunTrackingUtil;
import com.google.firebase.messaging.RemoteMessage;

import org.cocos2dx.lua.FCMMessagingService;
import org.cocos2dx.utils.Audio;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import platformserver.PlatformServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android, the WebView, the services and the user around the game under Robolectric:
 * runs typed commands, one a line (see README), and prints what happens.
 */
public class Host {
    static {
        // Retrofit and OkHttp pick their Android platform, so callbacks arrive on the main looper as on a device.
        System.setProperty("java.vm.name", "Dalvik");
    }

    /**
     * Matches a call of mobAppSDKexecute with two single-quoted arguments; group 1 is the command
     * and group 2 the parameters, and neither may contain a single quote.
     */
    private static final Pattern BRIDGE_CALL = Pattern.compile("caldaza\\.mobAppSDKexecute\\('([^']*)',\\s*'([^']*)'\\)");
    /**
     * Captures the body of a window.onload function, non-greedily up to the first closing brace
     * followed by a semicolon; DOTALL lets the body span lines.
     */
    private static final Pattern ONLOAD = Pattern.compile("window\\.onload\\s*=\\s*function\\s*\\(\\)\\s*\\{(.*?)\\};", Pattern.DOTALL);
    /**
     * Finds buttons whose onclick attribute is double-quoted; group 1 is the handler and group 2
     * the label, which must contain no tags.
     */
    private static final Pattern BUTTON = Pattern.compile("<button[^>]*onclick=\"([^\"]*)\"[^>]*>([^<]*)</button>");
    /**
     * Shared by every Host and locked on itself, because print can be reached from any thread that
     * calls the SDK listener or System.exit.
     */
    private static final StringBuilder LOG = new StringBuilder();

    /**
     * Static so that ExampleHost can start the server before any Host exists; the constructor
     * starts one only when this is still null.
     */
    public static PlatformServer server;
    /** Whether the game starts with the overlay grant (a leading `deny` line of the example takes it away). */
    public static boolean overlayGrantedAtStart = true;

    private final Application app;
    public final GameActivity game;
    /**
     * Started entries in start order; index 0 is the game activity, which finishActivities never
     * removes.
     */
    private final List<Started> stack = new ArrayList<>();
    /**
     * The last URL handled for each WebView, keyed by identity, so a WebView's page is fetched
     * again only when its URL changes.
     */
    private final Map<WebView, String> pages = new IdentityHashMap<>();
    /**
     * The last IntentSender request seen for each activity, so startActivities reacts only to new
     * requests.
     */
    private final Map<Activity, ShadowActivity.IntentSenderRequest> senderRequests = new IdentityHashMap<>();
    /**
     * The WebView most recently loaded or tapped; the js command sends its bridge calls there.
     */
    private WebView lastPage;
    /**
     * A picker or overlay-settings intent waiting for a pick, grant or deny command; a later one
     * replaces it.
     */
    private Started pendingSystemScreen;
    /**
     * Request code of the newest IntentSender request, consumed by the next started intent; -1
     * means that intent carries no request code.
     */
    private int pendingSenderRequestCode = -1;
    /**
     * How many server requests have already been printed; set back to zero when the server is
     * restarted.
     */
    private int requestsPrinted;
    private Activity pendingSenderCaller;

    /** An activity the SDK or a stand-in started, with whom to hand its result back. */
    private static final class Started {
        final Intent intent;
        final Activity caller;
        final int requestCode;
        /**
         * Stays null for system screens and other intents that do not become activities here; a
         * request code of -1 means none is known.
         */
        ActivityController<? extends Activity> controller;

        Started(Intent intent, Activity caller, int requestCode) {
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    public Host() {
        // When ExampleHost did not start the server, one is started here and its URL is published
        // under the same property.
        if (server == null) {
            try {
                server = PlatformServer.start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("caldaza.server", server.baseUrl());
        }
        app = RuntimeEnvironment.getApplication();
        // The exit trap, the overlay grant, the accelerometer and the billing bind are all in
        // place before the game activity is built, so they exist while its setup runs.
        trapExit();
        ShadowSettings.setCanDrawOverlays(overlayGrantedAtStart);
        shadowOf((SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Binding the Play billing intent now returns the binder of a BillingStandIn service that
        // Robolectric has set up.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", BillingStandIn.class.getName()),
                Robolectric.setupService(BillingStandIn.class).onBind(null));
        // setup runs the activity through create, start, post-create, resume and visible, so
        // GameActivity.onCreate initialises the SDK here.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
        // The root entry has no intent, caller or request code, so returnResult never delivers
        // anything for it.
        Started root = new Started(null, null, -1);
        root.controller = controller;
        stack.add(root);
        // Lets whatever the SDK started during onCreate show up before the first command.
        settle();
    }

    public static void print(String line) {
        synchronized (LOG) {
            // log returns the same lines that are written to standard output below.
            LOG.append(line).append('\n');
        }
        System.out.println(line);
    }

    /** Everything printed so far. */
    public static String log() {
        synchronized (LOG) {
            return LOG.toString();
        }
    }

    /** Runs one typed command and lets the app settle. */
    public void run(String line) {
        String[] a = line.trim().split("\\s+");
        // rest is the trimmed text after the first word, or empty. Example: for "js login a b", a
        // is [js, login, a, b] and rest is "login a b".
        String rest = line.trim().length() > a[0].length() ? line.trim().substring(a[0].length()).trim() : "";
        CaldaZaSDK sdk = CaldaZaSDK.getInstance();
        // While playing is true, a System.exit from the app is printed and thrown as ProcessExit
        // instead of ending the JVM; finally clears the flag so later exits pass.
        playing = true;
        try {
        switch (a[0]) {
            case "login": sdk.login(); break;
            case "logout": sdk.logout(); break;
            case "pay": if (a.length > 1) sdk.payment(a[1]); else sdk.payment(); break;
            case "paynative": sdk.paymentNative(); break;
            // A path that begins with / becomes a URL on the local server.
            case "toprank": sdk.topRankUrl(serverUrl(rest)); break;
            case "custom": sdk.customUrl(serverUrl(rest)); break;
            case "back": game.onBackPressed(); break;
            // The user command needs four words after it.
            case "user": sdk.setUserConfig(a[1], a[2], a[3], a[4]); break;
            case "funshow": print("game: funShow() = " + java.util.Arrays.toString(sdk.funShow())); break;
            case "textscroll": sdk.showTextScroll(new ArrayList<>(com.caldaza.model.IngameNoti.parse(rest))); break;
            case "track": track(a); break;
            case "ga": analytics(a); break;
            case "audio": audio(a); break;
            // The parameters are rest with the command word removed. Example: "js login a b" calls
            // the bridge of lastPage with login and "a b".
            case "js": bridge(lastPage, a[1], a.length > 2 ? rest.substring(a[1].length()).trim() : ""); break;
            case "push": push(a); break;
            // Delivers an install-referrer broadcast straight to the receiver, with rest as the
            // referrer extra.
            case "referrer": new com.caldaza.InstallReceiver().onReceive(app,
                    new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", rest)); break;
            case "shake": shake(); break;
            // Answers a pending picker with the file's URI as its data.
            case "pick": answerSystemScreen(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(rest)))); break;
            // grant and deny change both the overlay setting and the app-op, then answer any
            // pending overlay screen with OK or CANCELED.
            case "grant": ShadowSettings.setCanDrawOverlays(true); overlayOp(AppOpsManager.MODE_ALLOWED); answerSystemScreen(Activity.RESULT_OK, null); break;
            case "deny": ShadowSettings.setCanDrawOverlays(false); overlayOp(AppOpsManager.MODE_ERRORED); answerSystemScreen(Activity.RESULT_CANCELED, null); break;
            case "tap": tap(rest); break;
            // The view name is everything before the last two words, which are dx and dy. Example:
            // "drag float button 30 -40" drags "float button" by 30,-40.
            case "drag": drag(rest.substring(0, rest.lastIndexOf(' ', rest.lastIndexOf(' ') - 1)),
                    Float.parseFloat(a[a.length - 2]), Float.parseFloat(a[a.length - 1])); break;
            case "screen": screen(); break;
            // Only the root game activity is paused, stopped, restarted or focused; activities
            // above it keep their state.
            case "pause": stack.get(0).controller.pause().stop(); break;
            case "resume": stack.get(0).controller.restart().start().resume(); break;
            case "focus": stack.get(0).controller.windowFocusChanged(true); break;
            // Seconds may be fractional: wait 1.5 asks for 1500 ms, which advance covers in 100 ms
            // steps.
            case "wait": advance(Duration.ofMillis((long) (Double.parseDouble(a[1]) * 1000))); break;
            // server set takes a path and a value; any other word goes to server().
            case "server": if (a[1].equals("set")) serverSet(a[2], a[3]); else server(a[1]); break;
            // network off clears the active network; any other word makes a connected Wi-Fi
            // network active.
            case "network": shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                    .setActiveNetworkInfo(a[1].equals("off") ? null : org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, true)); break;
            case "stand-ins": standIns(); break;
            // frames pause stops Choreographer frames; any other word lets them run again.
            case "frames": ShadowChoreographer.setPaused(a[1].equals("pause")); break;
            default: print("unknown command: " + a[0]);
        }
        } catch (ProcessExit exited) {
            // printed by the trap
        } finally {
            playing = false;
        }
        // This line is reached only when the command returned normally or ended through
        // ProcessExit.
        settle();
    }

    /** The game names pages of its server by full URL; a typed path starting with "/" is on the server stand-in. */
    private static String serverUrl(String url) {
        // Example: "/top" becomes the base URL followed by "/top"; a full URL is returned
        // unchanged.
        return url.startsWith("/") ? server.baseUrl() + url : url;
    }

    /** Android ends the process on System.exit; here the exit is printed and the run goes on. */
    private static final class ProcessExit extends SecurityException {
    }

    /**
     * Volatile because checkExit may run on whatever thread calls System.exit.
     */
    private static volatile boolean playing;

    private static void trapExit() {
        // The trap is installed only when there is no security manager; an existing manager stays
        // in place and exits are then not trapped.
        if (System.getSecurityManager() != null) {
            return;
        }
        System.setSecurityManager(new SecurityManager() {
            // Both checkPermission overloads allow everything, so this manager acts only on exits.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkPermission(java.security.Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                // Outside a command, such as ExampleHost's final System.exit, the exit goes ahead.
                if (!playing) {
                    return;
                }
                print("android: process exits, status " + status);
                // Throwing from checkExit stops System.exit; on the command thread the exception
                // unwinds through the app code to run's catch.
                throw new ProcessExit();
            }
        });
    }

    /** The settings screen's change of the overlay app-op, which apps may watch. */
    private void overlayOp(int mode) {
        // Sets the SYSTEM_ALERT_WINDOW op for this app's uid and package, so code that reads the
        // app-op gets the same answer as Settings.canDrawOverlays.
        shadowOf((AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** `server set PATH VALUE`: changes the server's data (true/false, a number or text; _ stands for a space). */
    public static void serverSet(String path, String value) {
        // Example: "true" becomes Boolean.TRUE, "-12" becomes a Long, and "Hello_World" becomes
        // the text "Hello World"; decimals stay text, because only an optional minus followed by
        // digits counts as a number.
        Object v = value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value)
                : value.matches("-?\\d+") ? (Object) Long.valueOf(value) : value.replace('_', ' ');
        server.set(path, v);
    }

    private void server(String what) {
        // stop stops the server, requests prints what arrived since the last call, and any other
        // word starts a new server.
        if (what.equals("stop")) {
            server.stop();
            return;
        }
        if (what.equals("requests")) {
            List<PlatformServer.Request> requests;
            // Copies the unprinted tail while holding the lock on the server's list, then prints
            // outside the lock; Math.min keeps the start index within a list shorter than the
            // count.
            synchronized (server.requests) {
                requests = new ArrayList<>(server.requests.subList(Math.min(requestsPrinted, server.requests.size()), server.requests.size()));
            }
            requestsPrinted += requests.size();
            for (PlatformServer.Request r : requests) {
                StringBuilder character = new StringBuilder();
                // Only these character headers are added, each as name=value, and only when the
                // request carries them.
                for (String h : new String[] {"caldaza-role-id", "caldaza-area-id", "caldaza-role-name", "caldaza-area-name"}) {
                    if (r.headers.containsKey(h)) {
                        character.append(' ').append(h).append('=').append(r.headers.get(h));
                    }
                }
                print("server got " + r.method + " " + r.path + (r.query != null ? "?" + r.query : "")
                        + (r.body.isEmpty() ? "" : " " + r.body) + character);
            }
            return;
        }
        requestsPrinted = 0;
        try {
            // Reuses the old base URL's port, so the URL already published in caldaza.server still
            // points at the new server.
            server = PlatformServer.start(URI.create(server.baseUrl()).getPort());
        } catch (java.io.IOException e) {
            print("server: " + e);
        }
    }

    /**
     * One read position per list in standIns, in the same order as its lists and names arrays.
     */
    private final int[] standInsSeen = new int[7];

    /** Prints what the outside-library stand-ins and the server's event log and ads pings received since the last call. */
    private void standIns() {
        // Each list is locked while it is read, and its read position only moves forward, so each
        // entry is printed once.
        List<?>[] lists = {com.appsflyer.AppsFlyerLib.events, com.google.firebase.analytics.FirebaseAnalytics.events,
                com.google.android.gms.analytics.Tracker.hits, org.cocos2dx.lib.Cocos2dxLuaJavaBridge.calls,
                com.google.android.gms.ads.InterstitialAd.requests, server.events, server.pings};
        String[] names = {"appsflyer", "firebase", "analytics", "lua", "admob", "saveEventClient", "server ping"};
        for (int i = 0; i < lists.length; i++) {
            synchronized (lists[i]) {
                for (; standInsSeen[i] < lists[i].size(); standInsSeen[i]++) {
                    print(names[i] + ": " + lists[i].get(standInsSeen[i]));
                }
            }
        }
    }

    private void track(String[] a) {
        FunTrackingUtil t = FunTrackingUtil.getInstance();
        // Each track subcommand needs its own number of extra words; for example, level takes
        // three.
        switch (a[1]) {
            case "tutorial-start": t.trackStartTutorial(game); break;
            case "tutorial-finish": t.trackFinishTutorial(game); break;
            case "character": t.trackCreateCharactor(game, a[2], a[3]); break;
            case "level": t.trackReachALevel(game, a[2], a[3], a[4]); break;
            case "download-start": t.trackDownloadResourceStarted(game); break;
            case "download-finish": t.trackDownloadResourceFinished(game); break;
            case "download-fail": t.trackDownloadResourceFailed(game); break;
            case "payclose": t.trackPaymentClose(game, a[2]); break;
            default: print("unknown track: " + a[1]);
        }
    }

    private void analytics(String[] a) {
        GoogleAnalyticsManager ga = GoogleAnalyticsManager.getInstance();
        switch (a[1]) {
            case "tracker": ga.addTracker(a[2]); break;
            case "screen": ga.trackScreen(a[2]); break;
            // ga event needs three words followed by a whole number, which is parsed with
            // Long.parseLong.
            case "event": ga.trackEvent(a[2], a[3], a[4], Long.parseLong(a[5])); break;
            default: print("unknown ga: " + a[1]);
        }
    }

    private void audio(String[] a) {
        Audio audio = Audio.getInstance();
        switch (a[1]) {
            case "init": audio.Init(game); break;
            // The integer arguments of record and stop are passed to Audio unchanged.
            case "record": audio.startRecordVoice(Integer.parseInt(a[2])); break;
            case "stop": audio.stopRecordVoice(Integer.parseInt(a[2]), Integer.parseInt(a[3])); break;
            case "play":
                // The device's media framework: it can play any file the game names, one second long.
                final android.media.MediaPlayer[] player = new android.media.MediaPlayer[1];
                // The create listener captures the MediaPlayer the game makes. The registered
                // media info gives the named URI a 1000 ms duration and no preparation delay, so
                // the player can start at once.
                org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
                org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(game, Uri.parse(a[2])),
                        new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
                audio.playRecordVoice(a[2]);
                // Reports not playing when no player was created or when it has not started.
                print("android: media player " + (player[0] != null && player[0].isPlaying() ? "plays " : "does not play ") + a[2]);
                break;
            default: print("unknown audio: " + a[1]);
        }
    }

    private void push(String[] a) {
        Map<String, String> data = new HashMap<>();
        for (int i = 1; i < a.length; i++) {
            // Each word is KEY=VALUE, with underscores in the value turned into spaces. Example:
            // "title=Hi_there" maps title to "Hi there"; a word without = throws
            // StringIndexOutOfBoundsException.
            int eq = a[i].indexOf('=');
            data.put(a[i].substring(0, eq), a[i].substring(eq + 1).replace('_', ' '));
        }
        // A freshly set-up messaging service receives the message, as it would on a push delivery.
        Robolectric.setupService(FCMMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    private void shake() {
        SensorManager sm = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A single accelerometer reading of 20 on the z axis, about twice gravity in m/s², goes to
        // every registered listener.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 20f}).build());
    }

    /**
     * How many toasts settle has already printed.
     */
    private int toastsSeen;

    /** The game closes (its activity is destroyed), as at the end of a test. */
    public void close() {
        // Frames are resumed and the clock is moved six seconds, so pending delayed work runs
        // before the game activity is destroyed.
        ShadowChoreographer.setPaused(false);
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        settle();
        stack.get(0).controller.pause().stop().destroy();
        settle();
    }

    /** Lets the main looper, the network and the started screens settle. */
    public void settle() {
        // Runs at most 400 rounds and stops after eight unchanged rounds in a row; each round
        // sleeps 25 ms, so real network and worker threads get time to post back. Example: a round
        // that starts an activity resets quiet to 0, and eight more unchanged rounds end the loop.
        int quiet = 0;
        for (int i = 0; i < 400 && quiet < 8; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The non-short-circuit | makes all three steps run every round, even after an earlier
            // one reports a change.
            boolean changed = startActivities() | loadPages() | finishActivities();
            for (; toastsSeen < org.robolectric.shadows.ShadowToast.shownToastCount(); toastsSeen++) {
                // Only the latest toast's text is available, so each new toast prints the text of
                // the latest one shown.
                print("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
            quiet = changed || !shadowOf(Looper.getMainLooper()).isIdle() || workersBusy() ? 0 : quiet + 1;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Whether a network, AsyncTask, Glide or plain worker thread is still at work. */
    private static boolean workersBusy() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            String n = t.getName();
            // A thread counts as busy only while running or blocked, and only when its name marks
            // it as an OkHttp, AsyncTask, Glide, pool or unnamed Thread- worker; waiting or
            // sleeping threads do not keep settle going.
            if ((t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED) && t != Thread.currentThread()
                    && (n.startsWith("OkHttp http") || n.startsWith("AsyncTask") || n.startsWith("Thread-") || n.startsWith("glide")
                    || n.startsWith("pool-"))) {
                return true;
            }
        }
        return false;
    }

    /** Moves the clock on, running what falls due on the way. */
    public void advance(Duration d) {
        // Example: 250 ms runs three steps, at 0, 100 and 200, so the clock moves 300 ms, with a
        // settle after each step.
        for (long ms = 0; ms < d.toMillis(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    private Activity top() {
        // The game activity when nothing else has been started.
        return stack.get(stack.size() - 1).controller.get();
    }

    private boolean startActivities() {
        boolean changed = false;
        // First records any new IntentSender request, so the next started intent is tied to that
        // caller and request code.
        for (Started s : new ArrayList<>(stack)) {
            ShadowActivity.IntentSenderRequest r = shadowOf(s.controller.get()).getLastIntentSenderRequest();
            // Compared by identity with the last request seen, so the same request is not taken
            // twice.
            if (r != null && senderRequests.get(s.controller.get()) != r) {
                senderRequests.put(s.controller.get(), r);
                pendingSenderCaller = s.controller.get();
                pendingSenderRequestCode = r.requestCode;
                changed = true;
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            changed = true;
            // Without an IntentSender request, the intent is credited to the top activity with
            // request code -1, so its result can come back only through receiveResult.
            Activity caller = pendingSenderCaller != null ? pendingSenderCaller : top();
            int requestCode = pendingSenderRequestCode;
            pendingSenderCaller = null;
            pendingSenderRequestCode = -1;
            Started s = new Started(intent, caller, requestCode);
            Class<? extends Activity> cls = activityClass(intent);
            // Intents that name a loadable Activity class become activities on the stack. Picker
            // and overlay-settings intents wait for a typed answer. Any other intent is only
            // printed, with its sorted extra keys and its component.
            if (cls != null) {
                print("android: start " + cls.getSimpleName());
                s.controller = Robolectric.buildActivity(cls, intent).setup();
                stack.add(s);
            } else if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())
                    || Intent.ACTION_PICK.equals(intent.getAction()) || Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
                print("android: system screen " + intent.getAction() + " (answer: pick FILE / grant / deny)");
                // Replaces any earlier unanswered system screen.
                pendingSystemScreen = s;
            } else {
                print("android: intent " + intent.getAction() + " " + intent.getDataString()
                        + (intent.getExtras() != null ? " " + new java.util.TreeSet<>(intent.getExtras().keySet()) : "")
                        + (intent.getComponent() != null ? " " + intent.getComponent().flattenToShortString() : ""));
            }
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        // Implicit intents have no component, so they never become activities here.
        if (intent.getComponent() == null) {
            return null;
        }
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            // Loadable classes that are not Activities, such as services, also give null.
            return Activity.class.isAssignableFrom(cls) ? (Class<? extends Activity>) cls : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private boolean finishActivities() {
        boolean changed = false;
        // Walks from the top down to index 1, so the game activity at index 0 stays, and removing
        // an entry does not shift the entries still to be visited.
        for (int i = stack.size() - 1; i > 0; i--) {
            Started s = stack.get(i);
            Activity a = s.controller.get();
            if (a.isFinishing() || a.isDestroyed()) {
                changed = true;
                stack.remove(i);
                ShadowActivity sa = shadowOf(a);
                print("android: " + a.getClass().getSimpleName() + " finished, result " + sa.getResultCode());
                // An activity that only called finish is taken through pause, stop and destroy
                // before its result is returned.
                if (!a.isDestroyed()) {
                    s.controller.pause().stop().destroy();
                }
                returnResult(s, sa.getResultCode(), sa.getResultIntent());
            }
        }
        return changed;
    }

    private void returnResult(Started s, int resultCode, Intent data) {
        // Nothing is delivered to a missing or destroyed caller, which covers the root entry.
        if (s.caller == null || s.caller.isDestroyed()) {
            return;
        }
        // A known request code goes straight to onActivityResult; otherwise
        // ShadowActivity.receiveResult matches the original intent to a startActivityForResult
        // call, and throws when there is none.
        if (s.requestCode >= 0) {
            shadowOf(s.caller).callOnActivityResult(s.requestCode, resultCode, data);
        } else if (s.intent != null) {
            try {
                shadowOf(s.caller).receiveResult(s.intent, resultCode, data);
            } catch (RuntimeException notForResult) {
                // started without a request code: nobody waits for its result
            }
        }
    }

    private void answerSystemScreen(int resultCode, Intent data) {
        // The pending screen is cleared first, so a second answer finds nothing; with nothing
        // pending, grant and deny only change the settings.
        Started s = pendingSystemScreen;
        pendingSystemScreen = null;
        if (s != null) {
            returnResult(s, resultCode, data);
        }
    }

    /** Every window on screen, bottom first: activities, dialogs and overlays. */
    private static List<View> windows() {
        List<View> shown = new ArrayList<>();
        // The order is that of WindowManagerGlobal's list; tap and drag walk it from the end to
        // reach the topmost window first.
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (v.isShown()) {
                shown.add(v);
            }
        }
        return shown;
    }

    private static void collect(View v, List<View> into) {
        // Depth-first with the parent before its children; a hidden view is skipped along with
        // everything under it.
        if (!v.isShown()) {
            return;
        }
        into.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), into);
            }
        }
    }

    private boolean loadPages() {
        boolean changed = false;
        for (View w : windows()) {
            List<View> views = new ArrayList<>();
            collect(w, views);
            for (View v : views) {
                if (v instanceof WebView) {
                    // Every shown WebView in every window gets both a load check and a script
                    // check each round.
                    changed |= loadPage((WebView) v) | runScript((WebView) v);
                }
            }
        }
        return changed;
    }

    /** The browser's part: fetch what the SDK loaded and run the calls the page makes on load. */
    private boolean loadPage(WebView view) {
        String url = shadowOf(view).getLastLoadedUrl();
        // A URL is handled only when it differs from the last one handled for this WebView, so
        // loading the same URL twice in a row triggers one fetch.
        if (url == null || url.equals(pages.get(view))) {
            return false;
        }
        pages.put(view, url);
        // javascript: URLs are printed but not fetched, and they do not change lastPage.
        if (url.startsWith("javascript:")) {
            print("page: " + url);
            return true;
        }
        lastPage = view;
        // Fetched over real HTTP with the headers the SDK passed to loadUrl; the HTML is kept for
        // tap and screen.
        String html = fetch(url, shadowOf(view).getLastAdditionalHttpHeaders());
        pageHtml.put(view, html);
        print("page: " + url);
        // Reports page-finished and full progress to whichever clients the SDK set, as a browser
        // would after loading.
        if (view.getWebViewClient() != null) {
            view.getWebViewClient().onPageFinished(view, url);
        }
        if (view.getWebChromeClient() != null) {
            view.getWebChromeClient().onProgressChanged(view, 100);
        }
        // Only bridge calls inside the first window.onload body run, in the order they appear.
        Matcher onload = ONLOAD.matcher(html);
        if (onload.find()) {
            Matcher call = BRIDGE_CALL.matcher(onload.group(1));
            while (call.find()) {
                bridge(view, call.group(1), call.group(2));
            }
        }
        return true;
    }

    private final Map<WebView, String> pageHtml = new IdentityHashMap<>();
    private final Map<WebView, String> scripts = new IdentityHashMap<>();

    /** The browser's part: a script the SDK runs in the page (evaluateJavascript), printed shortened. */
    private boolean runScript(WebView view) {
        String script = shadowOf(view).getLastEvaluatedJavascript();
        // As with pages, a script is handled only when it differs from the last one seen for this
        // WebView. Example: a 200-character script prints its first 160 characters followed by
        // "...".
        if (script == null || script.equals(scripts.get(view))) {
            return false;
        }
        scripts.put(view, script);
        print("page: javascript:" + (script.length() > 160 ? script.substring(0, 160) + "..." : script));
        return true;
    }

    private static String fetch(String url, Map<String, String> headers) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    c.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            // Responses with status 400 or above still return their body, read from the error
            // stream; any exception prints a failure line and gives an empty page, in which ONLOAD
            // and BUTTON find nothing.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        } catch (Exception e) {
            print("page: " + url + " failed: " + e);
            return "";
        }
    }

    /** A call of the page's script into the bridge the SDK registered on the WebView. */
    private void bridge(WebView view, String command, String params) {
        // Calls mobAppSDKexecute(String, String) by reflection on the object the SDK registered
        // under the name caldaza, as the page's JavaScript would.
        Object handler = view == null ? null : shadowOf(view).getJavascriptInterface("caldaza");
        if (handler == null) {
            print("page: no bridge for " + command);
            return;
        }
        print("page calls " + command + " " + params);
        try {
            handler.getClass().getMethod("mobAppSDKexecute", String.class, String.class).invoke(handler, command, params);
        } catch (Exception e) {
            print("page: " + command + " failed: " + e);
        }
    }

    /** The user's tap on the topmost view with that id name or text (or a page button with that label). */
    private void tap(String what) {
        List<View> ws = windows();
        // Searches the topmost window first, in collect's order within each window, so the first
        // match in the highest window wins; a WebView's page buttons are checked when that WebView
        // is reached.
        for (int w = ws.size() - 1; w >= 0; w--) {
            List<View> views = new ArrayList<>();
            collect(ws.get(w), views);
            for (View v : views) {
                if (matches(v, what)) {
                    print("user taps " + what);
                    // Views with click listeners get performClick; other views get a down and an
                    // up touch at their centre, which reaches views that react only to touch
                    // events.
                    if (v.hasOnClickListeners()) {
                        v.performClick();
                    } else {
                        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
                        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
                    }
                    return;
                }
                if (v instanceof WebView && pageHtml.containsKey(v)) {
                    Matcher b = BUTTON.matcher(pageHtml.get(v));
                    while (b.find()) {
                        if (what.equalsIgnoreCase(b.group(2).trim())) {
                            // &quot; in the onclick attribute is turned back into a double quote
                            // before BRIDGE_CALL looks for calls.
                            Matcher call = BRIDGE_CALL.matcher(b.group(1).replace("&quot;", "\""));
                            print("user taps page button " + what);
                            lastPage = (WebView) v;
                            while (call.find()) {
                                bridge((WebView) v, call.group(1), call.group(2));
                            }
                            return;
                        }
                    }
                }
            }
        }
        print("nothing to tap: " + what);
    }

    private static boolean matches(View v, String what) {
        // Case is ignored; a view without an id gives null from idName, which never matches the
        // typed text.
        return what.equalsIgnoreCase(idName(v)) || what.equalsIgnoreCase(String.valueOf(v.getContentDescription()))
                || (v instanceof TextView && what.equalsIgnoreCase(((TextView) v).getText().toString()));
    }

    private static void touch(View v, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        // Coordinates are relative to the view, the meta state is 0, and the event is recycled
        // once it has been dispatched.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The user's drag of a view by (dx, dy) pixels, in small steps. */
    private void drag(String what, float dx, float dy) {
        List<View> ws = windows();
        for (int w = ws.size() - 1; w >= 0; w--) {
            List<View> views = new ArrayList<>();
            collect(ws.get(w), views);
            for (View v : views) {
                if (matches(v, what)) {
                    print("user drags " + what + " by " + dx + "," + dy);
                    // Example: dx 30 and dy -40 send moves at (3,-4), (6,-8) and so on up to
                    // (30,-40), idling the main looper after each, then an up at (30,-40); the
                    // down lands at the view's top-left corner.
                    touch(v, MotionEvent.ACTION_DOWN, 0, 0);
                    for (int i = 1; i <= 10; i++) {
                        touch(v, MotionEvent.ACTION_MOVE, dx * i / 10, dy * i / 10);
                        shadowOf(Looper.getMainLooper()).idle();
                    }
                    touch(v, MotionEvent.ACTION_UP, dx, dy);
                    return;
                }
            }
        }
        print("nothing to drag: " + what);
    }

    private static String idName(View v) {
        // A view without an id, or whose id has no resource entry, has no name, so it can be
        // matched only by its text or content description.
        if (v.getId() == View.NO_ID) {
            return null;
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** Prints the windows showing, bottom first, with their texts, buttons and pages. */
    public void screen() {
        for (View w : windows()) {
            print("[" + windowName(w) + "]");
            List<View> views = new ArrayList<>();
            collect(w, views);
            // Each view prints at most one line, chosen by the first case that fits: non-empty
            // text, then a clickable or image leaf with an id, then a content description, then a
            // loaded WebView with its page buttons.
            for (View v : views) {
                String id = idName(v);
                if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                    print("  " + (v.isClickable() ? "button " : "text ") + (id != null ? id + ": " : "") + ((TextView) v).getText());
                } else if ((v.isClickable() || v instanceof android.widget.ImageView) && id != null && !(v instanceof ViewGroup)) {
                    print("  " + (v.isClickable() ? "button " : "image ") + id);
                } else if (v.getContentDescription() != null) {
                    print("  button " + v.getContentDescription());
                } else if (v instanceof WebView && pageHtml.containsKey(v)) {
                    print("  page " + pages.get(v));
                    Matcher b = BUTTON.matcher(pageHtml.get(v));
                    while (b.find()) {
                        print("    page button " + b.group(2).trim());
                    }
                }
            }
        }
    }

    private String windowName(View w) {
        for (Started s : stack) {
            if (s.controller.get().getWindow().getDecorView() == w) {
                return "activity " + s.controller.get().getClass().getSimpleName();
            }
        }
        // A window that is not the decor view of a stacked activity counts as an overlay when its
        // type is a system window type, and as a dialog otherwise.
        return w.getLayoutParams() instanceof android.view.WindowManager.LayoutParams
                && ((android.view.WindowManager.LayoutParams) w.getLayoutParams()).type >= android.view.WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW
                ? "overlay" : "dialog";
    }

    /** The dialogs showing now, for tests. */
    public static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        // ShadowDialog lists dialogs that have been shown; only those still showing are returned.
        for (Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                shown.add(d);
            }
        }
        return shown;
    }
}
