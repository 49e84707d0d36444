/*
 * Pages a list of ads inside a `Type_2_4_Dialog`, one banner image per page. `instantiateItem`
 * loads each item's banner bytes through `GifUtils`, passing true only when the screen is in
 * landscape orientation. A banner tap is forwarded to the dialog's own `onClickListener`.
 * `getCurrentItem` lets callers read the ad at a pager position, and returns a new empty `MAdItem`
 * for a bad position instead of throwing.
 */
package com.caldaza.ads.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldaza.ads.R;
import com.caldaza.ads.dialogs.BaseDialog;
import com.caldaza.ads.dialogs.Type_2_4_Dialog;
import com.caldaza.ads.models.MAdItem;
import com.caldaza.ads.utils.DeviceUtils;
import com.caldaza.ads.utils.GifUtils;
import com.caldaza.ads.utils.LogUtils;
import com.caldaza.ads.views.MobImageView;

import java.util.ArrayList;

public class Type24PagerAdapter extends PagerAdapter {

    private Activity activity;

    private ArrayList<MAdItem> adsItem;
    private Type_2_4_Dialog dialog;

    public Type24PagerAdapter(ArrayList<MAdItem> adsItems, boolean isEncrypted, BaseDialog dialog) {
        this.adsItem = adsItems;
        // The dialog passed in must be a `Type_2_4_Dialog`, or this cast throws.
        this.dialog = (Type_2_4_Dialog) dialog;
        this.activity = dialog.getActivity();
    }

    @Override
    public int getCount() {
        // A null list makes `size()` throw here, so the pager sees 0 pages.
        try {
            return adsItem.size();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @SuppressLint("InflateParams")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_type_1_to_4, null);
        final MobImageView bannerImage = view.findViewById(R.id.image_type_1_to_4);
        try {
            byte[] bannerData = adsItem.get(position).getBannerData();
            // The orientation is read each time a page is created, so pages created after a
            // rotation get the matching flag.
            int orientation = DeviceUtils.getScreenOrientation(activity);
            GifUtils.loadBytesToGifImage(activity, bannerData, bannerImage,
                    orientation == Configuration.ORIENTATION_LANDSCAPE);

            bannerImage.setViewListener(new MobImageView.ImageViewListener() {
                @Override
                public void onLongPress(View v) {

                }

                @Override
                public void onClick(View v) {
                    LogUtils.log(activity, "banner onclick");
                    // The dialog's listener handles the tap and receives the banner view as its
                    // argument.
                    dialog.onClickListener.onClick(v);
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

            // The page joins the container only once the banner and listener are set. If an
            // earlier step throws, the exception is printed and the page is returned without being
            // added.
            container.addView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * An out-of-range position or a null list gives back a new, empty `MAdItem` rather than an
     * exception.
     */
    public MAdItem getCurrentItem(int position) {
        try {
            return adsItem.get(position);
        } catch (Exception e) {
            e.printStackTrace();
            return new MAdItem();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try {
            container.removeView((View) object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
