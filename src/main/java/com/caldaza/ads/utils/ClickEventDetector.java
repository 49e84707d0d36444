/*
 * Reports a click on a view only for a short tap. A touch listener times each gesture from down to
 * up, adds the time spent moving, and fires the listener when the total is under
 * MAX_CLICK_DURATION and no long press was seen. A paired long-click listener sets the shared hold
 * flag that blocks the tap. Both listeners return false, so the view's own touch and long-click
 * handling still runs.
 */
package com.caldaza.ads.utils;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

public class ClickEventDetector {

    private static final String TAG = "ClickEventDetector";
    /**
     * Upper bound in milliseconds for down-to-up time plus moving time; a total of 150 or more is
     * not reported as a click.
     */
    private static final int MAX_CLICK_DURATION = 150;
    /**
     * Static, so one flag is shared by every view wired here: a down on any view clears it and a
     * long click on any view sets it.
     */
    private static boolean isHold = false;



    public interface ClickListener {
        void onClick(View v);
    }

    /**
     * Wires each view in turn; an exception while wiring one view ends the loop, so the views
     * after it are left unwired.
     */
    public static void setOnTouchEvent(final ClickListener listener, View ...views) {
        try {
            for (int i = 0; i < views.length; i++) {
                setOnTouchEvent(views[i], listener);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setOnTouchEvent(View view, final ClickListener listener) {

        // Null views are skipped, so the varargs overload may be given null entries.
        if (view == null) {
            return;
        }

        view.setOnTouchListener(new View.OnTouchListener() {

            // Gesture timing lives in the anonymous listener, so each wired view times its own
            // gestures independently.
            private long startClickTime;

            private long timeStartMoving;
            private long totalTimeMoving;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                try {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            LogUtils.log(view.getContext(), TAG, "Touch view: down");
                            isHold = false;
                            startClickTime = Calendar.getInstance().getTimeInMillis();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            LogUtils.log(view.getContext(), TAG, "Touch view: move");
                            // The move start is taken only on the first move of a gesture; the up
                            // branch resets it to 0 for the next gesture.
                            if (timeStartMoving == 0) {
                                timeStartMoving = Calendar.getInstance().getTimeInMillis();
                            }
                            // Overwritten on every move, so it holds the time from the first move
                            // to the latest one.
                            totalTimeMoving = Calendar.getInstance().getTimeInMillis() - timeStartMoving;
                            break;

                        case MotionEvent.ACTION_UP:
                            timeStartMoving = 0;
                            LogUtils.log(view.getContext(), TAG, String.format("Touch view: up. startClickTime: %s - totalTimeMoving: %s", startClickTime, totalTimeMoving));
                            LogUtils.log(view.getContext(), TAG, String.format("Touch view: up. total startClickTime: %s", startClickTime));
                            // Example: down at t=1000, first move at 1020, last move at 1060, up
                            // at 1080 gives 80 ms since down plus 40 ms of moving, 120 in all.
                            // That is under 150, so the click fires unless a long press set
                            // isHold.
                            long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                            clickDuration += totalTimeMoving;
                            LogUtils.log(view.getContext(), TAG, String.format("Touch view: up. total clickDuration: %s", clickDuration));
                            if (clickDuration < MAX_CLICK_DURATION && !isHold) {
                                listener.onClick(view);
                            }
                            // Cleared after the check so the next gesture starts with no moving
                            // time.
                            totalTimeMoving = 0;
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false leaves the event unconsumed, so the view still processes it and
                // can detect the long press that sets isHold.
                return false;
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Marks a hold so the coming up event skips the click; returning false leaves the
                // long press to any other handling.
                isHold = true;
                return false;
            }
        });
    }
}
