package com.caldaza.ads.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.caldaza.ads.R;
import com.caldaza.ads.models.MAdItem;
import com.caldaza.ads.utils.AdUtils;
import com.caldaza.ads.utils.Utils;

/**
 * Full-screen translucent dialog showing the popup ad's banners in a pager, with a close button.
 * Subclasses set the pager's adapter.
 */
public abstract class BaseDialog extends Dialog {
    private final Activity activity;
    protected final ViewPager pager;

    public BaseDialog(Activity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
        setContentView(R.layout.dialog_ads_popup);
        pager = (ViewPager) findViewById(R.id.ads_pager);
        findViewById(R.id.ads_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Sends the item's click postback, opens its app or link and closes the dialog.
     */
    public void onClickHandler(MAdItem item) {
        try {
            AdUtils.postBack(activity, item.getClickUrl(), item.getPackageName());
            Utils.launchApplication(activity, item.getPackageName(), item.getExternalUri().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        dismiss();
    }
}
