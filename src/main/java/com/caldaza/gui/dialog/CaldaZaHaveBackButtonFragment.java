package com.caldaza.gui.dialog;

import android.annotation.SuppressLint;

import com.caldaza.js.JsHandler;
import com.caldaza.model.MUrl;

/**
 * Web dialog of topRankUrl(), with a back button that goes back in the page history.
 */
@SuppressLint("ValidFragment")
public class CaldaZaHaveBackButtonFragment extends CaldaZaWebDialogFragment {

    public CaldaZaHaveBackButtonFragment() {
    }

    public CaldaZaHaveBackButtonFragment(MUrl mUrl) {
        super(mUrl.getUrl());
    }

    @Override
    protected JsHandler createJsHandler() {
        return new JsHandler(getActivity(), this);
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }
}
