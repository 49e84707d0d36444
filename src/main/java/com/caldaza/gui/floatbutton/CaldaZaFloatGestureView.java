/*
 * Keeps the button's docked position in x and y, and works out both window positions from it.
 * moveTo clamps the position and places the touch window, the bubble follows, and the listener
 * hears every move. TouchListener turns a drag into moveTo calls and reports a tap only when the
 * finger stayed within the threshold. Docking to an edge is a separate moveToEdge call that drives
 * moveTo, with or without animation. The movable width must be set before docking works and before
 * x is clamped from above. show has to run before the window manager receives any placement, and
 * hide and dismiss take the windows down again.
 */
package com.caldaza.gui.floatbutton;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.caldaza.gui.CountDownTimerEgde;
import com.caldaza.model.NtfModel;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.Preference;

import java.util.ArrayList;

/**
 * Touch side of the float button. CaldaZaOverlayView draws the button in a full-screen window that
 * lets touches through, so this class lays its own transparent window of the button's size over
 * it, reports taps and drags, docks to the nearest side edge and remembers the position. It also
 * owns the message bubble beside the button and the countdown shown while the button is tucked
 * half off the edge.
 */
@SuppressLint("ClickableViewAccessibility")
public class CaldaZaFloatGestureView {
    // Must match img_float in float_overlay_view.
    private static final int SIZE_DP = 50;
    // Same movement threshold as ClickOutsideDetector: a touch that moves less is a tap.
    private static final int CLICK_THRESHOLD = 10;
    /**
     * Milliseconds for the docking slide and for the bubble's fade-in.
     */
    private static final int DOCK_DURATION = 200;
    /**
     * Milliseconds between one bubble title and the next.
     */
    private static final int MSG_DURATION = 2500;

    private Activity activity;
    private WindowManager windowManager;
    private FrameLayout touchView;
    private WindowManager.LayoutParams touchParams;
    private CountDownTimerEgde edgeTimer;
    private TextView msgView;
    private WindowManager.LayoutParams msgParams;
    /**
     * Created on the constructing thread's looper, so the title sequence runs on that thread.
     */
    private Handler msgHandler = new Handler();
    private ValueAnimator dockAnimator;
    private EventListener eventListener;
    private OnScrollFinishedListener onScrollFinishedListener;
    /**
     * Docked button position in pixels from the top-left, already clamped; tucking does not change
     * it.
     */
    private int x, y;
    private int size;
    /**
     * Area the button moves in. While a value is 0 there is no upper clamp on that axis, and a
     * width of 0 also turns docking off.
     */
    private int movableWidth, movableHeight;
    private boolean isLeft = true;
    /**
     * True while touchView is added to the window manager; window updates are sent only then.
     */
    private boolean isShowing;
    /**
     * Countdown end handed to the edge timer's setBase.
     */
    private long endTimer;

