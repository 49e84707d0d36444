package com.caldaza.ads.dialogs;

import android.app.Activity;

import com.caldaza.ads.adapters.Type13PagerAdapter;
import com.caldaza.ads.models.MAd;

/**
 * Banners fitted to the screen; a tap opens the banner's link (handled by Type13PagerAdapter).
 */
public class Type_1_3_Dialog extends BaseDialog {

    public Type_1_3_Dialog(Activity activity, MAd model) {
        super(activity);
        pager.setAdapter(new Type13PagerAdapter(model.getAdItems(), true, this));
    }
}
