/*
 * Bridges commands from web pages to Android actions: opening links and Facebook or Messenger
 * pages, share and game-request dialogs, email, SMS and phone intents, the clipboard, web dialogs,
 * a bug-report image flow, a gift-code dialog and analytics events. Most commands read their
 * params through getParam, which accepts a JSON object or the bare value. Work that touches views
 * or dialogs is posted to the activity's UI thread. The bug-report flow shares listImages and
 * bugFormFragment across calls: mobSelectImage starts the picker, handleResult appends the decoded
 * image and sends a preview to the page through callPage, and mobGetIssue uploads a copy of the
 * list and reports the platform's answer.
 */
package com.caldaza.js;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.caldaza.api.UploadListBitmapTask;
import com.caldaza.component.EventClientManager;
import com.caldaza.component.FirebaseAnalyticsManager;
import com.caldaza.gui.CaldaZaWebFragment;
import com.caldaza.gui.dialog.CaldaZaDialogWebviewFragment;
import com.caldaza.gui.dialog.CaldaZaSocialDialogFragment;
import com.caldaza.model.MUrl;
import com.caldaza.utils.Constants;
import com.caldaza.utils.FunTrackingUtil;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class CmdDashboard {

    private static String TAG = "CmdDashboard";
    /**
     * Created lazily by getInstance; every caller shares this one instance, and with it the image
     * list and dialog fields below.
     */
    private static CmdDashboard INSTANCE = null;
    /**
     * Longest side, in pixels, of the preview sent to the page; larger images are scaled down to
     * it, smaller ones keep their size.
     */
    private static final int PREVIEW_SIZE = 300;

    /**
     * Full-size images picked for the bug report, in pick order; the index sent in loadImageUpload
     * is a position in this list, and deleteImageData removes by that position.
     */
    private ArrayList<Bitmap> listImages = new ArrayList<>();
    /**
     * Page that receives loadImageUpload and mobGetIssue answers; set by mobSelectImage and
     * mobGetIssue, cleared by mobRefreshBugForm.
     */
    private CaldaZaDialogWebviewFragment bugFormFragment;
    /**
     * Set together with giftCodeDialog by showFormGiftCode and cleared by removeGC; its UI thread
     * runs the show, hide and dismiss calls.
     */
    private Activity giftCodeActivity;
    private CaldaZaSocialDialogFragment giftCodeDialog;

    private CmdDashboard() {
    }

    public static CmdDashboard getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CmdDashboard();
        }
        return INSTANCE;
    }

    /**
     * Reads one value of the JSON params; params that are not JSON are the value itself.
     */
    private String getParam(String params, String key) {
        // A null params gives an empty value instead of an exception, so callers can concatenate
        // it directly.
        if (params == null) {
            return "";
        }
        try {
            // A JSON object lacking the key yields "", not the raw text: {"url":"x"} read with
            // "id" gives "".
            return new JSONObject(params).optString(key, "");
        } catch (Exception e) {
            // Text that is not a JSON object throws and is returned trimmed as the value, e.g. "
            // 12345 " gives "12345" and a bare "5" gives "5".
            return params.trim();
        }
    }

    private void startView(Activity activity, String uri) {
        // Failures such as no installed activity for the URI are printed and otherwise ignored, so
        // a bad URL from the page does nothing.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the app link when an app handles it, else the web page.
     */
    private void startViewWithFallback(Activity activity, String appUri, String webUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri));
        // resolveActivity asks the package manager whether any installed app handles the app URI;
        // only then is it started, since starting it blindly would throw.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            startView(activity, webUrl);
        }
    }

    /**
     * Facebook game request (request code 64210) with the message; the result is not used.
     */
    private void showGameRequest(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new GameRequestDialog(activity).show(new GameRequestContent.Builder().setMessage(message).build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showDialog(final Activity activity, final DialogFragment dialogFragment, final String tag) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // commitAllowingStateLoss still adds the dialog after the activity has saved
                    // its state, where commit() would throw; such a dialog is not restored after
                    // recreation.
                    activity.getFragmentManager().beginTransaction().add(dialogFragment, tag).commitAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * params: {"url":"..."} from JS, or the bare URL from the "mobOpenBrowser" broadcast.
     */
    public void mobOpenBrowser(Activity activity, String params) {
        Log.i(TAG, "mobOpenBrowser:" + params);
        startView(activity, getParam(params, "url"));
    }

    /**
     * params: {"id":"..."} or the bare page id.
     */
    public void mobOpenFBFanpage(Activity activity, String params) {
        Log.i(TAG, "mobOpenFBFanpage:" + params);
        try {
            String id = getParam(params, "id");
            startViewWithFallback(activity, "fb://page/" + id, "https://www.facebook.com/" + id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * params: {"id":"..."} or the bare group id.
     */
    public void mobOpenFBGroup(Activity activity, String params) {
        Log.i(TAG, "mobOpenFBGroup:" + params);
        try {
            String id = getParam(params, "id");
            startViewWithFallback(activity, "fb://group/" + id, "https://www.facebook.com/groups/" + id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Messenger chat with the support page. params: {"id":"..."} or the bare page id.
     */
    void mobOpenContact(Activity activity, String params) {
        Log.i(TAG, "mobOpenContact:" + params);
        try {
            String id = getParam(params, "id");
            startViewWithFallback(activity, "fb-messenger://user/" + id, "https://m.me/" + id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * params: {"message":"..."} or the bare message.
     */
    void mobAppInvite(Activity activity, String params) {
        Log.i(TAG, "mobAppInvite:" + params);
        showGameRequest(activity, getParam(params, "message"));
    }

    /**
     * Facebook share dialog (request code 64207); the result is not used. params: {"url":"..."} or the bare URL.
     */
    void mobAppShare(final Activity activity, String params) {
        Log.i(TAG, "mobAppShare:" + params);
        final String url = getParam(params, "url");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new ShareDialog(activity).show(new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * params: {"email":"...","subject":"...","body":"..."}
     */
    void mobSendEmail(Activity activity, String params) {
        Log.i(TAG, "mobSendEmail:" + params);
        try {
            // Missing keys become empty strings through getParam, so the intent is still sent with
            // empty subject or body.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getParam(params, "email")));
            intent.putExtra(Intent.EXTRA_SUBJECT, getParam(params, "subject"));
            intent.putExtra(Intent.EXTRA_TEXT, getParam(params, "body"));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * params: {"phone":"...","body":"..."}
     */
    void mobSendSMS(Activity activity, String params) {
        Log.i(TAG, "mobSendSMS:" + params);
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + getParam(params, "phone")));
            // sms_body is the extra that SMS apps read as the prefilled message text.
            intent.putExtra("sms_body", getParam(params, "body"));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * params: {"phone":"..."} or the bare number.
     */
    void mobMakePhoneCall(Activity activity, String params) {
        Log.i(TAG, "mobMakePhoneCall:" + params);
        startView(activity, "tel:" + getParam(params, "phone"));
    }

    /**
     * params: {"url":"..."} or the bare URL.
     */
    void mobOpenModal(Activity activity, String params) {
        Log.i(TAG, "mobOpenModal:" + params);
        // Each call adds a new fragment under the same tag, so repeated calls open further
        // dialogs.
        showDialog(activity, new CaldaZaSocialDialogFragment(new MUrl(getParam(params, "url"), false)), "tag_fragment_modal");
    }

    /**
     * params: {"url":"..."} or the bare URL.
     */
    void mobOpenDialogWebView(Activity activity, String params) {
        Log.i(TAG, "mobOpenDialogWebView:" + params);
        showDialog(activity, new CaldaZaDialogWebviewFragment(getParam(params, "url")), "tag_fragment_link");
    }

    /**
     * The friend is picked in a Facebook game request. params: {"message":"..."} or the bare message.
     */
    void mobChooseFriend(Activity activity, String params) {
        Log.i(TAG, "mobChooseFriend:" + params);
        showGameRequest(activity, getParam(params, "message"));
    }

    /**
     * The host's receiver turns this broadcast into the offer wall.
     */
    void mobOpenOfferWall(Activity activity, String params) {
        Log.i(TAG, "mobOpenOfferWall:" + params);
        // Sent only inside this app's process with the same action as the login broadcast; the
        // category extra tells the receiver which command it is.
        Intent intent = new Intent("com.caldaza.broadcast");
        intent.putExtra("category", "mobOpenOfferWall");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * params: {"text":"..."} or the bare text.
     */
    void mobCopyToClipboard(final Activity activity, final String params) {
        Log.i(TAG, "mobCopyToClipboard:" + params);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip and the toast need the UI thread, hence the posted runnable.
                    clipboard.setPrimaryClip(ClipData.newPlainText("text", getParam(params, "text")));
                    Toast.makeText(activity, "Copied", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Bug report

    /**
     * Starts the image picker; the picked image comes back through handleResult.
     */
    void mobSelectImage(final Activity activity, CaldaZaDialogWebviewFragment fragment, String params) {
        Log.i(TAG, "mobSelectImage:" + params);
        // Kept so handleResult, which receives the picked image later, knows which page to answer.
        bugFormFragment = fragment;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // The request code is what handleResult filters on; any openable image type
                    // may be picked.
                    activity.startActivityForResult(intent, Constants.REQUEST_CODE_PICKER);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Keeps the picked image and sends the page a preview:
     * mobAppSDKcallback("loadImageUpload", '{"index":i,"count":n,"image":"data:image/jpeg;base64,..."}').
     */
    public void handleResult(Activity context, int requestCode, int resultCode, Intent data) {
        // Other request codes, cancellation and empty results return at once, so the host can
        // forward every activity result here.
        if (requestCode != Constants.REQUEST_CODE_PICKER || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            return;
        }
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(data.getData());
            // decodeStream gives null when the data is not a decodable image; then nothing is kept
            // and the page gets no callback.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            if (bitmap == null) {
                return;
            }
            // The full-size bitmap is kept for the upload; only the page gets the small preview.
            listImages.add(bitmap);
            JSONObject result = new JSONObject();
            // Example: the first pick sends index 0 and count 1, the second index 1 and count 2.
            result.put("index", listImages.size() - 1);
            result.put("count", listImages.size());
            result.put("image", toPreview(bitmap));
            callPage(context, bugFormFragment, "loadImageUpload", result.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String toPreview(Bitmap bitmap) {
        // Example: 1200x800 gives scale min(1, 300/1200) = 0.25, so 300x200; 200x100 gives min(1,
        // 1.5) = 1 and stays unchanged.
        float scale = Math.min(1f, (float) PREVIEW_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // Math.max(1, ...) keeps a very thin image valid: 3000x5 at scale 0.1 would give a height
        // of 0, which createScaledBitmap rejects.
        Bitmap preview = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                Math.max(1, (int) (bitmap.getHeight() * scale)), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        preview.compress(Bitmap.CompressFormat.JPEG, 70, out);
        // NO_WRAP keeps the base64 on one line so the data URL stays intact inside the JSON
        // string.
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Runs mobAppSDKcallback(command, data) in the page of the fragment.
     */
    private void callPage(Activity activity, final CaldaZaDialogWebviewFragment fragment, String command, String data) {
        if (fragment == null || activity == null) {
            Log.i(TAG, "no page for " + command);
            return;
        }
        // JSONObject.quote turns both values into quoted, escaped literals, so quotes or newlines
        // in the data cannot break the script, e.g.
        // mobAppSDKcallback("loadImageUpload","{\"index\":0,...}").
        final String script = "mobAppSDKcallback(" + JSONObject.quote(command) + "," + JSONObject.quote(data) + ");";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView webView = fragment.getWebView();
                    if (webView != null) {
                        // evaluateJavascript must run on the UI thread; the null callback discards
                        // the script's return value.
                        webView.evaluateJavascript(script, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Uploads the picked images and hands the platform's answer to the page:
     * mobAppSDKcallback("mobGetIssue", '<answer>'). With no image the answer is empty.
     */
    void mobGetIssue(final Activity activity, final CaldaZaDialogWebviewFragment fragment, String params) {
        Log.i(TAG, "mobGetIssue:" + params);
        bugFormFragment = fragment;
        // With no picked image the page is answered at once with an empty string and nothing is
        // uploaded.
        if (listImages.isEmpty()) {
            callPage(activity, fragment, "mobGetIssue", "");
            return;
        }
        // The upload works on a snapshot, so images picked while it runs are not sent, and
        // removeAll later drops only the images that were sent.
        final ArrayList<Bitmap> images = new ArrayList<>(listImages);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new UploadListBitmapTask(Constants.URL_UPLOAD_ISSUE_IMAGE, images, new UploadListBitmapTask.Callback() {
                    @Override
                    public void onSuccess(int resultCode, final String resultMessage) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only an answer containing exactly "message":"OK" (no spaces)
                                // clears the sent images; any other answer keeps them so a retry
                                // sends them again.
                                if (resultMessage != null && resultMessage.contains("\"message\":\"OK\"")) {
                                    listImages.removeAll(images);
                                }
                            }
                        });
                        // The page gets the platform's answer as it came, whether or not the
                        // images were cleared.
                        callPage(activity, fragment, "mobGetIssue", resultMessage);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.i(TAG, "upload failed: " + t);
                        try {
                            JSONObject result = new JSONObject();
                            // Failures reach the page shaped like a platform answer with status
                            // "-1"; String.valueOf turns a null message into "null".
                            result.put("status", "-1");
                            result.put("message", String.valueOf(t.getMessage()));
                            callPage(activity, fragment, "mobGetIssue", result.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).execute();
            }
        });
    }

    /**
     * params: {"index":n} or the bare index.
     */
    void deleteImageData(Activity activity, CaldaZaWebFragment webFragment, String params) {
        Log.i(TAG, "deleteImageData:" + params);
        try {
            // The index comes as {"index":2} or "2"; non-numeric text throws NumberFormatException
            // and is only printed.
            int index = Integer.parseInt(getParam(params, "index"));
            if (index >= 0 && index < listImages.size()) {
                // Removes by position, so later images move down one place and their page indexes
                // shift.
                listImages.remove(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void clearImageData(Activity activity) {
        Log.i(TAG, "clearImageData");
        // Leaves bugFormFragment as it is, so later previews still reach the same page.
        listImages.clear();
    }

    /**
     * Drops the picked images and closes the bug form.
     */
    void mobRefreshBugForm(Activity activity, String params, CaldaZaDialogWebviewFragment fragment) {
        Log.i(TAG, "mobRefreshBugForm:" + params);
        clearImageData(activity);
        // Cleared so later callbacks find no page and callPage only logs instead of scripting the
        // closed form.
        bugFormFragment = null;
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    // Gift code

    /**
     * Shows the gift-code page in a web dialog kept until removeGC. params: {"url":"..."} or the bare URL.
     */
    void showFormGiftCode(Activity activity, String params) {
        Log.i(TAG, "showFormGiftCode:" + params);
        FirebaseAnalyticsManager.getInstance().firebaseEventTrack(activity, Constants.STR_EVENT_GIFTCODE, null);
        // Dismisses any earlier gift-code dialog first, so only one is held in the fields.
        removeGC();
        giftCodeActivity = activity;
        giftCodeDialog = new CaldaZaSocialDialogFragment(new MUrl(getParam(params, "url"), false));
        showDialog(activity, giftCodeDialog, "tag_fragment_giftcode");
    }

    public void showGiftCode() {
        Log.i(TAG, "showGiftCode");
        setGiftCodeVisible(true);
    }

    public void hideGiftCode() {
        Log.i(TAG, "hideGiftCode");
        setGiftCodeVisible(false);
    }

    private void setGiftCodeVisible(final boolean visible) {
        // Does nothing before showFormGiftCode or after removeGC.
        if (giftCodeDialog == null || giftCodeActivity == null) {
            return;
        }
        giftCodeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked again inside the runnable because removeGC may clear the field
                    // between posting and running; getDialog is null until the fragment has
                    // created its dialog.
                    Dialog dialog = giftCodeDialog != null ? giftCodeDialog.getDialog() : null;
                    if (dialog != null) {
                        if (visible) {
                            dialog.show();
                        } else {
                            // hide keeps the dialog and its page alive so a later show brings them
                            // back unchanged.
                            dialog.hide();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void removeGC() {
        Log.i(TAG, "removeGC");
        if (giftCodeDialog == null || giftCodeActivity == null) {
            return;
        }
        // The field is cleared before the dismissal is posted, so a repeated removeGC or a
        // visibility call finds nothing; the local copy is what the runnable dismisses.
        final CaldaZaSocialDialogFragment dialogFragment = giftCodeDialog;
        giftCodeDialog = null;
        giftCodeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    dialogFragment.dismissAllowingStateLoss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Cleared only after its runOnUiThread has been used to post the dismissal.
        giftCodeActivity = null;
    }

    // Tracking

    private Map<String, Object> toMap(String params) {
        // Copies the top-level keys, keeping values as their org.json types, so a nested object
        // stays a JSONObject.
        Map<String, Object> map = new HashMap<>();
        try {
            JSONObject jsonObj = new JSONObject(params);
            Iterator<String> keys = jsonObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, jsonObj.get(key));
            }
        } catch (Exception e) {
            // Text that is not a JSON object is kept whole under "data", e.g. "abc" gives
            // {data=abc}.
            map.put("data", params);
        }
        return map;
    }

    /**
     * params: JSON object whose fields become the Firebase event parameters.
     */
    void trackingDetailWeb(Activity activity, String params) {
        Log.i(TAG, "trackingDetailWeb:" + params);
        FirebaseAnalyticsManager.getInstance().firebaseEventTrack(activity, Constants.STR_EVENT_TRACK_DETAIL_WEB, toMap(params));
    }

    /**
     * params: {"event":"name","values":{...}}
     */
    void trackingFromWeb(Activity activity, String params) {
        Log.i(TAG, "trackingFromWeb:" + params);
        try {
            JSONObject jsonObj = new JSONObject(params);
            // A missing event name throws here and nothing is tracked; values is optional and
            // gives an empty map.
            String event = jsonObj.getString("event");
            JSONObject values = jsonObj.optJSONObject("values");
            Map<String, Object> map = values != null ? toMap(values.toString()) : new HashMap<String, Object>();
            // The same event name and map go to all three trackers, and the client event is saved
            // with type "normal".
            FunTrackingUtil.getInstance().trackEvent(activity, event, map);
            FirebaseAnalyticsManager.getInstance().firebaseEventTrack(activity, event, map);
            EventClientManager.getInstance(activity).saveEventClient("normal", event, map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
