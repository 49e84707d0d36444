/*
 * Helper to act on a view once its layout is known.
 */
package com.caldaza.ads.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

public class UpdateViewUtils {

    public interface ViewTreeListener {
        void done();
    }

    /**
     * Calls listener.done() once, after the next layout pass of the view.
     */
    public static void updateWhenViewTreeLoaded(Context context, final View view, final ViewTreeListener listener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed before done runs, so done fires once even if it causes
                // another layout. An exception from done is only printed.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                try {
                    listener.done();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
