/*
 * Reports a click when a touch ends without drifting more than SCROLL_THRESHOLD pixels from where
 * it went down, and treats a larger drift as a scroll. The down position and the click flag are
 * static, so every view wired here shares one gesture state. Both listeners return false and leave
 * the view's own handling in place.
 */
package com.caldaza.ads.utils;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

public class ClickOutsideDetector {
    private static final String TAG = "ClickEventDetector";
    private static float mDownX;
    private static float mDownY;
    /**
     * Pixel distance on either axis beyond which a move cancels the pending click; a drift of
     * exactly 10 still counts as a tap.
     */
    private static final float SCROLL_THRESHOLD = 10;
    private static boolean isOnClick;

    public interface ClickListener {
        void onClick(View v);
    }

    /**
     * Each view is passed to setListener as is; entries must be non-null because setListener calls
     * methods on the view directly.
     */
    public static void setOnTouchEvent(ClickListener listener, View ...views) {
        for (int i = 0; i < views.length; i++) {
            setListener(views[i], listener);
        }
    }

    public static void setListener(final View view, final ClickListener listener) {
        view.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // Masking removes the pointer-index bits, so the switch compares the bare
                    // action code.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            mDownX = event.getX();
                            mDownY = event.getY();
                            isOnClick = true;
                            break;
                        // A cancelled gesture is handled like a lift: if no large move was seen,
                        // the listener still fires.
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            if (isOnClick) {
                                LogUtils.log(view.getContext(), TAG, "onClick ");
                                if (listener != null) {
                                    listener.onClick(view);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Example: down at (100, 100) and a move to (105, 112) gives a
                            // vertical drift of 12, which exceeds 10. isOnClick turns false and
                            // the later up fires nothing.
                            if (isOnClick && (Math.abs(mDownX - event.getX()) > SCROLL_THRESHOLD || Math.abs(mDownY - event.getY()) > SCROLL_THRESHOLD)) {
                                LogUtils.log(view.getContext(), TAG, "movement detected");
                                isOnClick = false;
                            }
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });


        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returns false so long presses are not consumed; the gesture still ends in an up
                // that can report a click.
                return false;
            }
        });


    }

}
