/*
 * Confirm dialog for hiding the float button, with its message and its OK and Cancel labels read
 * from resources.
 */
package com.caldaza.gui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.caldaza.R;
import com.caldaza.utils.Res;

/**
 * Asks whether to hide the float button (a shake brings it back).
 */
@SuppressLint("ValidFragment")
public class CaldaZaFloatConfirmDialog extends CaldaZaConfirmDialog {

    public interface EventListener extends CaldaZaConfirmDialog.EventListener {
    }

    public CaldaZaFloatConfirmDialog() {
    }

    public CaldaZaFloatConfirmDialog(Activity activity, EventListener eventListener) {
        // The three strings are resolved through Res with the activity passed in, before the
        // parent constructor is called.
        super(activity, Res.string(activity, R.string.gui_float_hide_message), Res.string(activity, R.string.ok),
                Res.string(activity, R.string.cancel), eventListener);
    }
}
