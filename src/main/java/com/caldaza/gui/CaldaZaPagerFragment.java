/*
 * Hosts a ViewPager of pages under a PagerTabStrip, and holds the page-change listeners, the web
 * event listener, the adapter, the start page and the tab visibility in fields until the views
 * exist. Once the pager exists, setAdapter and onCreateView both end in applyAdapter. applyAdapter
 * hands the web event listener to the adapter's CaldaZaWebFragment pages, then installs the
 * adapter and selects the stored page. A show or hide made before the view exists is kept in
 * tabsShown and applied, without animation, when the view is built.
 */
package com.caldaza.gui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caldaza.R;

import java.util.ArrayList;

/**
 * ViewPager of web pages with a tab strip. Listeners and the adapter may be given before the view
 * exists; they are applied in onCreateView.
 */
@SuppressLint("ValidFragment")
public class CaldaZaPagerFragment extends Fragment {
    private ViewPager viewPager;
    private PagerTabStrip tabStrip;
    private FragmentPagerAdapter adapter;
    /**
     * Page selected, without a scroll animation, each time the adapter is applied.
     */
    private int currentItem;
    /**
     * Starts true, so the tabs show unless they are hidden before the view is built.
     */
    private boolean tabsShown = true;
    /**
     * Keeps every listener ever added, so a view built later, or built again, gets all of them in
     * onCreateView.
     */
    private final ArrayList<ViewPager.OnPageChangeListener> pageChangeListeners = new ArrayList<>();
    private CaldaZaWebFragment.EventListener webEventListener;

    public CaldaZaPagerFragment() {
    }

    public CaldaZaPagerFragment(Activity activity) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pager, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager_web);
        tabStrip = (PagerTabStrip) rootView.findViewById(R.id.tab_strip_web);
        for (ViewPager.OnPageChangeListener listener : pageChangeListeners) {
            viewPager.addOnPageChangeListener(listener);
        }
        // Applied without animation, so the strip appears in its stored state instead of fading
        // into it.
        setTabsShown(tabsShown, false);
        if (adapter != null) {
            applyAdapter();
        }
        return rootView;
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListeners.add(listener);
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(listener);
        }
    }

    public void setWebEventListener(CaldaZaWebFragment.EventListener listener) {
        this.webEventListener = listener;
    }

    public void setAdapter(FragmentPagerAdapter adapter, int currentItem) {
        this.adapter = adapter;
        this.currentItem = currentItem;
        if (viewPager != null) {
            applyAdapter();
        }
    }

    /**
     * Needs a non-null adapter and an existing viewPager, and both callers check for them. Only
     * CaldaZaWebFragment pages get the listener, and only if it was set before this runs. For
     * pages to report events, setWebEventListener has to come before setAdapter.
     */
    private void applyAdapter() {
        if (webEventListener != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                Fragment page = adapter.getItem(i);
                if (page instanceof CaldaZaWebFragment) {
                    ((CaldaZaWebFragment) page).setEventListener(webEventListener);
                }
            }
        }
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentItem, false);
    }

    /**
     * Returns 0 until an adapter is set.
     */
    public int countTabs() {
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * Makes the tab strip read the page titles again (they carry the notification mark).
     */
    public void notifiTabsChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void showTabs(boolean animated) {
        setTabsShown(true, animated);
    }

    public void hideTabs(boolean animated) {
        setTabsShown(false, animated);
    }

    /**
     * Stores the state first, so it holds even when the strip does not exist yet. Cancelling any
     * running fade keeps two fades from competing. Without animation, alpha goes back to 1, which
     * undoes a finished fade-out. With animation, the strip is made visible first so the fade can
     * be seen, and it is set GONE only when a fade-out ends.
     */
    private void setTabsShown(boolean shown, boolean animated) {
        tabsShown = shown;
        if (tabStrip == null) {
            return;
        }
        tabStrip.animate().cancel();
        if (!animated) {
            tabStrip.setAlpha(1f);
            tabStrip.setVisibility(shown ? View.VISIBLE : View.GONE);
            return;
        }
        tabStrip.setVisibility(View.VISIBLE);
        tabStrip.animate().alpha(shown ? 1f : 0f).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Reads the field instead of the shown argument, so a later show that set
                // tabsShown again keeps the strip visible.
                if (!tabsShown) {
                    tabStrip.setVisibility(View.GONE);
                }
            }
        });
    }
}
