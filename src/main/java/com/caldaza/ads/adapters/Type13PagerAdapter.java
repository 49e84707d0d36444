/*
 * Pages a list of ads inside a `Type_1_3_Dialog`, one banner image per page. `instantiateItem`
 * inflates a page, loads the item's banner bytes through `GifUtils` with the flag set to true,
 * tags the page with its position and adds it to the container. Tapping the banner opens the ad's
 * external URI with `ACTION_VIEW` and then dismisses the dialog. Because `instantiateItem` returns
 * the page view itself, `isViewFromObject` matches by identity and `destroyItem` removes that same
 * view.
 */
package com.caldaza.ads.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldaza.ads.R;
import com.caldaza.ads.dialogs.BaseDialog;
import com.caldaza.ads.dialogs.Type_1_3_Dialog;
import com.caldaza.ads.models.MAdItem;
import com.caldaza.ads.utils.GifUtils;
import com.caldaza.ads.utils.LogUtils;
import com.caldaza.ads.views.MobImageView;

import java.util.ArrayList;

public class Type13PagerAdapter extends PagerAdapter {

    private Activity activity;

    private final String TAG = Type13PagerAdapter.class.getSimpleName();
    private ArrayList<MAdItem> adsItem;
    private boolean isEncrypted;
    private Type_1_3_Dialog dialog;

    public Type13PagerAdapter(ArrayList<MAdItem> adsItems, boolean isEncrypted, BaseDialog dialog) {
        this.adsItem = adsItems;
        this.isEncrypted = isEncrypted;
        // The dialog passed in must be a `Type_1_3_Dialog`, otherwise this cast throws
        // `ClassCastException`.
        this.dialog = (Type_1_3_Dialog) dialog;

        this.activity = dialog.getActivity();
    }

    @Override
    public int getCount() {
        // A null list makes `size()` throw, and that exception is printed, leaving 0 pages.
        int size = 0;
        try {
            size = adsItem.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @SuppressLint("InflateParams")
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_type_1_to_4, null);
        final MobImageView bannerImage = view.findViewById(R.id.image_type_1_to_4);
        try {
            final MAdItem adItem = adsItem.get(position);
            // For a null item the inflated page is returned as it is, without a banner or listener
            // and without being added to the container.
            if (adItem == null) {
                return view;
            }
            byte[] bannerData = adItem.getBannerData();
            GifUtils.loadBytesToGifImage(activity, bannerData, bannerImage, true);

            bannerImage.setViewListener(new MobImageView.ImageViewListener() {
                @Override
                public void onLongPress(View v) {

                }

                @Override
                public void onClick(View v) {
                    LogUtils.log(activity, TAG, "banner image click");
                    Intent intent = new Intent(Intent.ACTION_VIEW, adItem.getExternalUri());
                    activity.startActivity(intent);
                    // The dialog is dismissed only after the view intent has been started.
                    dialog.dismiss();
                }

                @Override
                public void onHold() {

                }

                @Override
                public void onScroll() {

                }

                @Override
                public void onHoldRelease() {

                }
            });

            // Each page's tag carries its position; position 2, for example, gives
            // "banner-view-2".
            String tag = "banner-view-" + position;
            Log.d("TAG for view", tag);
            view.setTag(tag);
            container.addView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try {
            // `object` is the page view that `instantiateItem` returned for this position.
            container.removeView((View) object);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
