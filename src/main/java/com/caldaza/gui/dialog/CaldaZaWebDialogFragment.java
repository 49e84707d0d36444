/*
 * Builds the dialog view in onCreateView. It adds the bridge from createJsHandler, a client that
 * hides the progress bar when a page finishes, a close button and an optional back button, then
 * loads any URL already set. Subclasses shape the dialog through createJsHandler and
 * hasBackButton. A URL given before the view exists is kept in url and loaded when the view is
 * built. dismiss may be called off the main thread, and onDismiss also calls an extra dismiss
 * listener.
 */
package com.caldaza.gui.dialog;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldaza.R;
import com.caldaza.gui.MobWebView;
import com.caldaza.js.JsHandler;
import com.caldaza.model.MUrl;

import java.util.concurrent.ExecutionException;

/**
 * Common body of the SDK's web dialogs: a MobWebView with the "caldaza" JS bridge, loaded with the
 * platform headers, a close button and optionally a back button.
 */
@SuppressLint("ValidFragment")
public abstract class CaldaZaWebDialogFragment extends DialogFragment {
    /**
     * URL to load, set by the constructor or by loadUrlWithMobHeaders; onCreateView loads it if it
     * was set before the view existed.
     */
    private String url;
    private MobWebView webView;
    private DialogInterface.OnDismissListener onDismissListener;

    public CaldaZaWebDialogFragment() {
    }

    protected CaldaZaWebDialogFragment(String url) {
        this.url = url;
    }

    /**
     * The bridge object; subclasses that JsHandler knows pass themselves.
     */
    protected JsHandler createJsHandler() {
        return new JsHandler(getActivity());
    }

    protected boolean hasBackButton() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStyle has to come before the dialog is created, so it runs at the start of onCreate
        // and gives a translucent dialog with no title.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_web, container, false);
        final View progressBar = rootView.findViewById(R.id.progress_web_dialog);
        webView = (MobWebView) rootView.findViewById(R.id.web_view);
        webView.addJavascriptInterface(createJsHandler(), "caldaza");
        // Replaces MobWebView's own client. The progress bar goes away on the first finished page
        // and is not shown again.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
        rootView.findViewById(R.id.btn_close_web).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        View btnBack = rootView.findViewById(R.id.btn_back_web);
        // Back walks the page history and closes the dialog once there is no history left. Without
        // hasBackButton, the button keeps the visibility set in the layout and has no handler.
        if (hasBackButton()) {
            btnBack.setVisibility(View.VISIBLE);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        dismiss();
                    }
                }
            });
        }
        if (url != null) {
            loadUrl(url);
        }
        return rootView;
    }

    public void loadUrlWithMobHeaders(MUrl mUrl) throws InterruptedException, ExecutionException {
        // Stored even when there is no view yet, so onCreateView can load it later.
        url = mUrl.getUrl();
        if (webView != null) {
            webView.loadUrlWithMobHeaders(url);
        }
    }

    /**
     * Loads url with the platform headers; may be called from any thread.
     */
    public void loadUrl(String url) {
        try {
            loadUrlWithMobHeaders(new MUrl(url, false));
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    public void reload() {
        if (webView != null) {
            webView.reloadWithMobHeaders();
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The extra listener runs after the fragment's own dismiss handling.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    /**
     * May be called from any thread (page commands arrive on the JS thread).
     */
    @Override
    public void dismiss() {
        // Off the main thread, the call posts itself to the main looper and returns; the posted
        // call then takes the branch below.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
            return;
        }
        // Skips fragments that are not attached. dismissAllowingStateLoss does not throw when the
        // activity state has already been saved.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }
}
