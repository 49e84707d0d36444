package com.caldaza.gui;

import android.annotation.SuppressLint;

import com.caldaza.gui.dialog.CaldaZaWebDialogFragment;

/**
 * Web dialog of the link of a tapped in-game notice.
 */
@SuppressLint("ValidFragment")
public class DialogInGameFragment extends CaldaZaWebDialogFragment {

    public DialogInGameFragment() {
    }

    public DialogInGameFragment(String link) {
        super(link);
    }
}