    public CaldaZaFloatGestureView(Activity activity) {
        this.activity = activity;
        windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        float density = DeviceUtils.getDensity(activity);
        // For example, a density of 3 gives 150 px. The same size is used for clamping, for
        // docking and for the height of both windows.
        size = (int) (SIZE_DP * density);

        touchView = new FrameLayout(activity);
        touchView.setOnTouchListener(new TouchListener());
        touchView.setContentDescription("float button");
        edgeTimer = new CountDownTimerEgde(activity, 0);
        edgeTimer.setTextColor(Color.parseColor("#f14308"));
        edgeTimer.setTextSize(9);
        edgeTimer.setVisibility(View.GONE);
        // Half the button's width, so the countdown fits on the half that stays on screen when the
        // button is tucked.
        touchView.addView(edgeTimer, new FrameLayout.LayoutParams(size / 2, size));
        // Not focusable, so keys stay with the game. Not touch modal, so touches outside go to the
        // windows behind. No layout limits, so the window can sit half off the screen.
        touchParams = newWindowParams(size, size, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        msgView = new TextView(activity);
        msgView.setTextColor(Color.WHITE);
        msgView.setTextSize(12);
        msgView.setSingleLine(true);
        msgView.setEllipsize(TextUtils.TruncateAt.END);
        msgView.setMaxWidth((int) (200 * density));
        msgView.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (8 * density);
        msgView.setPadding(padding, 0, padding, 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        // A radius of half the height gives the bubble fully round ends.
        background.setCornerRadius(size / 2f);
        msgView.setBackground(background);
        // Not touchable, so the bubble never takes touches from the windows behind.
        msgParams = newWindowParams(WindowManager.LayoutParams.WRAP_CONTENT, size,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private static WindowManager.LayoutParams newWindowParams(int width, int height, int flags) {
        // TYPE_PHONE is not allowed for app overlays from Android O onward, which use
        // TYPE_APPLICATION_OVERLAY instead.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width, height, type, flags, PixelFormat.TRANSLUCENT);
        // Top-left gravity makes params x and y offsets from the screen's top-left corner.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setOnScrollFinishedListener(OnScrollFinishedListener onScrollFinishedListener) {
        this.onScrollFinishedListener = onScrollFinishedListener;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getSizeInPixels() {
        return size;
    }

    public void setMovableWidth(int movableWidth) {
        this.movableWidth = movableWidth;
    }

    public void setMovableHeight(int movableHeight) {
        this.movableHeight = movableHeight;
    }

    public void setIsLeft(boolean isLeft) {
        this.isLeft = isLeft;
    }

    public boolean isLeft() {
        return isLeft;
    }

    public void setEndTimer(long endTimer) {
        this.endTimer = endTimer;
        if (edgeTimer.getVisibility() == View.VISIBLE) {
            // A hidden timer gets the new end the next time the button is tucked.
            edgeTimer.setBase(endTimer);
        }
    }

    // Keeps the button inside the movable bounds once they are known, and reports the position.
    public void moveTo(int x, int y) {
        // Example: with movableWidth 1080 and size 150, x 1000 gives min(930, 1000) = 930, and x
        // -20 gives 0. Without bounds, only negative values are clamped.
        this.x = Math.max(0, movableWidth > 0 ? Math.min(movableWidth - size, x) : x);
        this.y = Math.max(0, movableHeight > 0 ? Math.min(movableHeight - size, y) : y);
        // Any move brings the button fully back on screen, so a tucked button's countdown goes
        // away.
        hideEdgeTimer();
        placeTouchWindow(this.x);
        if (msgView.getParent() != null) {
            placeMsgWindow();
        }
        if (eventListener != null) {
            // Fires for each frame of a docking animation as well as for drags.
            eventListener.onMove(this.x, this.y);
        }
    }

    // Docks to the nearer side edge and saves the docked position for the next overlay.
    public void moveToEdge(boolean animated) {
        if (movableWidth <= 0) {
            return;
        }
        cancelDock();
        // The side is chosen by the button's centre. With width 1080 and size 150, x 400 gives 475
        // <= 540, so left with target 0. x 500 gives 575, so right with target 930.
        isLeft = x + size / 2 <= movableWidth / 2;
        final int targetX = isLeft ? 0 : movableWidth - size;
        // The target is saved before any animation, so the stored position is the docked one even
        // if the slide is cancelled.
        Preference.save(activity, "shared_float_area_x", targetX);
        Preference.save(activity, "shared_float_area_y", y);
        if (!animated) {
            moveTo(targetX, y);
            return;
        }
        // Animates from the current x. Each frame goes through moveTo, which clamps the value and
        // reports it.
        dockAnimator = ValueAnimator.ofInt(x, targetX);
        dockAnimator.setDuration(DOCK_DURATION);
        dockAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((Integer) animation.getAnimatedValue(), y);
            }
        });
        dockAnimator.start();
    }

    private void cancelDock() {
        if (dockAnimator != null) {
            dockAnimator.cancel();
            dockAnimator = null;
        }
    }

    // Tucking moves only the touch window, half off the edge like the button; x and y keep the
    // docked position. The countdown sits on the half still on screen.
    public void fadeOutLeft() {
        // With x 0 and size 150, the window goes to -75: its right half is on screen, and the
        // timer sits on that side.
        tuck(x - size / 2, Gravity.RIGHT);
    }

    public void fadeOutRight() {
        // With width 1080, x 930 puts the window at 1005: its left half is visible, and the timer
        // sits on the left.
        tuck(x + size / 2, Gravity.LEFT);
    }

    private void tuck(int windowX, int timerGravity) {
        try {
            placeTouchWindow(windowX);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) edgeTimer.getLayoutParams();
            params.gravity = timerGravity;
            edgeTimer.setLayoutParams(params);
            // The base is set before start, so the count runs to the current end time.
            edgeTimer.setBase(endTimer);
            edgeTimer.setDraw(true);
            edgeTimer.setVisibility(View.VISIBLE);
            edgeTimer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideEdgeTimer() {
        if (edgeTimer.getVisibility() == View.VISIBLE) {
            edgeTimer.stop();
            edgeTimer.setVisibility(View.GONE);
        }
    }

    private void placeTouchWindow(int windowX) {
        touchParams.x = windowX;
        touchParams.y = y;
        // Before show, only the params change; show then adds the window with them.
        if (isShowing) {
            windowManager.updateViewLayout(touchView, touchParams);
        }
    }

    // The bubble sits on the screen side of the button: right of it when docked left, left of it
    // when docked right.
    private void placeMsgWindow() {
        if (isLeft) {
            msgParams.gravity = Gravity.TOP | Gravity.LEFT;
            // Right of the button, e.g. 0 + 150 = 150.
            msgParams.x = x + size;
        } else {
            msgParams.gravity = Gravity.TOP | Gravity.RIGHT;
            // Right gravity measures x from the right edge: 1080 - 930 = 150, so the bubble's
            // right side meets the button's left side.
            msgParams.x = movableWidth - x;
        }
        msgParams.y = y;
        // The first title adds the bubble window; later titles only move it.
        if (msgView.getParent() != null) {
            windowManager.updateViewLayout(msgView, msgParams);
        } else {
            windowManager.addView(msgView, msgParams);
        }
    }

    private void hideMsgWindow() {
        if (msgView.getParent() != null) {
            windowManager.removeView(msgView);
        }
    }

    // Shows the titles one after another beside the button, then reports the end. The sequence
    // keeps running while the button is hidden; the bubble is only shown while it is visible.
    public void showMsg(ArrayList<NtfModel> listNtf) {
        // Drops any sequence still pending, so a new list restarts the timing.
        msgHandler.removeCallbacksAndMessages(null);
        int index = 0;
        for (final NtfModel ntf : listNtf) {
            // Empty titles take no time slot: titles A, empty, B show at 0 and 2500 ms, and the
            // end runs at 5000 ms.
            if (TextUtils.isEmpty(ntf.getTitle())) {
                continue;
            }
            msgHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checked when the title is due, not when it is scheduled, so a title due
                        // while the button is hidden is skipped but still uses its time slot.
                        if (!isShowing) {
                            return;
                        }
                        msgView.setText(ntf.getTitle());
                        placeMsgWindow();
                        msgView.setAlpha(0f);
                        msgView.animate().alpha(1f).setDuration(DOCK_DURATION);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, (long) index * MSG_DURATION);
            index++;
        }
        // Posted even for an empty list, in which case it runs at 0 ms. onScrollFinished is
        // therefore reported for every call that a later showMsg or dismiss does not cancel.
        msgHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    hideMsgWindow();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (onScrollFinishedListener != null) {
                    onScrollFinishedListener.onScrollFinished();
                }
            }
        }, (long) index * MSG_DURATION);
    }

    public void show() {
        try {
            if (!isShowing) {
                // Places the window at the docked position, untucked, before it is added.
                placeTouchWindow(x);
                windowManager.addView(touchView, touchParams);
                // Set only after addView succeeds, so a failed add leaves the button counted as
                // hidden.
                isShowing = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Removes the touch window so a hidden button blocks no touches.
    public void hide() {
        try {
            cancelDock();
            hideEdgeTimer();
            hideMsgWindow();
            if (isShowing) {
                isShowing = false;
                windowManager.removeView(touchView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismiss() {
        // Pending titles and the end report are dropped too, so onScrollFinished does not follow a
        // dismiss.
        msgHandler.removeCallbacksAndMessages(null);
        hide();
    }

    /**
     * Tracks one gesture, from down to up or cancel.
     */
    private class TouchListener implements View.OnTouchListener {
        private float downRawX, downRawY;
        private int downX, downY;
        private boolean moved;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // A running dock would fight the drag, so it stops. The timer goes, and
                        // the window comes back untucked under the finger.
                        cancelDock();
                        // Raw screen coordinates are used because coordinates relative to the
                        // window would shift as the window follows the finger.
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        downX = x;
                        downY = y;
                        moved = false;
                        hideEdgeTimer();
                        placeTouchWindow(x);
                        if (eventListener != null) {
                            eventListener.onTouchDown(event);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) (event.getRawX() - downRawX);
                        int dy = (int) (event.getRawY() - downRawY);
                        // Moves of up to 10 px on both axes still count as a tap: dx 8, dy 3
                        // leaves the button where it is, while dx 15 moves it to downX + 15. Once
                        // past the threshold, the rest of the gesture is a drag.
                        if (!moved && Math.abs(dx) <= CLICK_THRESHOLD && Math.abs(dy) <= CLICK_THRESHOLD) {
                            break;
                        }
                        moved = true;
                        moveTo(downX + dx, downY + dy);
                        if (eventListener != null) {
                            eventListener.onTouchMove(event);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (eventListener != null) {
                            eventListener.onTouchUp(event);
                            // A tap is reported after onTouchUp, and only if the threshold was
                            // never passed.
                            if (!moved) {
                                eventListener.onClick(event);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (eventListener != null) {
                            // A cancel is reported as a touch up with no event, and never as a
                            // tap.
                            eventListener.onTouchUp(null);
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Consuming every event keeps the rest of the gesture coming to this view.
            return true;
        }
    }

    public interface EventListener {
        void onTouchDown(MotionEvent motionEvent);

        void onTouchMove(MotionEvent motionEvent);

        void onTouchUp(MotionEvent motionEvent);

        void onClick(MotionEvent motionEvent);

        void onMove(int x, int y);
    }

    public interface OnScrollFinishedListener {
        void onScrollFinished();
    }
}
