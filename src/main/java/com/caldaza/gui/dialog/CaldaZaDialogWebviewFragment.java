/*
 * Opens a web dialog in one of two ways. It can open at the MobAds link, with flags for the popup
 * flow and for marking the page read, or at a given URL with both flags off. The flags are
 * one-shot: onCreate starts SaveReadTask if asked to, and onDismiss asks CaldaZaSDK for the next
 * popup if the dialog came from one.
 */
package com.caldaza.gui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import com.caldaza.CaldaZaSDK;
import com.caldaza.api.SaveReadTask;
import com.caldaza.component.GameConfigManager;
import com.caldaza.js.JsHandler;

/**
 * Web dialog of the post-login popup link (GameConfigManager's MobAds link), or of a page opened
 * by URL. Closing the popup lets the SDK's popup queue go on.
 */
@SuppressLint("ValidFragment")
public class CaldaZaDialogWebviewFragment extends CaldaZaWebDialogFragment {
    private boolean fromPopup;
    private boolean saveRead;

    public CaldaZaDialogWebviewFragment() {
    }

    public CaldaZaDialogWebviewFragment(Activity activity, boolean fromPopup, boolean saveRead) {
        super(GameConfigManager.getInstance().getMobAds().getLink());
        this.fromPopup = fromPopup;
        this.saveRead = saveRead;
    }

    public CaldaZaDialogWebviewFragment(String url) {
        super(url);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (saveRead) {
            // Cleared before the task starts, so this instance starts it at most once.
            saveRead = false;
            new SaveReadTask().execute();
        }
    }

    @Override
    protected JsHandler createJsHandler() {
        // Passing this dialog gives JsHandler the dialog itself to act on.
        return new JsHandler(getActivity(), this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (fromPopup) {
            // Cleared first, so dismissing the same instance again does not move the popup queue
            // on a second time.
            fromPopup = false;
            CaldaZaSDK.getInstance().showPopup();
        }
    }
}
