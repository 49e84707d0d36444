/*
 * Pages a list of game ads inside a `Type5Dialog`. Each page shows a banner, a title, an optional
 * coin label and a download area. The download area, the title layout and the category button
 * share the dialog's `onClickListener`, while a banner tap calls `dialog.onClickHandler` with that
 * page's item. Once a page's view tree has been laid out, the width of the banner drawable sets
 * `dialog.pagerPadding`, and `updatePadding` is then called.
 */
package com.caldaza.ads.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldaza.ads.R;
import com.caldaza.ads.dialogs.BaseDialog;
import com.caldaza.ads.dialogs.Type5Dialog;
import com.caldaza.ads.models.MAdItem;
import com.caldaza.ads.utils.DeviceUtils;
import com.caldaza.ads.utils.GifUtils;
import com.caldaza.ads.utils.LogUtils;
import com.caldaza.ads.utils.UpdateViewUtils;
import com.caldaza.ads.utils.Utils;
import com.caldaza.ads.views.MobImageView;

import java.util.ArrayList;

public class Type5PagerAdapter extends PagerAdapter {

	private ArrayList<MAdItem> adsItem;
	private Activity activity;
	private Type5Dialog dialog;
	private boolean isEncrypted;

	public Type5PagerAdapter(ArrayList<MAdItem> adsItems, boolean isEncrypted, BaseDialog dialog) {
		this.adsItem = adsItems;
		this.activity = dialog.getActivity();
		// The dialog passed in must be a `Type5Dialog`, or this cast throws.
		this.dialog = (Type5Dialog) dialog;
		this.isEncrypted = isEncrypted;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@SuppressLint({"ClickableViewAccessibility", "InflateParams"})
	@Override
	public Object instantiateItem(ViewGroup pager, int position) {
		// This lookup sits outside the try, so a bad position or a null list throws out of
		// `instantiateItem`.
		final MAdItem adItem = adsItem.get(position);

		View view = LayoutInflater.from(activity).inflate(
				R.layout.dialog_popup_5_item, null);

		LinearLayout layoutTxtGame = view.findViewById(R.id.layout_game_name);
		MobImageView itemImageView = view.findViewById(R.id.item_imageview);
		TextView txtGameName = view.findViewById(R.id.txt_game_name);
		TextView txtMobcoin = view.findViewById(R.id.txt_mobcoin);
		Button btnCategory = view.findViewById(R.id.btn_category_game);
		RelativeLayout layoutGameDownload = view.findViewById(R.id.layout_game_download);

		try {
			// Tablets, as told by the `isTablet` resource, show the whole title; other devices
			// show it as returned by `Utils.splitString`.
			txtGameName.setText(
					activity.getResources().getBoolean(R.bool.isTablet) ?
							adItem.getTitle() :
							Utils.splitString(adItem.getTitle()));
			// A positive coin such as 30 shows "+30". A coin of zero or less hides the label with
			// `INVISIBLE`, which keeps its space in the layout.
			if (adsItem.get(position).getCoin() > 0) {
				txtMobcoin.setVisibility(View.VISIBLE);
				txtMobcoin.setText("+" + adItem.getCoin());
			} else {
				txtMobcoin.setVisibility(View.INVISIBLE);
			}

			int orientation = DeviceUtils.getScreenOrientation(activity);
			TextView txtDownload = view.findViewById(R.id.txt_download);
			// In landscape, any nonzero coin adds 20dp of right padding to the download text,
			// converted to pixels by `dpToPx`. This is skipped when the layout has no
			// `txt_download` view.
			if(orientation == Configuration.ORIENTATION_LANDSCAPE &&
					adItem.getCoin() != 0 && txtDownload != null) {
				int padding = Utils.dpToPx(activity, 20);
				txtDownload.setPadding(0, 0, padding, 0);
			}
			// Get banner image of adItem
			byte[] bannerData = adItem.getBannerData();

			// These three controls share one listener from the dialog, unlike the banner image,
			// whose tap goes to `onClickHandler` with this page's item.
			layoutGameDownload.setOnClickListener(dialog.onClickListener);
			layoutTxtGame.setOnClickListener(dialog.onClickListener);
			btnCategory.setOnClickListener(dialog.onClickListener);
			// Load the banner into the image view.
			GifUtils.loadBytesToGifImage(activity, bannerData, itemImageView, true);
			itemImageView.setViewListener(new MobImageView.ImageViewListener() {
				@Override
				public void onLongPress(View v) {

				}

				@Override
				public void onClick(View v) {
					dialog.onClickHandler(adItem);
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

			pager.addView(view);
			// The padding is computed only after layout, once the banner drawable has bounds. For
			// example, a 1080px screen and a 580px drawable give (1080 − 580) / 2.5 = 200.
			UpdateViewUtils.updateWhenViewTreeLoaded(activity, view, new UpdateViewUtils.ViewTreeListener() {
				@Override
				public void done() {
					Drawable drawable = itemImageView.getDrawable();
					int width = drawable.getBounds().width();
                    // Every page's callback writes the same dialog field, so the page whose layout
                    // finishes last decides the padding.
                    dialog.pagerPadding = (int) ((DeviceUtils.getScreenWidthInPixels(activity) - width) / 2.5);
                    LogUtils.log(activity, "image size", ""+width);
                    dialog.updatePadding();
                }
            });
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}

	/**
	 * An out-of-range position or a null list gives back a new, empty `MAdItem` instead of
	 * throwing.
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

	@Override
	public int getCount() {
		// A null list makes `size()` throw; the exception is printed and 0 is returned.
		int size = 0;
		try {
			size = adsItem.size();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return size;
	}

}
