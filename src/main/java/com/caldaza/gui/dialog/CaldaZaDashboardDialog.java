/*
 * Shows a full-screen game dashboard: a left column of menu buttons built from GameConfigManager's
 * menu items (ids 1, 4, 6 and 8) beside a content area holding a CaldaZaPagerFragment whose pages
 * are CaldaZaWebFragment web views. The arguments Bundle supplies a JSON array of pages, the id of
 * the button to highlight and a countdown end time. onCreateView sizes the drawer, wires the
 * buttons in initViewLayout, then adds the pager and loads the argument pages in initFragment.
 * Each button click recolours the icons, turns that item's submenu into a JSONArray and passes it
 * to loadUrls, which rebuilds MobPagerAdapter and chooses the starting page. The field currentPage
 * is shared by loadUrls, the adapter, the web callbacks and the page-change listener. Badge icons
 * follow NotificationUtils ids and local broadcasts on "com.caldaza.broadcast", received only
 * between onResume and onPause.
 */
package com.caldaza.gui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.caldaza.CaldaZaHelper;
import com.caldaza.R;
import com.caldaza.component.GameConfigManager;
import com.caldaza.gui.CountdownChronometer;
import com.caldaza.gui.CaldaZaPagerFragment;
import com.caldaza.gui.CaldaZaWebFragment;
import com.caldaza.model.MobMenuItem;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.NotificationUtils;
import com.caldaza.utils.Preference;
import com.caldaza.utils.Res;
import com.caldaza.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers put the KEY_* values into the arguments Bundle before showing it, because onCreateView
 * reads them with getArguments() outside any try block. A missing Bundle therefore fails view
 * creation. The show override below commits the fragment transaction with commitAllowingStateLoss.
 */
public class CaldaZaDashboardDialog extends DialogFragment {
    /**
     * Bundle key for a JSON array string of page objects, parsed in initFragment and passed to
     * loadUrls. Each entry needs "id" and "action", and may carry "priority" and "title".
     */
    public static String KEY_DATA = "data";
    /**
     * Bundle key for the menu id (1, 4, 6 or 8) whose button initFragment tints as active. Any
     * other value leaves every icon as it is.
     */
    public static String KEY_ID = "parent_id";
    /**
     * Bundle key read into urlIcon by initFragment.
     */
    public static String KEY_ICON = "icon";
    /**
     * Bundle key read into isShow by initFragment.
     */
    public static String KEY_SHOW = "key_show";
    /**
     * Bundle key for an absolute end time in epoch milliseconds. setTimeForDashboard subtracts the
     * current time from it.
     */
    public static String KEY_TIMER = "key_timer";
    /**
     * Log tag. It is public, so other classes can use it to refer to this dialog.
     */
    public static final String TAG = CaldaZaDashboardDialog.class.getSimpleName();
    /**
     * Tag under which the pager fragment is added to the child fragment manager in initFragment.
     */
    private final String TAG_FRAGMENT = "fragment_webview";
    private MobPagerAdapter adapter;
    private CaldaZaPagerFragment fragContent;
    /**
     * Static, so it is shared by every instance and readable from other classes. onCreateView and
     * the New button set it to true; the close button and the gift code, bug and other buttons set
     * it to false.
     */
    public static boolean isDashBoard = true;
    private View rootView;
    private ImageButton btnNew, btnGiftcode, btnBug, btnOther, btnClose;
    private View layoutMain, layoutChildContent, layoutItemLeft,
            layoutGiftCode, layoutBug, layoutNew, layoutTmp;
    private String data;
    private String urlIcon;
    private float density;
    /**
     * Index of the page treated as current, within the array passed to the adapter. loadUrls
     * resets it before setItems reads it to decide which web fragment is built in the eager form.
     * onPageSelected updates it. getPageTitle and the progress callbacks compare against it.
     */
    private int currentPage;
    /**
     * Menu id from KEY_ID. initFragment switches on it to choose the active icon and whether the
     * title text shows.
     */
    private int parentId;
    private boolean isShow;
    private TextView txtTitle;
    private ImageView imgNtfNew;
    private ImageView imgNtfGiftcode;
    private ImageView imgNtfBug;
    /**
     * Extra key. Any broadcast carrying it hides the circular progress bar, whatever its category.
     */
    public static final String CLOSE_PROGRESS_BAR = "close_progress_bar";
    private CountdownChronometer timerDashboard;
    private ProgressBar circleProgressBar;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Package-private and possibly null. onDismiss notifies it after every dismissal.
     */
    EventListener eventListener;

    public interface EventListener {
        void onDismissDashboard();
    }

