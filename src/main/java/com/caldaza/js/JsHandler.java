/*
 * Bridges JavaScript in a web view to native commands. The page calls mobAppSDKexecute with a
 * command name and a params string, and the name is matched against a private enum and routed to
 * CmdLogin, CmdPayment or CmdDashboard. Each call receives the stored activity and whichever
 * fragment this handler was built with. Each constructor sets the activity and at most one
 * fragment field, so commands that need a different fragment receive null.
 */
package com.caldaza.js;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.caldaza.gui.CaldaZaWebFragment;
import com.caldaza.gui.dialog.CaldaZaDialogWebviewFragment;
import com.caldaza.gui.dialog.CaldaZaHaveBackButtonFragment;
import com.caldaza.gui.dialog.CaldaZaSocialDialogFragment;

public class JsHandler {
    private static String TAG = "JsHandler";
    /**
     * Exactly one of the four fragment fields is set by the constructor used, or none with the
     * activity-only constructor.
     */
    private Activity activity;
    private CaldaZaWebFragment webFragment;
    private CaldaZaSocialDialogFragment webDialogFragment;
    private CaldaZaDialogWebviewFragment dialogWebviewFragment;
    private CaldaZaHaveBackButtonFragment webDialogHaveBackButton;

    /**
     * With this constructor every fragment argument passed to the command handlers is null.
     */
    public JsHandler(Activity context) {
        this.activity = context;
    }

    public JsHandler(Activity context, CaldaZaWebFragment fragment) {
        this.activity = context;
        webFragment = fragment;
    }

    public JsHandler(Activity context, CaldaZaDialogWebviewFragment fragment) {
        this.activity = context;
        dialogWebviewFragment = fragment;
    }

    public JsHandler(Activity context, CaldaZaSocialDialogFragment fragment) {
        this.activity = context;
        webDialogFragment = fragment;
    }

    public JsHandler(Activity context, CaldaZaHaveBackButtonFragment fragment) {
        this.activity = context;
        webDialogHaveBackButton = fragment;
    }

