/*
 * Drives a headless game host through web and native payment flows and checks what reaches the
 * shared test server, the game's payment callback, the tracking events and the errors the SDK logs
 * but keeps to itself. Each test logs in through the run helper, issues text commands such as
 * "pay" or "tap Buy", and asserts on the slice of the global log those commands printed. Static
 * paid flags on the billing and PayPal payment classes decide whether a purchase goes through.
 * freshInstall empties receipts and tracking events before each test, and unpaid clears both flags
 * after it, so no test inherits another's payment.
 */
package com.caldaza;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.GridView;

import com.android.vending.billing.BillingStandIn;
import com.appsflyer.AppsFlyerLib;
import com.caldaza.example.Host;
import com.caldaza.js.CmdPayment;
import com.google.gson.JsonObject;
import com.paypal.android.sdk.payments.PaymentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;


import platformserver.PlatformServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 7: web payment and native payment. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {
    /**
     * Command that taps the first item in the payment list; the first test checks that it buys the
     * com.caldaza.gem100 product.
     */
    private static final String GEM100 = "tap 100 gems $0.99 (Google Play)";

    /** Each test is a fresh install with both payment stand-ins unpaid; the server stand-in is shared. */
    @Before
    public void freshInstall() throws Exception {
        FreshInstall.reset(CmdPayment.class);
        // Receipts and tracking events are static lists shared by every test, so clearing them
        // lets assertions count from zero, such as exactly one receipt after one purchase.
        Host.server.receipts.clear();
        AppsFlyerLib.events.clear();
    }

    /**
     * Runs even when a test fails, so a flag set in the middle of a test cannot make the next
     * test's purchase succeed.
     */
    @After
    public void unpaid() {
        BillingStandIn.paid = false;
        PaymentActivity.paid = false;
    }

    /**
     * Runs the commands in order and returns only the log text they added. The log length is taken
     * first, so earlier output can never satisfy an assertion: with 120 characters already logged,
     * the result is everything from index 120 on.
     */
    private static String run(Host host, String... commands) {
        int from = Host.log().length();
        for (String c : commands) {
            host.run(c);
        }
        return Host.log().substring(from);
    }

    /**
     * Guest login: "login" opens the form, "tap Play now" signs in, and "wait 5" lets the
     * post-login steps finish before a test starts paying.
     */
    private static Host loggedIn() {
        Host host = new Host();
        run(host, "login", "tap Play now", "wait 5");
        return host;
    }

    /** What the game's onPaySuccessful gets for the server's order. */
    private static String paid(JsonObject order, String state) {
        // Builds the expected callback line field by field from the server's own receipt: user id,
        // order id, product, details, time, platform price, game price, the given state, then
        // three empty fields. A change to the order of the callback's arguments breaks the match.
        return "game: onPaySuccessful(" + order.get("user_id").getAsString() + ", " + order.get("order_id").getAsString() + ", "
                + order.get("order_product").getAsString() + ", " + order.get("details").getAsString() + ", "
                + order.get("time").getAsString() + ", " + order.get("platform_price").getAsString() + ", "
                + order.get("game_price").getAsString() + ", " + state + ", , , )";
    }

    /** Errors the SDK's listener wrapper swallows (onError stays inside the SDK). */
    private static String sdkErrors() {
        // Keeps only the listener wrapper's onError messages under the SDK's log tag, one per
        // line, so the result can be compared exactly; it is empty when none were logged.
        StringBuilder s = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CaldaZaSDK")) {
            if (item.msg.startsWith("onError CaldaZaListener: ")) {
                s.append(item.msg).append('\n');
            }
        }
        return s.toString();
    }

    /**
     * Picks the open dialog that contains the pay grid. Tests use the null result to show that the
     * payment dialog is closed or was never opened.
     */
    private static Dialog payDialog() {
        for (Dialog d : Host.dialogs()) {
            if (d.findViewById(R.id.grid_view_pay) != null) {
                return d;
            }
        }
        return null;
    }

    @Test
    public void webPaymentByGooglePlayReachesTheGameWithTheServersOrder() {
        Host host = loggedIn();
        // The web payment page is opened with the state from the command passed through as its
        // query parameter.
        assertTrue(run(host, "pay st1").contains("page: " + Host.server.baseUrl() + "/plf/payments/pay?state=st1"));
        // Setting the flag before "tap Buy" makes the billing purchase succeed.
        BillingStandIn.paid = true;
        String out = run(host, GEM100, "tap Buy");
        // Exactly one receipt shows that the purchase reached the server once, and no more.
        assertEquals(1, Host.server.receipts.size());
        JsonObject order = Host.server.receipts.get(0);
        assertEquals("com.caldaza.gem100", order.get("order_product").getAsString());
        assertTrue(out, out.contains(paid(order, "st1")));
        // Passes if any tracked event is a purchase whose revenue is within 1e-9 of 0.99, which
        // allows for floating-point error, and whose order id is the server's. The OR keeps the
        // result true once any event matches.
        boolean revenue = false;
        for (AppsFlyerLib.Event e : AppsFlyerLib.events) {
            revenue |= e.name.equals("af_purchase") && Math.abs((Double) e.values.get("af_revenue") - 0.99) < 1e-9
                    && order.get("order_id").getAsString().equals(e.values.get("af_order_id"));
        }
        assertTrue(AppsFlyerLib.events.toString(), revenue);
    }

    @Test
    public void refusedOrCancelledPlayPurchasesAndRefusedReceiptsGiveTheGameNoPayment() {
        Host host = loggedIn();
        run(host, "pay");
        // The first purchase is refused because the paid flag is still false; the second is
        // cancelled by the user. Neither may send a receipt.
        String out = run(host, GEM100, "tap Buy", GEM100, "tap Cancel");
        assertTrue(out, out.contains("android: PurchaseStandInActivity finished, result -1"));
        assertEquals(0, Host.server.receipts.size());
        // the refused purchase (response 6) is an error inside the SDK; the user's cancel is none
        assertEquals("onError CaldaZaListener: Error IAB purchasing: IabResult: Problem purchasing item. (response: 6:Error)\n", sdkErrors());

        // a paid purchase whose receipt the server refuses (unknown product) ends in onError(10002) inside the SDK
        BillingStandIn.paid = true;
        // Pointing the second pay item at a product the server does not know makes the server
        // refuse the receipt. The finally block restores the item, because the server is shared
        // with later tests.
        Host.server.set("pay_items.1.product_id", "com.caldaza.gone");
        try {
            out = run(host, "tap 550 gems $4.99 (Google Play)", "tap Buy");
        } finally {
            Host.server.set("pay_items.1.product_id", "com.caldaza.gem550");
        }
        // endsWith, because the refusal from the first half of the test is still in the log above
        // this line.
        assertTrue(sdkErrors(), sdkErrors().endsWith("onError CaldaZaListener: Error purchasing\n"));
        // The game gets neither a payment nor an error callback; the failure stays inside the SDK.
        assertFalse(out, out.contains("onPaySuccessful"));
        assertFalse(out, out.contains("game: onError"));
    }

    @Test
    public void payPalOnlyPaidConfirmationsReachTheServerAndTheGame() {
        Host host = loggedIn();
        run(host, "pay");
        // With paid still false, the PayPal activity finishes with result 0 and nothing is sent to
        // the server.
        String out = run(host, "tap 1200 gems $9.99 (PayPal)", "tap Pay");
        assertTrue(out, out.contains("android: PaymentActivity finished, result 0"));
        assertEquals(0, Host.server.receipts.size());

        // The second attempt confirms the payment, so exactly one receipt arrives, for the web1200
        // product.
        PaymentActivity.paid = true;
        out = run(host, "tap 1200 gems $9.99 (PayPal)", "tap Pay");
        assertEquals(1, Host.server.receipts.size());
        JsonObject order = Host.server.receipts.get(0);
        assertEquals("com.caldaza.web1200", order.get("order_product").getAsString());
        assertTrue(out, out.contains(paid(order, "")));
        // After a confirmed payment the SDK's own activity finishes as well, which returns control
        // to the game.
        assertTrue(out, out.contains("android: CaldaZaActivity finished"));
        assertEquals("", sdkErrors());
    }

    @Test
    public void paymentIsRefusedBeforeLoginAndWhileTheDashboardShows() {
        Host host = new Host();
        // Before login, pay shows a toast and never starts the SDK's activity.
        String out = run(host, "pay");
        assertEquals("You must login first", ShadowToast.getTextOfLatestToast());
        assertFalse(out, out.contains("CaldaZaActivity"));
        // Native payment is refused the same way: a second toast appears and no pay dialog opens.
        run(host, "paynative");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(null, payDialog());

        // Tapping the float button after login opens the dashboard, and pay must not start the
        // activity on top of it.
        run(host, "login", "tap Play now", "wait 5", "tap float button");
        assertTrue(CaldaZaHelper.isShowingDashboard());
        out = run(host, "pay");
        assertFalse(out, out.contains("start CaldaZaActivity"));
    }

    @Test
    public void nativePaymentShowsTheServersItemsBuysOnPlayAndBringsTheFloatButtonBack() {
        Host host = loggedIn();
        run(host, "paynative");
        GridView grid = payDialog().findViewById(R.id.grid_view_pay);
        // The grid has one cell per pay item the server lists, three here.
        assertEquals(3, grid.getAdapter().getCount());
        // Each item's image must have been fetched from the server. The request list is read under
        // its own lock, and the OR keeps a match once one is found.
        for (String image : new String[]{"/img/gem100-100x100.png", "/img/gem550-100x100.png", "/img/web1200-100x100.png"}) {
            boolean fetched = false;
            synchronized (Host.server.requests) {
                for (PlatformServer.Request r : Host.server.requests) {
                    fetched |= r.path.equals(image);
                }
            }
            assertTrue(image, fetched);
        }
        // With the flag set, tapping the first cell's image and Buy completes one Play purchase.
        BillingStandIn.paid = true;
        String out = run(host, "tap img_item_pay", "tap Buy");
        assertEquals(1, Host.server.receipts.size());
        assertTrue(out, out.contains(paid(Host.server.receipts.get(0), "")));
        // The float button is hidden while the pay dialog is open and comes back only after the
        // dialog is closed.
        assertFalse(run(host, "screen").contains("button float button"));
        run(host, "tap btn_close_pay");
        assertEquals(null, payDialog());
        assertTrue(run(host, "screen").contains("button float button"));
    }

    @Test
    public void nativeWebItemOpensThePaymentPageAndOfflineShowsConnectionLostUntilReload() {
        Host host = loggedIn();
        run(host, "paynative");
        GridView grid = payDialog().findViewById(R.id.grid_view_pay);
        // The click below is not a host command, so the log length is marked by hand and settle
        // runs the queued work before the new text is read.
        String out = Host.log();
        // The third cell is the web item. It opens the web payment page and closes the dialog.
        grid.getChildAt(2).findViewById(R.id.img_item_pay).performClick();
        host.settle();
        out = Host.log().substring(out.length());
        assertTrue(out, out.contains("page: " + Host.server.baseUrl() + "/plf/payments/pay"));
        assertEquals(null, payDialog());
        // Leaves the payment page before the offline half of the test.
        run(host, "back");

        // The current network info is kept so it can be restored. Setting none makes the device
        // look offline.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        run(host, "paynative");
        Dialog dialog = payDialog();
        // Offline, the dialog shows the connection-lost layout and leaves the grid without an
        // adapter.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_connection_lost).getVisibility());
        assertEquals(null, ((GridView) dialog.findViewById(R.id.grid_view_pay)).getAdapter());
        // Reloading while still offline keeps that layout.
        run(host, "tap btn_reload");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.layout_connection_lost).getVisibility());
        // Once the saved network is back, a reload hides the layout and fills the grid with the
        // three items.
        shadowOf(cm).setActiveNetworkInfo(online);
        run(host, "tap btn_reload");
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_connection_lost).getVisibility());
        assertEquals(3, ((GridView) dialog.findViewById(R.id.grid_view_pay)).getAdapter().getCount());
    }
}
