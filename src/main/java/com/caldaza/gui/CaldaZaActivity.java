/*
 * Reads KEY_DATA and picks one of three kinds of content: the offer wall fragment, or web form
 * pages built from a JSON array or from a single JSON object. A single page is added directly.
 * Several pages go into a CaldaZaPagerFragment, whose adapter serves the same webFragments list.
 * The close button and back navigation both end in closeForm, which tracks the close event,
 * notifies the SDK and finishes. The static shouldReload flag makes the next onResume reload every
 * page.
 */
package com.caldaza.gui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.caldaza.CaldaZaSDK;
import com.caldaza.R;
import com.caldaza.ads.OfferWallFragment;
import com.caldaza.utils.Constants;
import com.caldaza.utils.FunTrackingUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Hosts the login form (KEY_DATA "{'action':URL}"), the payment form(s) ("[{'action':URL}, ...]")
 * or the offer wall ("offerwall"). Finishes on the "dashboard_close" broadcast.
 */
public class CaldaZaActivity extends FragmentActivity {
    public static final String KEY_DATA = "data";
    /**
     * Static, so it can be set without a reference to this activity; onResume reads it and resets
     * it.
     */
    public static boolean shouldReload = false;
    private static final String TAG = "CaldaZaActivity";
    private static final String OFFERWALL = "offerwall";

    /**
     * Pages in JSON order. The pager adapter, back handling and reload all read this list, and
     * titles stays aligned with it by index.
     */
    private final ArrayList<CaldaZaWebFragment> webFragments = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();
    private boolean isLoginForm;
    /**
     * The tracking event sent on close; it stays null for the offer wall, so closing the offer
     * wall tracks nothing.
     */
    private String closeEvent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_caldaza);
        findViewById(R.id.btn_close_form).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeForm();
            }
        });
        // Registered before the data is parsed, so a dashboard_close broadcast is still heard if
        // parsing fails; it is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(Constants.INTENT_FILTER));
        String data = getIntent().getStringExtra(KEY_DATA);
        Log.d(TAG, "data: " + data);
        try {
            if (OFFERWALL.equals(data)) {
                // The offer wall goes through the support fragment manager, while the web pages in
                // showPages use the platform fragment manager.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.layout_form_content, new OfferWallFragment(this)).commit();
            } else if (data.trim().startsWith("[")) {
                // A leading '[', after trimming, marks a list of payment forms.
                closeEvent = FunTrackingUtil.TRACK_PAYMENT_CLOSE;
                showPages(new JSONArray(data));
            } else {
                isLoginForm = true;
                closeEvent = FunTrackingUtil.TRACK_LOGIN_CLOSED;
                // A single object is wrapped into a one-element array, so both kinds of form go
                // through showPages.
                showPages(new JSONArray().put(new JSONObject(data)));
            }
        } catch (Exception e) {
            // Any parse error, such as an item without "action", leaves the content area empty,
            // but the close button still works.
            e.printStackTrace();
        }
    }

    private void showPages(JSONArray items) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Every page after the first gets true as its second argument, and the id defaults to
            // the index; for example, a third item without an id gets 2.
            CaldaZaWebFragment page = new CaldaZaWebFragment(item.getString("action"), i > 0, item.optInt("id", i));
            // The tag is the page index as a string, for example "0" for the first page.
            page.setWebViewTag("" + i);
            webFragments.add(page);
            titles.add(item.optString("title", ""));
        }
        Fragment content;
        // A single page is shown without the pager.
        if (webFragments.size() == 1) {
            content = webFragments.get(0);
        } else {
            CaldaZaPagerFragment pager = new CaldaZaPagerFragment(this);
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Runs the selected page's loadUrlToLoadIfHave; positions match the adapter,
                    // since both index webFragments.
                    webFragments.get(position).loadUrlToLoadIfHave();
                }
            });
            // The adapter shares webFragments and titles with the activity and starts at page 0.
            pager.setAdapter(new FormPagerAdapter(getFragmentManager()), 0);
            content = pager;
        }
        getFragmentManager().beginTransaction().add(R.id.layout_form_content, content).commit();
    }

    /**
     * Returns the existing fragment instances by index rather than creating new ones.
     */
    private class FormPagerAdapter extends FragmentPagerAdapter {
        FormPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return webFragments.get(position);
        }

        @Override
        public int getCount() {
            return webFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * Closes the form as its close button does: a login form reports onLoginFormClose to the game,
     * other forms let the SDK show the float button again. May be called from any thread.
     */
    public void closeForm() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Tracking, SDK notification and finish run in that order inside the UI-thread
                // runnable, so the SDK is told before the activity ends.
                if (closeEvent != null) {
                    // Receives whichever close event onCreate set, either the login one or the
                    // payment one.
                    FunTrackingUtil.getInstance().trackPaymentClose(CaldaZaActivity.this, closeEvent);
                }
                if (isLoginForm) {
                    CaldaZaSDK.getInstance().closeFormLogin();
                } else {
                    CaldaZaSDK.getInstance().close();
                }
                finish();
            }
        });
    }

    private CaldaZaWebFragment currentPage() {
        for (CaldaZaWebFragment page : webFragments) {
            // The current page is the added fragment whose user-visible hint is set. The pager
            // sets that hint on the selected page, and a lone page keeps the default of true.
            if (page.isAdded() && page.getUserVisibleHint()) {
                return page;
            }
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        CaldaZaWebFragment page = currentPage();
        // Back first steps through the current page's web history and closes the form only when
        // there is nothing left to go back to.
        if (page != null && page.canGoBack()) {
            page.goBack();
        } else {
            closeForm();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (shouldReload) {
            // The flag is reset before reloading, so one request causes exactly one reload pass.
            shouldReload = false;
            for (CaldaZaWebFragment page : webFragments) {
                page.reload();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results from activities started by this form on to the SDK.
        CaldaZaSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Matches the registration made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the category extra "dashboard_close" finishes the activity. It skips closeForm,
            // so no close event is tracked and the SDK is not notified.
            if ("dashboard_close".equals(intent.getStringExtra("category"))) {
                finish();
            }
        }
    };
}
