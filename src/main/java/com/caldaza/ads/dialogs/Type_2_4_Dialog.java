/*
 * The adapter is built with this dialog. The download button shares onClickListener, which maps
 * the pager's current position to an item through the adapter.
 */
package com.caldaza.ads.dialogs;

import android.app.Activity;
import android.view.View;

import com.caldaza.ads.R;
import com.caldaza.ads.adapters.Type24PagerAdapter;
import com.caldaza.ads.models.MAd;

/**
 * Banners with a download button; a tap on either acts on the banner shown.
 */
public class Type_2_4_Dialog extends BaseDialog {
    private Type24PagerAdapter adapter;

    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickHandler(adapter.getCurrentItem(pager.getCurrentItem()));
        }
    };

    public Type_2_4_Dialog(Activity activity, MAd model) {
        super(activity);
        adapter = new Type24PagerAdapter(model.getAdItems(), true, this);
        pager.setAdapter(adapter);
        // The action button is made visible here, so only this dialog type shows it.
        View download = findViewById(R.id.ads_btn_action);
        download.setVisibility(View.VISIBLE);
        download.setOnClickListener(onClickListener);
    }
}
