/*
 * Reuses the popup confirm dialog's layout and callbacks with just a message and two button
 * labels, and hides the banner image once the parent has built the view.
 */
package com.caldaza.gui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldaza.R;

/**
 * CaldaZaConfirmDialogWithPopup without the banner.
 */
@SuppressLint("ValidFragment")
public class CaldaZaConfirmDialog extends CaldaZaConfirmDialogWithPopup {

    public interface EventListener extends CaldaZaConfirmDialogWithPopup.EventListener {
    }

    public CaldaZaConfirmDialog() {
    }

    public CaldaZaConfirmDialog(Activity activity, String message, String strConfirm, String strCancel, EventListener eventListener) {
        super(activity, "", "", message, strConfirm, strCancel, eventListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent has to build the full layout first, so the banner can only be hidden after
        // super.onCreateView returns.
        View layoutRoot = super.onCreateView(inflater, container, savedInstanceState);
        layoutRoot.findViewById(R.id.iv_banner).setVisibility(View.GONE);
        return layoutRoot;
    }
}
