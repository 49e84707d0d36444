/*
 * Extends WebView so that each load made through loadUrlWithMobHeaders carries the headers
 * getMobHeaders builds, and size and scroll changes reach a listener. loadUrlWithMobHeaders waits
 * while a pool thread builds the headers, then loads the page on the main thread and remembers the
 * URL. reloadWithMobHeaders goes through the same path with the current URL or the remembered one.
 * The static getMobHeaders can also be used without a view.
 */
package com.caldaza.gui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldaza.CaldaZaSDK;
import com.caldaza.component.GameConfigManager;
import com.caldaza.utils.Constants;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * WebView of every SDK page: JavaScript on, pages loaded with the platform headers, size and
 * scroll changes reported to a CaldaZaWebFragment.EventListener.
 */
public class MobWebView extends WebView {
    private CaldaZaWebFragment.EventListener eventListener;
    /**
     * Last URL handed to loadUrl; reload falls back to it when getUrl() has nothing yet.
     */
    private String loadedUrl;

    public MobWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // JavaScript must be on for the "caldaza" bridge objects the fragments add to be callable
        // from the page.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // With a WebViewClient set, links open inside this view instead of being offered to other
        // apps; the fragments replace this client with their own.
        setWebViewClient(new WebViewClient());
    }

    public void setEventListener(CaldaZaWebFragment.EventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (eventListener != null) {
            eventListener.onSizeChanged(this, w, h, oldw, oldh);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (eventListener != null) {
            eventListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    /**
     * May be called from any thread; the page is loaded on the main thread.
     */
    public void loadUrlWithMobHeaders(final String url) throws InterruptedException, ExecutionException {
        // Built before the thread switch. getMobHeaders blocks the caller until a pool thread has
        // filled the map, and its exceptions come out of this method.
        final Map<String, String> headers = getMobHeaders(getContext());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set on the main thread together with the load, so a reload sees the same URL.
                loadedUrl = url;
                loadUrl(url, headers);
            }
        });
    }

    /**
     * Loads the current page again with fresh headers (a plain reload would not send them).
     */
    public void reloadWithMobHeaders() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getUrl() can be null before the first load commits, and the remembered URL
                // covers that case. With neither URL there is nothing to reload.
                String url = getUrl() != null ? getUrl() : loadedUrl;
                if (url == null) {
                    return;
                }
                try {
                    // Already on the main thread here, so this thread waits for the header build
                    // and the load then runs inline.
                    loadUrlWithMobHeaders(url);
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void runOnUiThread(Runnable runnable) {
        // On the main thread the work runs inline, which keeps calls in order; from any other
        // thread it is posted to the main looper and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * The caldaza-* headers RestfulApi sends, for WebView.loadUrl(url, headers). Built on a
     * background thread because the advertising id must not be read on the main thread.
     */
    public static Map<String, String> getMobHeaders(final Context context) throws InterruptedException, ExecutionException {
        // The callable runs on AsyncTask's pool; any exception it throws reaches the caller
        // wrapped in an ExecutionException from task.get().
        FutureTask<Map<String, String>> task = new FutureTask<>(new Callable<Map<String, String>>() {
            @Override
            public Map<String, String> call() {
                GameConfigManager config = GameConfigManager.getInstance();
                Map<String, String> headers = new HashMap<>();
                putHeader(headers, Constants.CALDAZA_DEVICE, DeviceUtils.getDevice());
                putHeader(headers, Constants.CALDAZA_OS, DeviceUtils.getOSInfo());
                putHeader(headers, Constants.CALDAZA_RESOLUTION, DeviceUtils.getResolution(context));
                putHeader(headers, Constants.CALDAZA_SDK_VERSION, Utils.getSDKVersion(context));
                // The app key is read with CaldaZaSDK's static activity, not with the context
                // passed in.
                putHeader(headers, Constants.CALDAZA_APPKEY, config.getAppKey(CaldaZaSDK.activity));
                putHeader(headers, Constants.CALDAZA_APP_VERSION, Utils.getGameVersion(context));
                putHeader(headers, Constants.CALDAZA_APP_VERSION_CODE, Utils.getGameVersionCode(context));
                putHeader(headers, Constants.CALDAZA_NETWORK, Utils.getNetwork(context));
                // The orientation is a number; concatenating it with a string gives the String
                // value the map needs.
                putHeader(headers, Constants.CALDAZA_ORIENTATION, "" + DeviceUtils.getScreenOrientation(context));
                putHeader(headers, Constants.CALDAZA_REFERRER, Utils.getReferrer(context));
                putHeader(headers, Constants.CALDAZA_LANG, DeviceUtils.getLanguage());
                putHeader(headers, Constants.CALDAZA_ADVERTISING_ID, DeviceUtils.getAdvertisingID(context));
                putHeader(headers, Constants.CALDAZA_APPSFLYER_ID, DeviceUtils.getAppsflyerUID(context));
                putHeader(headers, Constants.CALDAZA_TOKEN, config.getAccessToken());
                putHeader(headers, Constants.CALDAZA_ROLEID, config.getCharacterInfo().getRoleId());
                putHeader(headers, Constants.CALDAZA_AREAID, config.getCharacterInfo().getAreaId());
                putHeader(headers, Constants.CALDAZA_ROLENAME, config.getCharacterInfo().getRoleName());
                putHeader(headers, Constants.CALDAZA_AREANAME, config.getCharacterInfo().getAreaName());
                return headers;
            }
        });
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        // Blocks until the map is built; interrupting the waiting thread raises
        // InterruptedException instead.
        return task.get();
    }

    /**
     * Null values are dropped, so missing data leaves its header out rather than putting a null
     * into the header map.
     */
    private static void putHeader(Map<String, String> headers, String name, String value) {
        if (value != null) {
            headers.put(name, value);
        }
    }
}
