/*
 * The pager adapter gets this dialog. The shared click listener resolves the page shown through
 * adapter.getCurrentItem before passing the item to onClickHandler.
 */
package com.caldaza.ads.dialogs;

import android.app.Activity;
import android.view.View;

import com.caldaza.ads.adapters.Type5PagerAdapter;
import com.caldaza.ads.models.MAd;

/**
 * A carousel of game cards; the neighbouring cards show at the sides (pagerPadding).
 */
public class Type5Dialog extends BaseDialog {
    private Type5PagerAdapter adapter;

    /**
     * Must be set before updatePadding is called. It is applied to the left and right only.
     */
    public int pagerPadding;

    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickHandler(adapter.getCurrentItem(pager.getCurrentItem()));
        }
    };

    public Type5Dialog(Activity activity, MAd model) {
        super(activity);
        adapter = new Type5PagerAdapter(model.getAdItems(), true, this);
        // With clipping to padding off, neighbouring pages are drawn inside the side padding.
        pager.setClipToPadding(false);
        pager.setAdapter(adapter);
    }

    public void updatePadding() {
        pager.setPadding(pagerPadding, pager.getPaddingTop(), pagerPadding, pager.getPaddingBottom());
    }
}
