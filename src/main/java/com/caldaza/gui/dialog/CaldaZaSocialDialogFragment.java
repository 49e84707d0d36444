package com.caldaza.gui.dialog;

import android.annotation.SuppressLint;

import com.caldaza.js.JsHandler;
import com.caldaza.model.MUrl;

/**
 * Web dialog of customUrl(); the page closes it with the command mobCloseWindow.
 */
@SuppressLint("ValidFragment")
public class CaldaZaSocialDialogFragment extends CaldaZaWebDialogFragment {

    public CaldaZaSocialDialogFragment() {
    }

    public CaldaZaSocialDialogFragment(MUrl mUrl) {
        super(mUrl.getUrl());
    }

    @Override
    protected JsHandler createJsHandler() {
        return new JsHandler(getActivity(), this);
    }
}
