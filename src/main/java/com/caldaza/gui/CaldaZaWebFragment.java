/*
 * Builds one page's view: a MobWebView inside a SwipeRefreshLayout, with the "caldaza" bridge and
 * WebView callbacks forwarded to an EventListener. A pull to refresh reloads the page and
 * announces itself through a local broadcast. The URL, defer flag, tag and listener are fields
 * that may be set before the view exists. onCreateView copies the tag and listener onto the view
 * and loads the URL unless loading is deferred. loadUrlToLoadIfHave loads the URL and clears it.
 * The page methods forward to the WebView and do nothing, or return a default, while there is no
 * view.
 */
package com.caldaza.gui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldaza.R;
import com.caldaza.js.JsHandler;

import java.util.concurrent.ExecutionException;

/**
 * One web page (a dashboard tab or a form of CaldaZaActivity) with the "caldaza" JS bridge. A
 * deferred page keeps its URL until loadUrlToLoadIfHave(). The view is kept across
 * onDestroyView, so a pager detaching and re-attaching the page does not reload it.
 */
@SuppressLint("ValidFragment")
public class CaldaZaWebFragment extends Fragment {
    /**
     * Page start, progress and finish come from the clients set in onCreateView; size and scroll
     * changes come from MobWebView itself.
     */
    public interface EventListener {
        void onPageStarted(WebView view, String url, Bitmap favicon);
        void onProgressChanged(WebView view, int newProgress);
        void onPageFinished(WebView view, String url);
        void onSizeChanged(WebView view, int w, int h, int oldw, int oldh);
        void onScrollChanged(WebView view, int l, int t, int oldl, int oldt);
    }

    /**
     * URL waiting to be loaded; it becomes null once it has been handed to the WebView.
     */
    private String urlToLoad;
    private boolean deferLoad;
    /**
     * Sent, as a string, as the id extra of the swipe-refresh broadcast.
     */
    private int id;
    private String webViewTag;
    private EventListener eventListener;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private MobWebView webView;

    public CaldaZaWebFragment() {
    }

    public CaldaZaWebFragment(String url, int id) {
        this(url, false, id);
    }

    public CaldaZaWebFragment(String url, boolean deferLoad, int id) {
        this.urlToLoad = url;
        this.deferLoad = deferLoad;
        this.id = id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so the kept view is taken out of its old container
        // before it is returned for the new one. Nothing is set up again and no load happens.
        if (rootView != null) {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
            return rootView;
        }
        rootView = inflater.inflate(R.layout.fragment_web, container, false);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_web);
        webView = (MobWebView) rootView.findViewById(R.id.web_view);
        webView.setTag(webViewTag);
        // May be null. The clients below read the field at call time, and setEventListener updates
        // both the field and the view, so a later listener reaches every callback.
        webView.setEventListener(eventListener);
        webView.addJavascriptInterface(new JsHandler(getActivity(), this), "caldaza");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (eventListener != null) {
                    eventListener.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Stops the pull-to-refresh spinner, whatever started the load.
                swipeRefresh.setRefreshing(false);
                if (eventListener != null) {
                    eventListener.onPageFinished(view, url);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (eventListener != null) {
                    eventListener.onProgressChanged(view, newProgress);
                }
            }
        });
        // A pull reloads with fresh headers, then tells the host through LocalBroadcastManager,
        // with category swipe_refresh and this page's id.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
                Intent intent = new Intent("com.caldaza.broadcast");
                intent.putExtra("category", "swipe_refresh");
                intent.putExtra("id", String.valueOf(id));
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        });
        // A deferred page stops here with its URL kept; loadUrlToLoadIfHave clears the flag.
        if (!deferLoad) {
            loadUrlToLoadIfHave();
        }
        return rootView;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
        if (webView != null) {
            webView.setEventListener(eventListener);
        }
    }

    /**
     * Must be set before the view is created: the dashboard parses the tag in the callbacks.
     */
    public void setWebViewTag(String tag) {
        this.webViewTag = tag;
        if (webView != null) {
            webView.setTag(tag);
        }
    }

    /**
     * Loads the pending URL now, or as soon as the view exists.
     */
    public void loadUrlToLoadIfHave() {
        // Clearing the flag first means a call made before the view exists still counts:
        // onCreateView then sees deferLoad false and loads the URL.
        deferLoad = false;
        if (webView == null || urlToLoad == null) {
            return;
        }
        String url = urlToLoad;
        // Cleared before loading, so repeated calls load the URL once. If building the headers
        // throws, the URL is already gone, and only a new loadUrl loads a page.
        urlToLoad = null;
        try {
            webView.loadUrlWithMobHeaders(url);
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads url with the platform headers; may be called from any thread.
     */
    public void loadUrl(String url) {
        urlToLoad = url;
        loadUrlToLoadIfHave();
    }

    public void reload() {
        if (webView != null) {
            // Uses reloadWithMobHeaders rather than WebView.reload, so the headers are sent again.
            webView.reloadWithMobHeaders();
        }
    }

    public void stopLoading() {
        if (webView != null) {
            webView.stopLoading();
        }
    }

    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public int getScrollX() {
        return webView != null ? webView.getScrollX() : 0;
    }

    public int getScrollY() {
        return webView != null ? webView.getScrollY() : 0;
    }
}