    /**
     * Every close path (close button, tap on the backdrop, back key) ends in dismiss(), so this
     * one override reports all of them to the listener. The call comes after super.onDismiss has
     * run.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (eventListener != null) {
            eventListener.onDismissDashboard();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching. The DialogFragment places the returned view into its dialog.
        rootView = inflater
                .inflate(R.layout.dialog_dashboard, container, false);
        // Sizes the left drawer from the shorter screen side. Take a 1920x1080 screen: heightView
        // becomes 1080. In landscape the drawer is 1080 wide and matches its parent's height. In
        // portrait it wraps its width and is 1080 tall. Failures here are only printed, so the
        // layout keeps its XML sizes.
        try {
            int widthView, heightView;
            if (DeviceUtils.getScreenHeightInPixels(rootView.getContext()) > DeviceUtils.getScreenWidthInPixels(rootView.getContext())) {
                heightView = DeviceUtils.getScreenWidthInPixels(rootView.getContext());
            } else {
                heightView = DeviceUtils.getScreenHeightInPixels(rootView.getContext());
            }
            if (DeviceUtils.getScreenOrientation(rootView.getContext()) == Configuration.ORIENTATION_LANDSCAPE) {
                widthView = heightView;
                rootView.findViewById(R.id.left_drawer).setLayoutParams(new LinearLayout.LayoutParams(widthView, ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                rootView.findViewById(R.id.left_drawer).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, heightView));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Makes the dialog window full screen so it covers the status bar as well as the game.
        getDialog().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to run before the dialog gets its content. DialogFragment sets
        // that content after onCreateView returns, which is why this call can sit here.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        isDashBoard = true;
        // Window animation style used when the dialog appears and leaves.
        getDialog().getWindow().setWindowAnimations(R.style.DialogAnimationLeftIn);

        density = DeviceUtils
                .getDensity(getActivity());
        // Read before the views are wired because initViewLayout starts the countdown straight
        // away.
        long time = getArguments().getLong(KEY_TIMER);
        // Must exist before initViewLayout, because initLeftLayout calls loadUrls, which hands the
        // adapter to fragContent. It is then attached to the view tree in initFragment.
        fragContent = new CaldaZaPagerFragment(getActivity());
        // Runs before initFragment, which relies on the button and title fields found here when it
        // applies the KEY_ID highlight.
        initViewLayout(time);
        initFragment();
        return rootView;
    }

    /**
     * Attaches the pager fragment, then loads the pages from the arguments. If adding the fragment
     * fails, the method returns before reading any data. A parse error in KEY_DATA jumps to the
     * catch block, so no pages are loaded from the arguments.
     */
    private void initFragment() {
        try {
            // Both listeners are set before the commit so the pager reports page changes and web
            // events from its first page.
            fragContent.addOnPageChangeListener(mOnPageChangeListener);
            fragContent.setWebEventListener(mWebEventListener);
            FragmentTransaction ftTrans = getChildFragmentManager().beginTransaction();
            // FragmentTransaction.commit runs asynchronously. The fragment is attached later,
            // after loadUrls below has already passed it the adapter.
            ftTrans.add(layoutChildContent.getId(), fragContent, TAG_FRAGMENT).commit();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            data = getArguments().getString(KEY_DATA);
            parentId = getArguments().getInt(KEY_ID);
            urlIcon = getArguments().getString(KEY_ICON);
            isShow = getArguments().getBoolean(KEY_SHOW);
            Log.d(TAG, "data : " + data);
            // Throws JSONException on a null or malformed string. That skips the highlight and
            // loadUrls and lands in the catch block.
            JSONArray jsArray = new JSONArray(data);
            // Id 1 is the tabbed view, so the separate title text is hidden. Ids 4, 6 and 8 show
            // it. Other ids change nothing.
            switch (parentId) {
                case 1:
                    btnNew.setColorFilter(getActivity().getResources().getColor(R.color.active_icon));
                    txtTitle.setVisibility(View.GONE);
                    break;
                case 4:
                    btnGiftcode.setColorFilter(getActivity().getResources().getColor(R.color.active_icon));
                    txtTitle.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    btnBug.setColorFilter(getActivity().getResources().getColor(R.color.active_icon));
                    txtTitle.setVisibility(View.VISIBLE);
                    break;
                case 8:
                    btnOther.setColorFilter(getActivity().getResources().getColor(R.color.active_icon));
                    txtTitle.setVisibility(View.VISIBLE);
                    break;
            }
            // Replaces any pages that initLeftLayout loaded earlier with the pages from the
            // arguments.
            loadUrls(jsArray);

        } catch (Exception e1) {
            try {
                try {
                    performOnItemClick(0);
                } catch (IndexOutOfBoundsException | NullPointerException e) {
                    performOnItemClick(0);
                    e1.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Looks up every view, sets up the badges, item visibility, countdown and left icons, attaches
     * all click and key listeners, and finally records in preferences that the dashboard is
     * showing. The whole body is one try block, so an exception partway through leaves the later
     * listeners unset and the preference unsaved.
     */
    public void initViewLayout(long timer) {
        try {
            layoutTmp = rootView.findViewById(R.id.layout_tmp);
            layoutMain = rootView
                    .findViewById(R.id.layout_main_dashboard);
            layoutItemLeft = rootView
                    .findViewById(R.id.layout_item_left);
            layoutChildContent = rootView
                    .findViewById(R.id.layout_child_content);
            layoutNew = rootView
                    .findViewById(R.id.layout_new);
            layoutGiftCode = rootView
                    .findViewById(R.id.layout_giftcode);
            layoutBug = rootView
                    .findViewById(R.id.layout_bug);
            btnClose = (ImageButton) rootView
                    .findViewById(R.id.btn_close_dashboard);
            btnNew = (ImageButton) rootView.findViewById(R.id.btn_new_event);
            btnGiftcode = (ImageButton) rootView.findViewById(R.id.btn_giftcode);
            btnBug = (ImageButton) rootView.findViewById(R.id.btn_bug);
            btnOther = (ImageButton) rootView.findViewById(R.id.btn_show_more);
            timerDashboard = (CountdownChronometer) rootView.findViewById(R.id.countdown_timer_new);
            txtTitle = (TextView) rootView.findViewById(R.id.title_item);
            circleProgressBar = (ProgressBar) rootView.findViewById(R.id.circle_progress_bar);
            imgNtfNew = (ImageView) rootView.findViewById(R.id.img_ntf_new);
            imgNtfGiftcode = (ImageView) rootView.findViewById(R.id.img_ntf_giftcode);
            imgNtfBug = (ImageView) rootView.findViewById(R.id.img_ntf_bug);

            // visibleViewNtf only makes badges visible. The next lines then adjust visibility from
            // the menu config and hide the gift code badge, whatever visibleViewNtf decided for
            // it.
            visibleViewNtf(getActivity());
            setItemsVisibility();
            imgNtfGiftcode.setVisibility(View.GONE);
            setTimeForDashboard(timer);
            // The click handlers below close over this list reference. Each click scans it for the
            // item with the button's id.
            ArrayList<MobMenuItem> list = GameConfigManager.getInstance().getMobMenu()
                    .getMenuItems();
            initLeftLayout(list);
            // Clears the dashboard flag, dismisses, shows the notification float button when the
            // config enables the logo, removes the shown-dashboard preference and shows the float
            // button again.
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isDashBoard = false;
                    Log.d(TAG, "Close button clicked");
                    dismiss();
                    if (GameConfigManager.getInstance().getGameConfig().getEx().isShowLogo()) {
                        CaldaZaHelper.showNotiFloatButton();
                    }
                    Preference.remove(getActivity(), "shared_pref_show_dashboard");
                    CaldaZaHelper.showFloatButton();
                }
            });
            // Shows the pager's tabs, logs an analytics event, resets the countdown text colour,
            // then loads the submenu of menu item 1. The New badge is hidden only when neither
            // notification 2 nor 3 is still pending.
            btnNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTabs();
                    isDashBoard = true;
                    trackEventFromButton("event_news_event", "root_news_event");
                    timerDashboard.setTextColor(Color.parseColor("#f14308"));
                    try {
                        if (!NotificationUtils.hasNtf(getActivity(), 2) && !NotificationUtils.hasNtf(getActivity(), 3)) {
                            imgNtfNew.setVisibility(View.GONE);
                        }
                        // Starts as an empty list. If no menu item has id 1 it stays empty, so
                        // loadUrls receives an empty array. The null check below is reached only
                        // when an item's getSubMenu returns null.
                        ArrayList<MobMenuItem.SubMenu> jsSubMenu = new ArrayList<>();
                        for (int i = 0; i < list.size(); i++) {
                            // Each pass tints the matching button. Id 1 becomes active and ids 4,
                            // 6 and 8 inactive, so exactly one button keeps the active colour.
                            switch (list.get(i).getId()) {
                                case 1:
                                    jsSubMenu = list.get(i).getSubMenu();
                                    btnNew.setColorFilter(getActivity().getResources().getColor(R.color.active_icon));
                                    break;
                                case 4:
                                    btnGiftcode.setColorFilter(getActivity().getResources().getColor(R.color.deactive_icon));
                                    break;
                                case 6:
                                    btnBug.setColorFilter(getActivity().getResources().getColor(R.color.deactive_icon));
                                    break;
                                case 8:
                                    btnOther.setColorFilter(getActivity().getResources().getColor(R.color.deactive_icon));
                                    break;
                            }
                        }
                        if (jsSubMenu == null) {
                            Log.d(TAG, "SubMenu null");
                            return;
                        }
                        txtTitle.setVisibility(View.GONE);
                        // Gson serialises the submenu objects to JSON text, and org.json parses it
                        // back. loadUrls then receives the same shape as the KEY_DATA argument and
                        // reads "id", "action", "priority" and "title" by name.
                        String json = new Gson().toJson(jsSubMenu);
                        Log.d(TAG, "data news:" + json);
                        JSONArray jsArray = new JSONArray(json);
                        loadUrls(jsArray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Hides the tabs, clears pending notifications 5 and 4 and the gift code badge, then
            // loads the submenu of menu item 4 with the title text visible.
            btnGiftcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideTabs();
                    isDashBoard = false;
                    trackEventFromButton("event_giftcode", "root_giftcode");
                    timerDashboard.setTextColor(Color.parseColor("#7a7a7a"));
                    try {
                        if (NotificationUtils.hasNtf(getActivity(), 5)) {
                            NotificationUtils.removeNtf(getActivity(), 5);
                        }
                        if (NotificationUtils.hasNtf(getActivity(), 4)) {
                            NotificationUtils.removeNtf(getActivity(), 4);
                        }
                        imgNtfGiftcode.setVisibility(View.GONE);

                        ArrayList<MobMenuItem.SubMenu> jsSubMenu = new ArrayList<>();
                        for (int i = 0; i < list.size(); i++) {
                            switch (list.get(i).getId()) {
                                case 1:
                                    btnNew.setColorFilter(getActivity().getResources().getColor(R.color.deactive_icon));
                                    break;
                                case 4:
                                    jsSubMenu = list.get(i).getSubMenu();
                                    btnGiftcode.setColorFilter(getActivity().getResources().getColor(R.color.active_icon));
                                    break;
                                case 6:
                                    btnBug.setColorFilter(getActivity().getResources().getColor(R.color.deactive_icon));
                                    break;
                                case 8:
                                    btnOther.setColorFilter(getActivity().getResources().getColor(R.color.deactive_icon));
                                    break;
                            }
                        }
                        if (jsSubMenu == null) {
                            Log.d(TAG, "SubMenu null");
                            return;
                        }
                        txtTitle.setVisibility(View.VISIBLE);
                        String json = new Gson().toJson(jsSubMenu);
                        Log.d(TAG, "data giftcode :" + json);
                        JSONArray jsArray = new JSONArray(json);
                        loadUrls(jsArray);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Same flow as the gift code button, for menu item 6. It clears notifications 7 and 6
            // and the bug badge before loading.
            btnBug.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideTabs();
                    isDashBoard = false;
                    trackEventFromButton("event_report_bugs", "root_report_bugs");
                    timerDashboard.setTextColor(Color.parseColor("#7a7a7a"));
                    try {
                        if (NotificationUtils.hasNtf(getActivity(), 7)) {
                            NotificationUtils.removeNtf(getActivity(), 7);
                        }
                        if (NotificationUtils.hasNtf(getActivity(), 6)) {
                            NotificationUtils.removeNtf(getActivity(), 6);
                        }
                        imgNtfBug.setVisibility(View.GONE);
                        ArrayList<MobMenuItem.SubMenu> jsSubMenu = new ArrayList<>();
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getId() == 6) {
                                jsSubMenu = list.get(i).getSubMenu();
                            }
                            switch (list.get(i).getId()) {
                                case 1:
                                    btnNew.setColorFilter(getActivity().getResources().getColor(R.color.deactive_icon));
                                    break;
                                case 4:
                                    btnGiftcode.setColorFilter(getActivity().getResources().getColor(R.color.deactive_icon));
                                    break;
                                case 6:
                                    jsSubMenu = list.get(i).getSubMenu();
                                    btnBug.setColorFilter(getActivity().getResources().getColor(R.color.active_icon));
                                    break;
                                case 8:
                                    btnOther.setColorFilter(getActivity().getResources().getColor(R.color.deactive_icon));
                                    break;
                            }
                        }
                        if (jsSubMenu == null) {
                            Log.d(TAG, "SubMenu null");
                            return;
                        }
                        txtTitle.setVisibility(View.VISIBLE);
                        String json = new Gson().toJson(jsSubMenu);
                        Log.d(TAG, "data report bug :" + json);
                        JSONArray jsArray = new JSONArray(json);
                        loadUrls(jsArray);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Same flow for menu item 8. It logs no analytics event and clears no notification.
            btnOther.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideTabs();
                    isDashBoard = false;
                    timerDashboard.setTextColor(Color.parseColor("#7a7a7a"));
                    try {

                        ArrayList<MobMenuItem.SubMenu> jsSubMenu = new ArrayList<>();
                        for (int i = 0; i < list.size(); i++) {
                            switch (list.get(i).getId()) {
                                case 1:
                                    btnNew.setColorFilter(getActivity().getResources().getColor(R.color.deactive_icon));
                                    break;
                                case 4:
                                    btnGiftcode.setColorFilter(getActivity().getResources().getColor(R.color.deactive_icon));
                                    break;
                                case 6:
                                    btnBug.setColorFilter(getActivity().getResources().getColor(R.color.deactive_icon));
                                    break;
                                case 8:
                                    jsSubMenu = list.get(i).getSubMenu();
                                    btnOther.setColorFilter(getActivity().getResources().getColor(R.color.active_icon));
                                    break;
                            }
                        }
                        if (jsSubMenu == null) {
                            Log.d(TAG, "SubMenu null");
                            return;
                        }
                        txtTitle.setVisibility(View.VISIBLE);
                        String json = new Gson().toJson(jsSubMenu);
                        Log.d(TAG, "data show more :" + json);
                        JSONArray jsArray = new JSONArray(json);
                        loadUrls(jsArray);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Tapping the backdrop dismisses in the same way as the close button. Instead of
            // calling showFloatButton directly, it sends a local broadcast whose category is
            // float_button and which has no "message" extra.
            layoutTmp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Log.d(TAG, "tmp clicked");
                        dismiss();
                        if (GameConfigManager.getInstance().getGameConfig().getEx().isShowLogo()) {
                            CaldaZaHelper.showNotiFloatButton();
                        }
                        Preference.remove(getActivity(), "shared_pref_show_dashboard");
                        Intent intent = new Intent("com.caldaza.broadcast");
                        intent.putExtra("category", "float_button");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Fade-in applied to the backdrop view only. The window itself uses the style set in
            // onCreateView.
            Animation animFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            layoutTmp.setAnimation(animFadeIn);
            // Reacts only to the back key's ACTION_UP. Acting on ACTION_DOWN as well would run the
            // close steps twice. Returning true consumes the event. Other keys return false and
            // get the dialog's default handling.
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                     KeyEvent event) {
                    if (event != null && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        dismiss();
                        if (GameConfigManager.getInstance().getGameConfig().getEx().isShowLogo()) {
                            CaldaZaHelper.showNotiFloatButton();
                        }
                        Preference.remove(getActivity(), "shared_pref_show_dashboard");
                        CaldaZaHelper.showFloatButton();
                        return true;
                    }
                    return false;
                }
            });
            // Saved last. Every close path removes this key, so it stays set only while the
            // dashboard is open.
            Preference.save(getActivity(), "shared_pref_show_dashboard", true);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void performOnItemClick(int position) {
    }

    /**
     * Loads each menu item's icon into the button for its id through Glide. The title visibility
     * set in the loop is overridden to GONE after it. jsSubMenu is a new empty list here, so the
     * call below passes an empty array to loadUrls and sets data to its JSON text. initFragment
     * later loads the argument pages over it.
     */
    private void initLeftLayout(ArrayList<MobMenuItem> list) {
        try {
            // Hides the New badge unless notification 2 or 3 is still pending, the same rule the
            // New button and onPageSelected use.
            if (!NotificationUtils.hasNtf(getActivity(), 2) && !NotificationUtils.hasNtf(getActivity(), 3)) {
                imgNtfNew.setVisibility(View.GONE);
            }
            ArrayList<MobMenuItem.SubMenu> jsSubMenu = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                switch (list.get(i).getId()) {
                    case 1:
                        Glide.with(getActivity()).load(list.get(i).getIcon()).into(btnNew);
                        txtTitle.setVisibility(View.GONE);
                        break;
                    case 4:
                        Glide.with(getActivity()).load(list.get(i).getIcon()).into(btnGiftcode);
                        txtTitle.setVisibility(View.VISIBLE);
                        break;
                    case 6:
                        Glide.with(getActivity()).load(list.get(i).getIcon()).into(btnBug);
                        txtTitle.setVisibility(View.VISIBLE);
                        break;
                    case 8:
                        Glide.with(getActivity()).load(list.get(i).getIcon()).into(btnOther);
                        txtTitle.setVisibility(View.VISIBLE);
                        break;
                }
            }
            if (jsSubMenu == null) {
                Log.d(TAG, "SubMenu null");
                return;
            }
            txtTitle.setVisibility(View.GONE);
            data = new Gson().toJson(jsSubMenu);
            Log.d(TAG, "data news:" + data);
            JSONArray jsArray = new JSONArray(data);
            loadUrls(jsArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null-guarded because a click could arrive before fragContent exists. Exceptions from the
     * pager are printed and ignored.
     */
    private void showTabs() {
        try {
            if (fragContent != null)
                fragContent.showTabs(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same guard as showTabs. It uses the same false argument, with hideTabs in place of showTabs.
     */
    private void hideTabs() {
        try {
            if (fragContent != null)
                fragContent.hideTabs(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets each menu item's visibility from its isShow flag. Ids 1, 4 and 6 toggle their container
     * layouts, so the badge inside disappears too. Id 8 toggles only the button. Ids outside these
     * four are ignored, and an id absent from the config keeps its layout's default visibility.
     */
    private void setItemsVisibility() {
        try {

            ArrayList<MobMenuItem> list = GameConfigManager.getInstance().getMobMenu()
                    .getMenuItems();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).isShow() == true) {
                    switch (list.get(i).getId()) {
                        case 1:
                            layoutNew.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            layoutGiftCode.setVisibility(View.VISIBLE);
                            break;
                        case 6:
                            layoutBug.setVisibility(View.VISIBLE);
                            break;
                        case 8:
                            btnOther.setVisibility(View.VISIBLE);
                            break;
                    }
                } else {
                    switch (list.get(i).getId()) {
                        case 1:
                            layoutNew.setVisibility(View.GONE);
                            break;
                        case 4:
                            layoutGiftCode.setVisibility(View.GONE);
                            break;
                        case 6:
                            layoutBug.setVisibility(View.GONE);
                            break;
                        case 8:
                            btnOther.setVisibility(View.GONE);
                            break;
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns on the badge for any pair of notification ids that has something pending: 2 or 3 for
     * New, 4 or 5 for gift code, 6 or 7 for bug. It never hides a badge, so badges without pending
     * ids keep their current visibility.
     */
    private void visibleViewNtf(Activity activity) {
        try {
            // Uses the one-argument hasNtf overload only for logging.
            Log.d(TAG, "ID : " + NotificationUtils.hasNtf(activity));
            if (NotificationUtils.hasNtf(activity, 2) || NotificationUtils.hasNtf(activity, 3)) {
                imgNtfNew.setVisibility(View.VISIBLE);
            }
            if (NotificationUtils.hasNtf(activity, 5) || NotificationUtils.hasNtf(activity, 4)) {
                imgNtfGiftcode.setVisibility(View.VISIBLE);
            }
            if (NotificationUtils.hasNtf(activity, 7) || NotificationUtils.hasNtf(activity, 6)) {
                imgNtfBug.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * time is an absolute end time, so timeLeft is the remaining milliseconds. If time is now plus
     * 90,000, timeLeft is 90,000, the timer shows, and its base is roughly time itself. A past end
     * time hides the view, but the chronometer is still started.
     */
    private void setTimeForDashboard(long time) {
        try {
            long timeLeft = time - Calendar.getInstance().getTimeInMillis();
            if (timeLeft > 0) {
                timerDashboard.setVisibility(View.VISIBLE);
            } else {
                timerDashboard.setVisibility(View.GONE);
            }
            // Reads the clock a second time, so the base can differ from time by the few
            // milliseconds between the two reads.
            timerDashboard.setBase(Calendar.getInstance().getTime().getTime() + timeLeft);
            timerDashboard.setCountdownListener(new CountdownChronometer.CountdownListener() {
                @Override
                public void done() {
                    if (timerDashboard != null) {
                        timerDashboard.setVisibility(View.GONE);
                    }
                    Log.e(TAG, "Vao cmn day roi");
                }
            });
            timerDashboard.start();
            timerDashboard.setTextColor(Color.parseColor("#f14308"));
            timerDashboard.setTextSize(9);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setStyle has to run before the dialog is created in onCreateDialog. Calling it ahead of
     * super.onCreate fixes the translucent, titleless theme for the dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setStyle(DialogFragment.STYLE_NO_TITLE,
                android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);
    }

    /**
     * Rebuilds the pager from a JSON array of page objects. It keeps a single adapter across
     * calls, copies each object entry into a new array, picks the start page, then hands both to
     * the adapter and the pager. Entries that are not JSON objects are skipped, so jsonArray can
     * be shorter than items.
     */
    public void loadUrls(final JSONArray items) {
        Log.e(TAG, "item:" + items.toString());
        if (adapter == null) {
            adapter = new MobPagerAdapter(getChildFragmentManager());
        }
        // Reset before the scan below, so each call starts comparing from index 0.
        currentPage = 0;
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            try {
                jsonArray.put(items.getJSONObject(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // start on the item with the lowest priority value
        for (int i = items.length() - 1; i >= 0; i--) {
            try {
                if (jsonArray.getJSONObject(i).getInt("priority") < jsonArray.getJSONObject(currentPage).getInt("priority"))
                    currentPage = i;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // setItems must run after currentPage is chosen, because it builds that page's
            // fragment differently from the rest. setAdapter then receives the same index to open
            // on.
            adapter.setItems(jsonArray);
            fragContent.setAdapter(adapter, currentPage);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Overrides DialogFragment.show to commit with commitAllowingStateLoss. Showing after the
     * activity has saved its state then does not throw IllegalStateException, but the dialog may
     * not be restored with that state.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    /**
     * Holds a prebuilt list of web fragments rather than creating one per getItem call.
     * FragmentPagerAdapter builds each fragment's tag from getItemId, which here is the page's
     * JSON "id", so two items with the same id share a tag. getItemPosition returning
     * POSITION_NONE makes the ViewPager discard and re-request every page whenever the data set
     * changes.
     */
    private class MobPagerAdapter extends FragmentPagerAdapter {

        private JSONArray items;
        private FragmentManager fragmentManager;
        private ArrayList<CaldaZaWebFragment> fragments = new ArrayList<CaldaZaWebFragment>();

        public MobPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentManager = fm;
        }

        /**
         * Stops and removes the previous fragments before replacing them. Items without "action"
         * or "id" are skipped, so fragments can end up shorter than items. In that case getItemId
         * and getPageTitle, which index items directly, no longer line up with getItem.
         */
        public void setItems(JSONArray items) {
            releaseFragments();
            this.items = items;
            this.fragments = new ArrayList<CaldaZaWebFragment>();
            for (int i = 0; i < items.length(); i++) {
                try {
                    JSONObject item = items.getJSONObject(i);
                    String url = item.getString("action");
                    int id = item.getInt("id");
                    CaldaZaWebFragment frag;
                    // Only the current page uses the two-argument constructor. The others get the
                    // extra true flag, and onPageSelected calls loadUrlToLoadIfHave on a page when
                    // it becomes current.
                    if (i == currentPage) {
                        frag = new CaldaZaWebFragment(url, id);
                    } else {
                        frag = new CaldaZaWebFragment(url, true, id);
                    }
                    frag.setEventListener(mWebEventListener);
                    // The page index stored as a string tag. onProgressChanged and onPageFinished
                    // parse it back with Integer.parseInt to tell whether the callback is for
                    // currentPage.
                    frag.setWebViewTag("" + i);
                    fragments.add(frag);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Returns null for a position outside the list, after printing the exception.
         */
        @Override
        public CaldaZaWebFragment getItem(int position) {
            try {
                return fragments.get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The count comes from the built fragments, not from the JSON items.
         */
        @Override
        public int getCount() {
            try {
                return this.fragments.size();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }

        /**
         * The JSON "id" of the item at this position, or -1 when it is missing. onPageSelected
         * also casts this value to int and uses it as a notification id.
         */
        @Override
        public long getItemId(int position) {
            try {
                JSONObject item = this.items.getJSONObject(position);
                return item.getInt("id");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return -1;
        }

        /**
         * Besides returning the title, it writes the current page's title into txtTitle. With a
         * pending notification for the item's id, the title gets two spaces appended, and an icon
         * span is placed over the second one. For "News" (length 4) the text is "News  " and the
         * span covers [5, 6). Items without "title", and failures, get "Tab " plus the position.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            try {
                JSONObject item = this.items.getJSONObject(position);
                int id = item.getInt("id");
                if (item.has("title")) {
                    String title = item.getString("title");
                    if (position == currentPage) {
                        txtTitle.setText(title);
                    }
                    if (NotificationUtils.hasNtf(getActivity(), id)) {
                        Drawable myIcon = Res.drawable(getActivity(), R.drawable.ic_notification_tab_strip);
                        myIcon.setBounds(0, 0, myIcon.getIntrinsicWidth(), myIcon.getIntrinsicHeight());
                        SpannableString sb = new SpannableString(title + "  ");
                        ImageSpan imageSpan = new ImageSpan(myIcon, ImageSpan.ALIGN_BASELINE);
                        sb.setSpan(imageSpan, title.length() + 1, title.length() + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        return sb;
                    }
                    return title;
                }
                return "Tab " + position;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return "Tab " + position;
        }

        /**
         * Each fragment is stopped and then removed in its own transaction. Those commits also run
         * asynchronously.
         */
        private void releaseFragments() {
            try {
                if (fragments != null) {
                    for (CaldaZaWebFragment frag : fragments) {
                        frag.stopLoading();
                        fragmentManager.beginTransaction().remove(frag)
                                .commit();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Returning POSITION_NONE for every object makes notifyDataSetChanged rebuild all pages,
         * so the new fragments from setItems replace the old ones.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

    }

    /**
     * A single listener shared by the pager fragment and every web fragment. It decides tab
     * visibility and drives the progress bar for the current page.
     */
    private CaldaZaWebFragment.EventListener mWebEventListener = new CaldaZaWebFragment.EventListener() {
        @SuppressLint("JavascriptInterface")
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // adapter.getItem can return null when currentPage is past the end of the
                        // list. The resulting exception inside the Runnable is not caught by this
                        // method's try block.
                        CaldaZaWebFragment currentFragment = adapter.getItem(currentPage);
                        Log.i(TAG, "fragContent.countTabs(): " + fragContent.countTabs());
                        if (Utils.isOnline(getActivity())) {
                            if (fragContent.countTabs() > 1 && !currentFragment.canGoBack()) {
                                fragContent.showTabs(false);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                }, 1 * 1000);
                            } else {
                                fragContent.hideTabs(true);

                            }
                        } else {
                            if (fragContent.countTabs() > 1) {
                                fragContent.showTabs(false);
                            } else {
                                fragContent.hideTabs(false);

                            }
                        }
                    }
                });
                // Below JELLY_BEAN_MR1 page script could reach every public method by reflection.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Runs on every page start and exposes the hosting activity object to the
                    // page's script under the name "android".
                    view.addJavascriptInterface(getActivity(), "android");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Reacts only when the web view's tag matches currentPage, so background pages do not
            // move the shared bar. Progress is raised to at least 1: a report of 0 shows as 1.
            // Reaching 100 hides the bar, and any other value shows it.
            if (Integer.parseInt((String) view.getTag()) == currentPage) {
                newProgress = Math.max(1, newProgress);
                circleProgressBar.setProgress(newProgress);
                if (newProgress == 100) {
                    hideProgressBar();
                } else showProgressBar();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the bar only for the current page. Pages finishing in the background leave it
            // alone.
            if (Integer.parseInt((String) view.getTag()) == currentPage) {
                hideProgressBar();
            }
        }

        // Size changes need no handling here.
        @Override
        public void onSizeChanged(WebView view, int w, int h, int oldw,
                                  int oldh) {
        }

        // Scroll changes need no handling here, so the call from onPageSelected has no effect.
        @Override
        public void onScrollChanged(WebView view, int l, int t, int oldl,
                                    int oldt) {
        }
    };
    /**
     * On a page change, it makes the new page current, starts any URL that page was holding back,
     * then clears the notification matching the page's JSON id. That clearing also runs when the
     * selected position equals currentPage.
     */
    private ViewPager.SimpleOnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            if (position != currentPage) {
                currentPage = position;

                CaldaZaWebFragment currentFragment = adapter.getItem(currentPage);
                currentFragment.loadUrlToLoadIfHave();
                mWebEventListener.onScrollChanged(currentFragment.getWebView(), currentFragment.getScrollX(), currentFragment.getScrollY(), currentFragment.getScrollX(), currentFragment.getScrollY());
            }
            // getItemId returns long, so it is narrowed to int. A failed lookup gives -1.
            int ntf = (int) adapter.getItemId(position);
            if (NotificationUtils.hasNtf(getActivity(), ntf)) {
                NotificationUtils.removeNtf(getActivity(), ntf);
                // Only the New badge is re-checked here. The gift code and bug badges are cleared
                // by their own buttons and by the swipe_refresh broadcast.
                if (!NotificationUtils.hasNtf(getActivity(), 2) && !NotificationUtils.hasNtf(getActivity(), 3)) {
                    imgNtfNew.setVisibility(View.GONE);
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Lets the tabs rebuild, so getPageTitle runs again and drops the icon
                        // span now that this id's notification is gone.
                        fragContent.notifiTabsChanged();
                    }
                });
            }
        }
    };

    /**
     * Hides the spinner and unregisters the receiver registered in onResume. Broadcasts sent while
     * the dialog is paused therefore do not reach it.
     */
    @Override
    public void onPause() {
        super.onPause();
        circleProgressBar.setVisibility(View.GONE);
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles broadcasts on "com.caldaza.broadcast". LocalBroadcastManager delivers them on the
     * main thread. A "gcm" category shows the badge for a newly pending id. "swipe_refresh" clears
     * the id and its pair and hides the badge. Any intent with CLOSE_PROGRESS_BAR also hides the
     * spinner.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // Categories are compared case-insensitively. A null category matches neither
                // branch and goes straight to the progress bar check.
                String category = intent.getStringExtra("category");
                if ("gcm".equalsIgnoreCase(category)) {
                    String id = intent.getStringExtra("id");
                    Log.d(TAG, "gcm id :" + id);
                    if (id != null) {
                        fragContent.notifiTabsChanged();
                    }
                    // A null or non-numeric id throws NumberFormatException here. The outer catch
                    // prints it and skips the rest, including the progress bar check.
                    int ntfId = Integer.parseInt(id);
                    // Shows a badge only if the id is still pending. Ids 1 to 3 map to New, 4 and
                    // 5 to gift code, 6 and 7 to bug. Other ids change nothing.
                    if (NotificationUtils.hasNtf(getActivity(), ntfId)) {
                        switch (Integer.parseInt(id)) {
                            case 1:
                                imgNtfNew.setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                imgNtfNew.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                imgNtfNew.setVisibility(View.VISIBLE);
                                break;
                            case 4:
                                imgNtfGiftcode.setVisibility(View.VISIBLE);
                                break;
                            case 5:
                                imgNtfGiftcode.setVisibility(View.VISIBLE);
                                break;
                            case 6:
                                imgNtfBug.setVisibility(View.VISIBLE);
                                break;
                            case 7:
                                imgNtfBug.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                } else if ("swipe_refresh".equalsIgnoreCase(category)) {
                    // Clears the named id. For gift code and bug, its pair is cleared as well: 4
                    // and 5 clear each other, 6 and 7 clear each other. The New ids 1, 2 and 3 are
                    // cleared one at a time, and id 8 clears nothing.
                    int id = Integer.parseInt(intent.getStringExtra("id"));
                    switch (id) {
                        case 1:
                            if (NotificationUtils.hasNtf(getActivity(), id)) {
                                NotificationUtils.removeNtf(getActivity(), id);
                                imgNtfNew.setVisibility(View.GONE);
                            }
                            break;
                        case 2:
                            if (NotificationUtils.hasNtf(getActivity(), id)) {
                                NotificationUtils.removeNtf(getActivity(), id);
                                imgNtfNew.setVisibility(View.GONE);
                            }

                            break;
                        case 3:
                            if (NotificationUtils.hasNtf(getActivity(), id)) {
                                NotificationUtils.removeNtf(getActivity(), id);
                                imgNtfNew.setVisibility(View.GONE);
                            }
                            break;
                        case 4:
                            if (NotificationUtils.hasNtf(getActivity(), id)) {
                                NotificationUtils.removeNtf(getActivity(), id);
                                imgNtfGiftcode.setVisibility(View.GONE);
                            }
                            if (NotificationUtils.hasNtf(getActivity(), 5)) {
                                NotificationUtils.removeNtf(getActivity(), 5);
                                imgNtfGiftcode.setVisibility(View.GONE);
                            }
                            break;
                        case 5:
                            if (NotificationUtils.hasNtf(getActivity(), 4)) {
                                NotificationUtils.removeNtf(getActivity(), 4);
                                imgNtfGiftcode.setVisibility(View.GONE);
                            }
                            if (NotificationUtils.hasNtf(getActivity(), id)) {
                                NotificationUtils.removeNtf(getActivity(), id);
                                imgNtfGiftcode.setVisibility(View.GONE);
                            }
                            break;
                        case 6:
                            if (NotificationUtils.hasNtf(getActivity(), id)) {
                                NotificationUtils.removeNtf(getActivity(), id);
                                imgNtfBug.setVisibility(View.GONE);
                            }
                            if (NotificationUtils.hasNtf(getActivity(), 7)) {
                                NotificationUtils.removeNtf(getActivity(), 7);
                                imgNtfBug.setVisibility(View.GONE);
                            }
                            break;
                        case 7:
                            if (NotificationUtils.hasNtf(getActivity(), 6)) {
                                NotificationUtils.removeNtf(getActivity(), 6);
                                imgNtfBug.setVisibility(View.GONE);
                            }
                            if (NotificationUtils.hasNtf(getActivity(), id)) {
                                NotificationUtils.removeNtf(getActivity(), id);
                                imgNtfBug.setVisibility(View.GONE);
                            }
                            break;
                        case 8:
                            break;
                    }
                    // Runs for every swipe_refresh id, so tab titles are rebuilt even when nothing
                    // was cleared.
                    fragContent.notifiTabsChanged();
                }
                // Checked for every category, so any broadcast on this action can close the
                // spinner.
                if (intent.hasExtra(CLOSE_PROGRESS_BAR)) {
                    circleProgressBar.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Registers the receiver, then broadcasts category float_button with message "hide" on the
     * same action. This dialog's own receiver, now registered, also receives it, but acts only on
     * the CLOSE_PROGRESS_BAR check, which this intent does not carry.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, new IntentFilter("com.caldaza.broadcast"));
            Intent intent = new Intent("com.caldaza.broadcast");
            intent.putExtra("category", "float_button");
            intent.putExtra("message", "hide");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * runOnUiThread runs the Runnable at once on the UI thread and posts it from any other thread.
     * Web callbacks can therefore call this safely. After the fragment detaches, getActivity() is
     * null and the exception is printed.
     */
    private void hideProgressBar() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        circleProgressBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The mirror of hideProgressBar: it makes the spinner visible with the same threading and
     * error handling.
     */
    private void showProgressBar() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        circleProgressBar.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs an analytics event named by id, with name stored under the "data" parameter. The
     * Analytics instance is fetched again on each call, and failures are only printed.
     */
    private void trackEventFromButton(String id, String name) {
        try {
            Log.d(TAG, "event : " + id + " , data : " + name);
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            Bundle bundle = new Bundle();
            bundle.putString("data", name);
            mFirebaseAnalytics.logEvent(id, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the listener set by setEventListener, or null if none was set.
     */
    public EventListener getEventListener() {
        return eventListener;
    }

    /**
     * Replaces any earlier listener. Pass null to stop the dismissal callbacks.
     */
    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }
}
