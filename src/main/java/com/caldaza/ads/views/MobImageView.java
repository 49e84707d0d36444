/*
 * Adds a listener to the GIF view. Taps reach it through ClickEventDetector, while holds, releases
 * and moves come from the View long-click and touch hooks. A long press sets a holding flag, and
 * the next up or cancel clears the flag and reports onHoldRelease, so each onHold gets at most one
 * release. Both overrides still return the superclass result.
 */
package com.caldaza.ads.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.caldaza.ads.utils.ClickEventDetector;

/**
 * A GifImageView that reports taps, long presses and moves to its ImageViewListener. Touches are
 * never consumed by the listener, so a ViewPager around it still gets its swipes.
 */
public class MobImageView extends GifImageView {

    public interface ImageViewListener {
        void onClick(View v);

        void onLongPress(View v);

        void onHold();

        void onHoldRelease();

        void onScroll();
    }

    private ImageViewListener viewListener;
    /**
     * True from a long press until the up or cancel that ends that gesture.
     */
    private boolean holding;

    public MobImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewListener(ImageViewListener listener) {
        this.viewListener = listener;
        // Only taps go through the detector; long presses and moves are handled by the overrides
        // below.
        ClickEventDetector.setOnTouchEvent(this, new ClickEventDetector.ClickListener() {
            @Override
            public void onClick(View v) {
                // An exception thrown by the listener's onClick is printed rather than passed up
                // into touch dispatch.
                try {
                    viewListener.onClick(v);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean performLongClick() {
        // With no listener, the flag is not set, so no release is reported later.
        if (viewListener != null) {
            holding = true;
            viewListener.onLongPress(this);
            viewListener.onHold();
        }
        return super.performLongClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (viewListener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // Fires on every move event, so it can be called many times during one
                    // gesture.
                    viewListener.onScroll();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (holding) {
                        holding = false;
                        viewListener.onHoldRelease();
                    }
                    break;
            }
        }
        return super.onTouchEvent(event);
    }
}