    /**
     * Exposed to page script; WebView calls it on a background thread, not the main thread, so
     * handlers that touch views run off the UI thread.
     */
    @JavascriptInterface
    public void mobAppSDKexecute(String command, String params) {
        try {
            Log.i(TAG, "mobAppSDKexecute: command = " + command + "; params = " + params);
            // valueOf needs an exact, case-sensitive match to a constant name. An unknown name
            // throws IllegalArgumentException, a null one throws NullPointerException, and both
            // are caught below, so the call does nothing.
            switch (switchCommandJS.valueOf(command)) {
                case mobLoginStartFb:
                    CmdLogin.getInstance().mobLoginFacebook(activity, webFragment, params);
                    break;
                case mobFacebookForUpdate:
                    // Receives both the page fragment and the dialog fragment, though at most one
                    // of them is non-null for any handler.
                    CmdLogin.getInstance().mobUpgradeFacebook(activity, webFragment, dialogWebviewFragment, params);
                    break;
                case mobLoginStartGg:
                    CmdLogin.getInstance().mobLoginGoogleAccount(activity, webFragment, params);
                    break;
                case mobLoginGooglePlay:
                    CmdLogin.getInstance().mobLoginGooglePlay(activity, webFragment, params);
                    break;
                case mobLoginGuest:
                    CmdLogin.getInstance().mobLoginGuest(activity, webFragment, params);
                    break;
                case mobLoginSuccess:
                    CmdLogin.getInstance().mobLoginSuccess(activity, webFragment, dialogWebviewFragment, params);
                    break;
                case mobPaymentStartIAP:
                    CmdPayment.getInstance().mobPaymentStartIAP(activity, params);
                    break;
                case mobPaymentStartPayPal:
                    CmdPayment.getInstance().mobPaymentStartPaypal(activity, params);
                    break;
                case mobPaymentSuccess:
                    // The two-argument overload uses TYPE_UNKNOWN, so the SDK is closed after the
                    // result is broadcast.
                    CmdPayment.getInstance().mobPaymentSuccess(activity, params);
                    break;
                case mobOpenContact:
                    CmdDashboard.getInstance().mobOpenContact(activity, params);
                    break;
                case mobAppInvite:
                    CmdDashboard.getInstance().mobAppInvite(activity, params);
                    break;
                case mobActionShareFB:
                    CmdDashboard.getInstance().mobAppShare(activity, params);
                    break;
                case mobSendEmail:
                    CmdDashboard.getInstance().mobSendEmail(activity, params);
                    break;
                case mobSendSMS:
                    CmdDashboard.getInstance().mobSendSMS(activity, params);
                    break;
                case mobOpenBrowser:
                    CmdDashboard.getInstance().mobOpenBrowser(activity, params);
                    break;
                case mobOpenFanPage:
                    CmdDashboard.getInstance().mobOpenFBFanpage(activity, params);
                    break;
                case mobOpenGroup:
                    CmdDashboard.getInstance().mobOpenFBGroup(activity, params);
                    break;
                case mobOpenModal:
                    CmdDashboard.getInstance().mobOpenModal(activity, params);
                    break;
                case mobMakePhoneCall:
                    CmdDashboard.getInstance().mobMakePhoneCall(activity, params);
                    break;
                case mobOpenOfferWall:
                    CmdDashboard.getInstance().mobOpenOfferWall(activity, params);
                    break;
                case mobCopyToClipboard:
                    CmdDashboard.getInstance().mobCopyToClipboard(activity, params);
                    break;
                case loadImageUpload:
                    // Image selection and issue reporting work with the dialog web view fragment
                    // rather than the page fragment.
                    CmdDashboard.getInstance().mobSelectImage(activity, dialogWebviewFragment, params);
                    break;
                case mobGetIssue:
                    CmdDashboard.getInstance().mobGetIssue(activity, dialogWebviewFragment, params);
                    break;
                case deleteImageData:
                    CmdDashboard.getInstance().deleteImageData(activity, webFragment, params);
                    break;
                case mobGetError:
                    // params are ignored for this command.
                    CmdDashboard.getInstance().clearImageData(activity);
                    break;
                case mobCloseVC:
                    CmdDashboard.getInstance().mobRefreshBugForm(activity, params, dialogWebviewFragment);
                    break;
                case mobCloseWindow:
                    // webDialogFragment is set only by the CaldaZaSocialDialogFragment
                    // constructor; on any other handler this call throws and is caught below.
                    webDialogFragment.dismiss();
                    break;
                case mobChooseFriend:
                    CmdDashboard.getInstance().mobChooseFriend(activity, params);
                    break;
                // openLink and mobOpenLink are two names for the same dialog web view action.
                case openLink:
                    CmdDashboard.getInstance().mobOpenDialogWebView(activity,params);
                    break;
                case mobOpenLink:
                    CmdDashboard.getInstance().mobOpenDialogWebView(activity,params);
                    break;
                case mobDisplayGC:
                    CmdDashboard.getInstance().showFormGiftCode(activity,params);
                    break;
                case mobTrackData:
                    CmdDashboard.getInstance().trackingDetailWeb(activity,params);
                    break;
                case track:
                    CmdDashboard.getInstance().trackingFromWeb(activity,params);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //define enum
    private enum switchCommandJS {
        /**
         * Constant names are the exact strings the page sends, so renaming one breaks that
         * command. Declaration order does not matter, because dispatch goes by constant.
         */
        mobLoginSuccess,
        mobLoginStartFb,
        mobFacebookForUpdate,
        mobLoginGuest,
        mobLoginGooglePlay,
        mobLoginStartGg,
        mobOpenFanPage,
        mobOpenGroup,
        mobOpenContact,
        mobPaymentStartIAP,
        mobPaymentStartPayPal,
        mobPaymentSuccess,
        mobOpenBrowser,
        mobOpenModal,
        mobSendEmail,
        mobSendSMS,
        mobAppInvite,
        mobOpenOfferWall,
        mobMakePhoneCall,
        mobActionShareFB,
        mobCopyToClipboard,
        loadImageUpload,
        mobGetIssue,
        deleteImageData,
        mobGetError,
        mobCloseVC,
        mobCloseWindow,
        mobChooseFriend,
        openLink,
        mobDisplayGC,
        mobOpenLink,
        mobTrackData,
        track
    }

}
