/*
 * Shows a full-screen, translucent dialog with a grid of payment items whose column and row counts
 * come from the game config. onCreateView sizes the grid and calls initFormPayment. When online,
 * that method fetches the items with GetPayItemTask and fills the grid through PayGridAdapter;
 * when offline, it shows a connection-lost view whose reload button retries. Tapping an item acts
 * on its category: "xx01" starts an in-app purchase through CmdPayment, and "xx02" opens
 * CaldaZaActivity. While the dialog is resumed, the float button is hidden and a local broadcast
 * can close the dialog. closePayment dismisses it and may show the float button again, and
 * tracking events are sent on open, on item click and on close.
 */
package com.caldaza.gui.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.caldaza.CaldaZaHelper;
import com.caldaza.R;
import com.caldaza.api.GetPayItemTask;
import com.caldaza.component.GameConfigManager;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.js.CmdPayment;
import com.caldaza.model.MItemPayment;
import com.caldaza.utils.Constants;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.FunTrackingUtil;
import com.caldaza.utils.Preference;
import com.caldaza.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CaldaZaPayDialogFragment extends DialogFragment {
    private static final String TAG = "CaldaZaPayDialogFragment";
    private ImageButton btnClose;
    private GridView gridView;
    /**
     * Replaced as a whole by the list the task delivers in onSuccess.
     */
    ArrayList<MItemPayment> listItemPay = new ArrayList<>();
    /**
     * Taken from config strings, so a value that is not a number throws NumberFormatException out
     * of onCreateView, since the parsing is outside any try. A value of zero makes the adapter's
     * division by col or row throw ArithmeticException.
     */
    int col, row;
    private Button btnReload;
    private View viewConnectionLost;

    /**
     * Optional callback set through setOnDismissListener and forwarded from onDismiss.
     */
    private DialogInterface.OnDismissListener mOnDismissListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutRoot = inflater.inflate(R.layout.payment_dialog_fragment, container, false);
        // FLAG_FULLSCREEN hides the status bar while the dialog has focus.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        btnClose = (ImageButton) layoutRoot.findViewById(R.id.btn_close_pay);
        gridView = (GridView) layoutRoot.findViewById(R.id.grid_view_pay);
        viewConnectionLost = layoutRoot.findViewById(R.id.layout_connection_lost);
        btnReload = layoutRoot.findViewById(R.id.btn_reload);

        col = Integer.parseInt(GameConfigManager.getInstance().getGameConfig().getPayForm().getPaymentDesign().getCol());
        row = Integer.parseInt(GameConfigManager.getInstance().getGameConfig().getPayForm().getPaymentDesign().getRow());

        int currentOrientation = this.getResources().getConfiguration().orientation;
        Log.e(TAG, "col : " + col + " , row : " + row);
        // Both branches do the same thing, and any orientation value other than these two skips
        // both, leaving the grid without columns or items.
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            gridView.setNumColumns(col);
            initFormPayment(col, row);
        }
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridView.setNumColumns(col);
            initFormPayment(col, row);
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePayment();
            }
        });

        return layoutRoot;
    }

    private void initFormPayment(int col, int row) {
        try {
            // Connectivity is checked only at this moment. The items then arrive asynchronously,
            // and each success builds a new adapter over the new list.
            if (Utils.isOnline(getActivity())) {
                viewConnectionLost.setVisibility(View.GONE);
                FunTrackingUtil.getInstance().trackEvent(getActivity(), "ft_payment_opened", null);
                GetPayItemTask getPayItemTask = new GetPayItemTask(getActivity(), new GetPayItemTask.Listener() {
                    @Override
                    public void onSuccess(ArrayList<MItemPayment> list) {
                        listItemPay = list;
                        PayGridAdapter payGridAdapter = new PayGridAdapter(getActivity(), listItemPay, col, row);
                        gridView.setAdapter(payGridAdapter);
                    }

                    @Override
                    public void onFailure(Throwable th) {
                    }
                });
                getPayItemTask.execute();
            } else {
                viewConnectionLost.setVisibility(View.VISIBLE);
                // Reload calls initFormPayment again, which checks connectivity afresh; while
                // still offline, it sets this listener again.
                btnReload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int currentOrientation = getResources().getConfiguration().orientation;
                        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                            initFormPayment(col, row);
                        }
                        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                            initFormPayment(col, row);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses first, then tracks the close. The float button is shown again only when the
     * hide-float-button preference reads true (its default) and the dashboard is enabled.
     */
    public void closePayment() {
        dismiss();
        FunTrackingUtil.getInstance().trackEvent(getActivity(), "ft_payment_closed", null);
        boolean isNotHideFloatButton = Preference.getBoolean(getActivity(), "shared_pref_hide_float_button", true);
        boolean isEnableDashboard = Utils.isDashboardEnabled(getActivity());
        Log.d(TAG, "isNotHideFloatButton: " + isNotHideFloatButton);
        Log.d(TAG, "isEnableDashboard: " + isEnableDashboard);
        if (isNotHideFloatButton && isEnableDashboard) {
            CaldaZaHelper.showFloatButton();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so the translucent, no-title theme applies before the dialog window is
        // created.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the float button on every resume, since closePayment or the "xx02" path may not
        // run before the dialog returns.
        CaldaZaHelper.hideFloatButton();
        // Registered on each resume and unregistered in onPause, so the receiver is active only
        // while the dialog is in the foreground and is never registered twice.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(receiver, new IntentFilter(Constants.INTENT_CLOSE_PAYMENT));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiver);
    }

    /**
     * Sizes every cell as the screen divided by the grid. For example, a 1080×1920 screen at
     * density 3 with col 3 and row 2 gives a usable height of 1920 − 150 = 1770, so each cell is
     * 360 by 885 pixels.
     */
    class PayGridAdapter extends BaseAdapter {
        private Activity mActivity;
        private ArrayList<MItemPayment> listItemPayment;
        private int col, row;
        int width, height, widthItem, heightItem;

        public PayGridAdapter(Activity act, ArrayList<MItemPayment> listItemPayment, int col, int row) {
            this.mActivity = act;
            this.listItemPayment = listItemPayment;
            this.col = col;
            width = getScreenWidthInPixel(mActivity);
            height = getScreenHeightInPixel(mActivity);
            widthItem = width / col;
            heightItem = height / row;
        }

        public int getScreenWidthInPixel(Context ctx) {
            Resources resources = ctx.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            return dm.widthPixels;
        }

        public int getScreenHeightInPixel(Context ctx) {
            Resources resources = ctx.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            // Subtracts 50 density-independent pixels from the screen height before it is split
            // among the rows.
            return dm.heightPixels - (int) (DeviceUtils.getDensity(mActivity) * 50.0F);
        }

        @Override
        public int getCount() {
            return listItemPayment.size();
        }

        @Override
        public Object getItem(int position) {

            return listItemPayment.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The image, visibility and click listener are set only when a view is inflated; a
            // recycled convertView is returned as it was bound for its earlier position.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_payment, null);
                ImageView imageView = convertView.findViewById(R.id.img_item_pay);
                Log.d(TAG, "width : " + widthItem + " , heght: " + heightItem);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(widthItem, heightItem));
                RequestOptions requestOptions = new RequestOptions()
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL);

                Glide.with(mActivity)
                        .asBitmap()
                        .load(listItemPayment.get(position).getUrlPng())
                        .apply(requestOptions)
                        .into(imageView);
                // When the config's isSubm flag is set, "xx02" items are hidden, so only their
                // image's space in the grid is removed.
                if (GameConfigManager.getInstance().getGameConfig().isSubm() && listItemPayment.get(position).getCategoryItem().equals("xx02")) {
                    imageView.setVisibility(View.GONE);
                }
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The two category checks are independent, and an item of any other
                        // category does nothing when tapped.
                        if (listItemPayment.get(position).getCategoryItem().equals("xx01")) {
                            try {
                                JSONObject param = new JSONObject();
                                // The product id goes to CmdPayment as a JSON string and to the
                                // tracking event as a map entry.
                                param.put("product_id", listItemPayment.get(position).getProductId());
                                Log.d(TAG, "json:" + param);
                                CmdPayment.getInstance().mobPaymentStartIAP(mActivity, param.toString());
                                Map<String, Object> params = new HashMap<>();
                                params.put("product_id", listItemPayment.get(position).getProductId());
                                FunTrackingUtil.getInstance().trackEvent(getActivity(), "ft_payment_clicked", params);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // "xx02" opens CaldaZaActivity on Constants.URL_PAYMENT and then dismisses
                        // this dialog.
                        if (listItemPayment.get(position).getCategoryItem().equals("xx02")) {
                            CaldaZaHelper.hideFloatButton();
                            String url = Constants.URL_PAYMENT;
                            Log.d(TAG, url);
                            Intent i = new Intent(mActivity, CaldaZaActivity.class);
                            // The extra is an array-like string with single quotes whose 'action'
                            // field holds the payment URL.
                            i.putExtra(CaldaZaActivity.KEY_DATA, "[{'action':'" + url + "'}]");
                            mActivity.startActivity(i);
                            // Dismisses through the Dialog directly, so closePayment's close
                            // tracking and float-button step are skipped; the float button stays
                            // hidden from the line above.
                            getDialog().dismiss();
                        }
                    }
                });
            }
            return convertView;
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Closes only when the boolean extra is present and true, since a missing extra
                // reads as false.
                if (intent.getBooleanExtra(Constants.INTENT_EXTRA_CLOSE_PAYMENT, false)) {
                    closePayment();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Forwards the dismissal after super has run, for every way the dialog closes, including
        // closePayment and the "xx02" path.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }


}
