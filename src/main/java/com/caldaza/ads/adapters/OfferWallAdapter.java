/*
 * Binds a list of offer items to list rows, each showing an icon, a name, a download count and one
 * of three buttons. `getView` reuses a recycled row's `Holder` from the view tag, then shows Open
 * if the package is installed, the coin button if the item's coin is positive, and Install
 * otherwise. Taps on the row, the icon or any visible button all go to the single `Listener` with
 * the bound position and item, and do nothing while no listener is set. The constructor copies the
 * given items into its own list, while `setItems` adopts the caller's list itself.
 */
package com.caldaza.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.caldaza.ads.R;
import com.caldaza.ads.models.MOfferWallItem;
import com.caldaza.ads.utils.Utils;

import java.util.ArrayList;

public class OfferWallAdapter extends BaseAdapter {

    /**
     * Used to inflate rows and check installed packages, and its application context is handed to
     * Glide.
     */
    protected Activity mContext;

    /**
     * Holds the child views of the row being bound; each `getView` call sets it before using it.
     */
    private Holder holder;

    /**
     * Receives every row, icon and button tap; it stays null until `setListener` is called.
     */
    protected Listener listener;

    protected ArrayList<MOfferWallItem> items = new ArrayList<>();

    /**
     * `pItems` must be non-null. Its elements are added to this adapter's own list, so later
     * additions or removals on `pItems` do not show here.
     */
    public OfferWallAdapter(Activity pContext, ArrayList<MOfferWallItem> pItems) {
        this.mContext = pContext;
        this.items.addAll(pItems);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int pPosition) {
        // The id is simply the position.
        return pPosition;
    }

    @Override
    public MOfferWallItem getItem(int pPosition) {
        return items.get(pPosition);
    }


    @Override
    public View getView(final int position, View pView, ViewGroup pParent) {
        // A new row is inflated and its child views are looked up once, then stored as the tag. A
        // recycled row gets them back from the tag instead.
        if (pView == null) {
            pView = View.inflate(getContext(), R.layout.item_offerwall, null);
            holder = new Holder();
            holder.imvAppIcon = pView.findViewById(R.id.img_app_icon);
            // The `no_image` background stays visible behind the icon until Glide has loaded one.
            holder.imvAppIcon.setBackgroundResource(R.drawable.no_image);
            holder.tvName = pView.findViewById(R.id.tv_name_game);
            holder.tvCountDownloaded = pView.findViewById(R.id.tv_number);
            holder.btnOpen = pView.findViewById(R.id.btn_open);
            holder.btnInstall = pView.findViewById(R.id.btn_install);
            holder.btnCoin = pView.findViewById(R.id.btn_coin_item);

            pView.setTag(holder);
        } else {
            holder = (Holder) pView.getTag();
        }
        // Any exception is only printed. The row is returned bound as far as it got.
        try {
            final MOfferWallItem item = items.get(position);

            // Loading with the application context ties the request to the app's lifecycle rather
            // than to the activity's.
            Glide.with(mContext.getApplicationContext()).load(item.getAppIconUrl()).into(holder.imvAppIcon);
            holder.tvName.setText(item.getName());
            // Counts above 9999 show as whole thousands: 12500 gives "12K", while 9999 stays
            // "9999". A null or non-numeric count is shown as it is.
            try {
                int countDownloaded = Integer.parseInt(item.getCountDownloaded());
                if (countDownloaded > 9999) {
                    int number = countDownloaded/1000;
                    holder.tvCountDownloaded.setText(number + "K");
                } else {
                    holder.tvCountDownloaded.setText(countDownloaded + "");
                }
            } catch (NumberFormatException e) {
                holder.tvCountDownloaded.setText(item.getCountDownloaded());
            }
            // Exactly one of the three buttons is left visible. An installed package shows Open;
            // otherwise the coin decides between the coin button and Install.
            if(Utils.isPackageInstalled(getContext(), item.getPackageName())){
                holder.btnOpen.setVisibility(View.VISIBLE);
                holder.btnCoin.setVisibility(View.INVISIBLE);
                holder.btnInstall.setVisibility(View.INVISIBLE);
            } else {
                holder.btnOpen.setVisibility(View.INVISIBLE);
                final int coin = item.getCoin();
                // A coin of 0 or less falls back to Install, while a coin of 5, for example, shows
                // the coin button labelled "+5".
                if (coin <= 0) {
                    holder.btnInstall.setVisibility(View.VISIBLE);
                    holder.btnCoin.setVisibility(View.INVISIBLE);
                } else {
                    holder.btnInstall.setVisibility(View.INVISIBLE);
                    holder.btnCoin.setVisibility(View.VISIBLE);
                    holder.btnCoin.setText("+" + coin);
                    holder.btnCoin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onItemSelected(position, item);
                            }
                        }
                    });
                }
            }

            // These listeners are set again on every bind, so a recycled row reports its current
            // position and item rather than the ones it was first bound to.
            pView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemSelected(position, item);
                    }
                }
            });

            holder.imvAppIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemSelected(position, item);
                    }
                }
            });

            holder.btnOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemSelected(position, item);
                    }
                }
            });

            holder.btnInstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemSelected(position, item);
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return pView;
    }

    /**
     * Returns the activity as a Context for inflating rows and checking packages.
     */
    protected Context getContext() {
        return mContext;
    }

    /**
     * Stores the given list itself rather than a copy, so `getCount` and `getView` read from it
     * afterwards.
     */
    public void setItems(ArrayList<MOfferWallItem> items) {
        this.items = items;
    }

    public void setListener(Listener pListener) {
        this.listener = pListener;
    }



    /**
     * Callback for every tap handled by the adapter; it receives the position and item that were
     * bound to the tapped row.
     */
    public interface Listener {
        void onItemSelected(int pPosition, MOfferWallItem pItem);
    }

    /**
     * The child views of one row, stored as that row's tag so they are looked up only once.
     */
    private static class Holder {
        public ImageView imvAppIcon;
        public TextView tvName;
        public TextView tvCountDownloaded;
        public Button btnInstall;
        public Button btnOpen;
        public Button btnCoin;

    }
}
