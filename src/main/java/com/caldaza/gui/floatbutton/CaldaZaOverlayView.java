/*
 * Builds a full-screen overlay window through WindowManager that holds a draggable floating
 * button, a notification badge, a countdown strip and a bottom dismiss target, all from one
 * inflated layout. Drag and click events come from CaldaZaFloatGestureView through
 * mButtonEventListener. Touch-down fades the button in, moving shows and highlights the dismiss
 * target, and release snaps the button to an edge and then either opens the hide confirmation or
 * starts the idle chain. The idle chain runs on idleHandler: handlerFadeOut posts mIdleRunnable
 * after three seconds, which half-fades the button and posts mIdleRunnable2, which tucks it half
 * past the screen edge one second later. Screen bounds are measured once in a global-layout
 * callback, startTimer drives the countdown from stored timer windows, and the static activity and
 * badge fields written by each new instance are what the static setNtf reads.
 */
package com.caldaza.gui.floatbutton;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.caldaza.CaldaZaHelper;
import com.caldaza.CaldaZaSDK;
import com.caldaza.R;
import com.caldaza.component.GameConfigManager;
import com.caldaza.gui.CountdownChronometer;
import com.caldaza.gui.dialog.CaldaZaDashboardDialog;
import com.caldaza.gui.dialog.CaldaZaFloatConfirmDialog;
import com.caldaza.model.MobMenuItem;
import com.caldaza.model.NtfModel;
import com.caldaza.model.TimerData;
import com.caldaza.model.TimerObject;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.FloatButtonTimerHelper;
import com.caldaza.utils.NotificationUtils;
import com.caldaza.utils.Preference;
import com.caldaza.utils.Res;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class CaldaZaOverlayView {
    private static final String TAG = CaldaZaOverlayView.class.getSimpleName();

    // Animation durations in milliseconds: 200 for fading in and for sliding the bottom panel, 300
    // for the fade-out slides.
    private static final int ANIMAION_TIME_FADE_IN = 200;
    private static final int ANIMAION_TIME_FADE_OUT = 300;
    // Delay in milliseconds from handlerFadeOut to mIdleRunnable's half fade; IDLE_TIME2 is the
    // further delay from that fade to the tuck in mIdleRunnable2.
    private static final int IDLE_TIME = 3000;
    private static final int IDLE_TIME2 = 1000;
    // Static, so each constructor call replaces it; setNtf and every instance then use the most
    // recently passed activity.
    private static Activity activity;
    private static ImageView floatButtonNtf;
    // Carries both idle runnables, so every removeCallbacksAndMessages(null) on it cancels
    // whichever fade or tuck is pending.
    private Handler idleHandler = new Handler();
    private CaldaZaFloatGestureView floatArea;
    private View layoutFloat, layoutBottom;
    private TextView txtDismiss;
    // Set by hide and cleared by show; fadeOut2 does nothing while it is true.
    private boolean isHideFloatButton = false;
    // isScrolling is true while floatArea scrolls notification messages, and mIdleRunnable skips
    // its fade during that time.
    private boolean isShowingDashboard = false, isScrolling = false;
    // True until the first move of a drag, so the bottom dismiss panel is shown only once per
    // drag.
    private boolean isOutsideBottomArea;
    private View rootView, animationLayout;
    // Width and height of the movable area in screen pixels, filled in by the global-layout
    // callback in attachView and 0 until it runs.
    private int boundWidth, boundHeight;
    private boolean isInit;
    // True between touch-down and touch-up; viberate skips showing messages while the user holds
    // the button.
    private static boolean doTouchDown;
    // Set when fadeOut has run; the next onMove resets the inner layout's x to 0 and clears it.
    private boolean fadeOuted;
    private boolean isShowingMenu;
    private int statusBarHeight;
    private ImageView floatButton;
    private CountdownChronometer countdownTimer;
    private View timerLayoutBottom;
    private CaldaZaDashboardDialog dialogDashboard;
    // Posted by handlerFadeOut and by the scroll-finished callback in viberate; while messages
    // scroll it does nothing, because that callback posts it again. The fadeOut call inside it
    // also queues mIdleRunnable2.
    private Runnable mIdleRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!isScrolling) {
                    fadeOut(true);
                    showCountdownTimer(View.VISIBLE);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

        }
    };

    // Second idle step, posted by fadeOut one second after the half fade, that tucks the button
    // partly past its edge.
    private Runnable mIdleRunnable2 = new Runnable() {
        @Override
        public void run() {
            fadeOut2(true);
        }
    };
    // Receives drag and click callbacks from floatArea and drives the fades, the dismiss panel,
    // the hide confirmation and the dashboard from them.
    private CaldaZaFloatGestureView.EventListener mButtonEventListener = new CaldaZaFloatGestureView.EventListener() {
        // These initializers run while the outer object's fields are being set, when boundHeight
        // is still 0, so y starts at 0. onTouchDown overwrites both with floatArea's position, and
        // onTouchUp passes them to showConfirmDialog as the spot to restore on Cancel.
        int x = 0, y = boundHeight / 2;
        boolean onTouchMove = false;

        @Override
        public void onTouchDown(MotionEvent motionEvent) {
            // Arms the one-time display of the dismiss panel for any drag that follows and brings
            // the button back to full opacity.
            isOutsideBottomArea = true;
            fadeIn(true);
            x = floatArea.getX();
            y = floatArea.getY();
            doTouchDown = true;
        }

        @Override
        public void onTouchMove(MotionEvent motionEvent) {
            try {
                onTouchMove = true;
                if (isOutsideBottomArea) {
                    showLayoutBottom();
                }
                isOutsideBottomArea = false;

                // Draws the dismiss target in red while the raw finger position is inside it and
                // in white otherwise; isInDismissArea defines the shape.
                if (isInDismissArea(motionEvent.getRawX(), motionEvent.getRawY())) {
                    txtDismiss.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.float_hide_active, 0, 0);
                    txtDismiss.setTextColor(Color.rgb(194, 39, 45));
                } else {
                    txtDismiss.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.float_hide_normal, 0, 0);
                    txtDismiss.setTextColor(Color.rgb(255, 255, 255));
                }

                // Dragging clears the pending-notification state set by show or viberate.
                haveShowNotification = false;
                sizeListNtf = 1;
            } catch (Exception exception) {
                exception.printStackTrace();
            }

        }

        @Override
        public void onTouchUp(MotionEvent motionEvent) {
            try {
                doTouchDown = false;
                onTouchMove = false;
                // Cancels any pending fade or tuck before handlerFadeOut schedules a fresh
                // three-second one; both branches below schedule it the same way.
                idleHandler.removeCallbacksAndMessages(null);

                if (haveShowNotification) {
                    Log.e(TAG, "HAVAHVAHVAHVAH");
                    handlerFadeOut();
                    haveShowNotification = false;
                    sizeListNtf = 1;
                } else {
                    Log.e(TAG, "HAVAHVAHVAHVAH 2");
                    handlerFadeOut();
                }
                hideLayoutBottom();

                // Re-arms the panel for the next drag and snaps the button to the nearest side
                // even when motionEvent is null, in which case the dismiss check is skipped.
                isOutsideBottomArea = true;
                floatArea.moveToEdge(true);
                if (motionEvent == null) {
                    return;
                }
                // Releasing over the dismiss target hides the button and asks for confirmation,
                // passing the touch-down position so Cancel can put it back; the release time is
                // stored as epoch milliseconds.
                if (isInDismissArea(motionEvent.getRawX(), motionEvent.getRawY())) {
                    showConfirmDialog(x, y);
                    layoutFloat.setVisibility(View.GONE);
                    floatArea.hide();

                    long dismissTime = Calendar.getInstance().getTimeInMillis();
                    Preference.save(activity, "shared_pref_float_button_dismiss_time",
                            dismissTime);
                    return;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        @Override
        public void onClick(MotionEvent motionEvent) {
            try {
                Log.e(TAG, "onClick : " + onTouchMove);
                // Any movement since touch-down marks the gesture as a drag, and no dashboard
                // opens for it.
                if (onTouchMove)
                    return;
                else {
                    Log.e(TAG, "onClick");
                    showDashboard();

                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Leaves the dashboard flag false if opening throws here.
                isShowingDashboard = false;
            }

        }

        @Override
        public void onMove(int x, int y) {
            try {
                // Clamps the requested top-left corner so the button stays inside the measured
                // bounds; with boundWidth 1080 and a 150-pixel button, x is held to 0..930.
                x = Math.max(0, Math.min(boundWidth - floatArea.getSizeInPixels(), x));
                y = Math.max(0, Math.min(boundHeight - floatButton.getHeight(), y));

                // When the countdown is visible, the strip below the button must also fit, so the
                // lower limit shrinks by the strip's height.
                if (countdownTimer != null && countdownTimer.getVisibility() == View.VISIBLE) {
                    y = Math.max(0, Math.min(boundHeight - floatButton.getHeight() - timerLayoutBottom.getHeight(), y));
                } else {
                    y = Math.max(0, Math.min(boundHeight - floatButton.getHeight(), y));
                }

                layoutFloat.setX(x);
                layoutFloat.setY(y);

                // Dragging a tucked button brings the inner layout back to x 0, so the whole
                // button is on screen while it moves.
                if (animationLayout != null && fadeOuted) {
                    animationLayout.setX(0);
                    fadeOuted = false;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

        }
    };
    DialogFragment dialog = null;
    // Top of the overlay window in screen coordinates, measured in the global-layout callback.
    private int relativePositionOnScreen;
    private boolean haveShowNotification = false, haveNotiGCM = false;
    private int sizeListNtf = 1;
    // Display density from DeviceUtils, used to turn dp offsets such as 30, 120 and 150 into
    // pixels.
    private float density;
    // Timer windows last loaded by startTimer; enableTimer and conditionShowTimer use local lists
    // of the same name instead.
    ArrayList<TimerObject> listTimers = new ArrayList<>();
    int timerId;
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BroadcastReceiver::onReceive");
            try {
                String cat = intent.getStringExtra("category");
                Log.e(TAG, "category:" + cat);
                if (cat != null) {
                    if ("dashboard".equalsIgnoreCase(cat)) {
                        String data = intent.getStringExtra("data");
                        if (!TextUtils.isEmpty(data)) {

                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    // Window chosen by the last startTimer call; showDashboard passes endTime to the dashboard
    // when it is non-zero.
    long startTime;
    long endTime;

    // Order matters here. enableTimer sets the running flag that initView reads to hide the timer
    // strip, attachView inflates rootView before initView looks up views in it, and hide keeps the
    // button hidden until show is called. The assignment to this.activity writes the static field.
    public CaldaZaOverlayView(Activity activity) {
        this.activity = activity;
        enableTimer();
        floatArea = new CaldaZaFloatGestureView(CaldaZaOverlayView.activity);
        density = DeviceUtils.getDensity(activity);
        statusBarHeight = DeviceUtils.getStatusBarHeightInPixels(CaldaZaOverlayView.activity);
        attachView();
        initView();
        hide();
    }

    // Sets the shared running flag from stored timer windows. It becomes true as soon as one
    // window contains the current time, is set false after each window that does not, and is false
    // when no data exists. A non-null TimerData with an empty list leaves the flag unchanged.
    public void enableTimer() {
        TimerData data = FloatButtonTimerHelper.getFloatButtonTimerData(activity);
        if (data != null) {
            long now = Calendar.getInstance().getTimeInMillis();
            ArrayList<TimerObject> listTimers = data.getListTimerObject();
            for (int i = 0; i < listTimers.size(); i++) {
                TimerObject mTimer = listTimers.get(i);

                if (mTimer.getStartTime() <= now && mTimer.getEndTime() > now) {

                    FloatButtonTimerHelper.setisRuningTimer(true);

                    return;
                } else {
                    FloatButtonTimerHelper.setisRuningTimer(false);
                }
            }
        } else {
            FloatButtonTimerHelper.setisRuningTimer(false);
        }
    }

    public void attachView() {
        try {
            rootView = LayoutInflater.from(activity).inflate(R.layout.float_overlay_view, null);

            // Uses the application context's WindowManager; dismiss removes the view through the
            // same service.
            WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

            // TYPE_APPLICATION_OVERLAY is the overlay window type from Android O on; earlier
            // versions use TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSPARENT);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                // These flags replace the ones passed to the constructor. With FLAG_NOT_TOUCHABLE
                // the full-screen window passes touches through to what lies beneath, and the
                // button's gestures reach this class through floatArea's listener instead.
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                wm.addView(rootView, params);
            } else {
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSPARENT);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                wm.addView(rootView, params);
            }

            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    if (rootView != null) {
                        int[] location = new int[2];
                        rootView.getLocationOnScreen(location);
                        // When the window does not start at the top of the screen, its offset is
                        // added, so boundHeight reaches the screen bottom in the same raw
                        // coordinates the touch hit tests use; a root 1800 pixels high starting at
                        // 120 gives 1920.
                        relativePositionOnScreen = location[1];
                        if (relativePositionOnScreen == 0) {
                            boundHeight = rootView.getHeight();
                        } else {
                            boundHeight = rootView.getHeight()
                                    + relativePositionOnScreen;
                        }
                        boundWidth = rootView.getWidth();

                        floatArea.setMovableWidth(boundWidth);
                        floatArea.setMovableHeight(boundHeight);

                        // The saved position is restored only on the first layout. The default y
                        // puts the button 50 pixels above mid-height, for example 910 when
                        // boundHeight is 1920.
                        if (!isInit) {
                            isInit = true;

                            int x = Preference.getInt(activity, "shared_float_area_x", 0);
                            int y = Preference.getInt(activity, "shared_float_area_y", boundHeight / 2 - 50);
                            floatArea.moveTo(x, y);
                            floatArea.setIsLeft(true);
                        }
                        // The listener removes itself after one pass, so the bounds are measured
                        // once and later size changes are not seen here;
                        // removeGlobalOnLayoutListener is the pre-Jelly Bean name of the same
                        // call.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void initView() {
        try {
            Log.d(TAG, "initView");
            layoutBottom = rootView.findViewById(R.id.layout_bottom);
            layoutFloat = rootView.findViewById(R.id.layout_float);
            txtDismiss = (TextView) rootView.findViewById(R.id.txt_dismiss);
            floatButton = (ImageView) rootView.findViewById(R.id.img_float);
            floatButtonNtf = (ImageView) rootView.findViewById(R.id.img_float_ntf);

            animationLayout = rootView.findViewById(R.id.animation_layout);
            timerLayoutBottom = rootView.findViewById(R.id.timer_layouts_bottom);

            int floatResId = Res.drawableResource(activity, R.drawable.float_button);
            floatButton.setImageResource(floatResId);
            floatArea.setEventListener(mButtonEventListener);
            // When this runs from the constructor, the global-layout callback has not run yet, so
            // boundHeight is 0 and the default y is -50; attachView's callback repositions the
            // button once the bounds are known.
            int x = Preference.getInt(activity, "shared_float_area_x", 0);
            int y = Preference.getInt(activity, "shared_float_area_y", boundHeight / 2 - 50);
            floatArea.moveTo(x, y);

            txtDismiss.setText(Res.string(activity, R.string.dismiss));
            // Parks the dismiss panel using the current bounds; showLayoutBottom and
            // hideLayoutBottom recompute its y from the measured values.
            layoutBottom.setY(boundHeight + statusBarHeight - relativePositionOnScreen - 125 * density);

            countdownTimer = (CountdownChronometer) rootView.findViewById(R.id.countdown_timer);
            // The timer strip starts hidden unless enableTimer found a window that contains the
            // current time.
            if (!FloatButtonTimerHelper.isRuningTimer())
                timerLayoutBottom.setVisibility(View.GONE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    // First idle step: slides the inner layout to the x returned by updateFloatButtonNotf,
    // normally 0, and drops it, the badge and the timer strip to half opacity. Both paths mark the
    // button as faded and queue the tuck one second later, so a call leads to fadeOut2 unless the
    // handler is cleared first.
    public void fadeOut(boolean animated) {
        Log.d(TAG, "fadeOut 1");
        Log.e(TAG, "------------------------------------------------------");
        try {
            int newX = updateFloatButtonNotf();
            if (animated) {
                Log.d(TAG, "GO HERE 1 ");
                animationLayout.clearAnimation();
                animationLayout.animate().setDuration(ANIMAION_TIME_FADE_OUT)
                        .setInterpolator(new OvershootInterpolator(1)).x(newX).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        Log.d(TAG, "AnimationLayout X: " + animationLayout.getX());
                        Log.d(TAG, String.format("float layout: %sx%s - animate: %sx%s", layoutFloat.getX(), layoutFloat.getY(), animationLayout.getX(), animationLayout.getY()));

                        layoutFloat.clearAnimation();
                        animationLayout.clearAnimation();

                        layoutFloat.refreshDrawableState();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).alpha(0.5f);
                timerLayoutBottom.setAlpha(0.5f);
                floatButtonNtf.setAlpha(0.5f);
            } else {
                Log.d(TAG, "GO HERE 2 ");
                animationLayout.setX(newX);
            }
            fadeOuted = true;
            idleHandler.postDelayed(mIdleRunnable2, IDLE_TIME2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Moves the badge to the side that faces the screen centre: a button in the left half of the
    // bounds gets the badge on its right, one in the right half gets it on its left, with smaller
    // margins on tablets. In addRule, 0 removes a rule and -1 is RelativeLayout.TRUE. Callers use
    // the result as the inner layout's target x.
    private int updateFloatButtonNotf() {
        int newX = 0;
        int edgeX = 0;

        try {
            int sizeFloat = floatArea.getSizeInPixels();
            edgeX = boundWidth - sizeFloat / 2;
            if (layoutFloat.getX() <= boundWidth / 2) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) floatButtonNtf.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                if (DeviceUtils.isTablet(activity)) {
                    params.setMargins(0, 1, 8, 0);
                } else {
                    params.setMargins(0, 0, 20, 0);
                }

                floatButtonNtf.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) floatButtonNtf.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                if (DeviceUtils.isTablet(activity)) {
                    params.setMargins(8, 1, 2, 0);
                } else {
                    params.setMargins(20, 0, 0, 0);
                }
                floatButtonNtf.setLayoutParams(params);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The edge position is only returned when updating the badge layout fails
            newX = edgeX;
        }

        Log.d(TAG, "newX : " + newX);
        return newX;
    }

    // Returns how far to shift the inner layout so half the button hangs past its side: with a
    // 150-pixel button, -75 in the left half and 75 in the right. The first assignment remains
    // only if reading the layout position throws.
    private int getTuckOffset() {
        int newX = 0;

        try {
            int sizeFloat = floatArea.getSizeInPixels();
            newX = boundWidth - sizeFloat / 2;
            if (layoutFloat.getX() <= boundWidth / 2) {
                Log.d(TAG, "Goooo 1");
                newX = -sizeFloat / 2;
            } else {
                Log.d(TAG, "Goooo 2");
                newX = sizeFloat / 2;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.d(TAG, "newX 2: " + newX);
        return newX;
    }

    // Cancels any pending fade or tuck first, so an idle step cannot undo the fade-in. The
    // animated path also slides the inner layout back to x 0, while the plain path only restores
    // opacity. When the user's timer setting is on, each fade-in that passes conditionShowTimer
    // calls startTimer again, which recomputes the countdown base from the current time.
    public void fadeIn(boolean animated) {
        try {
            idleHandler.removeCallbacksAndMessages(null);
            int newX = updateFloatButtonNotf();
            if (animated) {
                animationLayout.animate().setDuration(ANIMAION_TIME_FADE_IN).setInterpolator(new OvershootInterpolator(1)).x(newX).alpha(1.0f);

                timerLayoutBottom.setAlpha(1f);
                floatButtonNtf.setAlpha(1f);
            } else {
                animationLayout.setAlpha(1f);
                timerLayoutBottom.setAlpha(1f);
                floatButtonNtf.setAlpha(1f);
            }

            Log.d(TAG, "fadeIn :" + GameConfigManager.getInstance().getUserInfo().isEnableTimer());
            if (GameConfigManager.getInstance().getUserInfo().isEnableTimer()) {
                TimerData mData = FloatButtonTimerHelper.getFloatButtonTimerData(activity);
                long now = Calendar.getInstance().getTimeInMillis();

                if (conditionShowTimer(mData, now)) {
                    startTimer();
                    timerLayoutBottom.setVisibility(View.VISIBLE);
                } else {
                    timerLayoutBottom.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Second idle step: slides the inner layout by getTuckOffset and halves opacity, and does
    // nothing while the button is hidden. With an active timer window it also asks floatArea to
    // fade toward the side the button sits on.
    public void fadeOut2(boolean animated) {
        Log.d(TAG, "fadeOut 2");
        try {
            if (isHideFloatButton)
                return;

            int newX = getTuckOffset();

            if (animated) {
                animationLayout.animate().setDuration(ANIMAION_TIME_FADE_OUT)
                        .setInterpolator(new OvershootInterpolator(1)).x(newX).alpha(0.5f);

                timerLayoutBottom.setAlpha(0.5f);
                floatButtonNtf.setAlpha(0.5f);
            } else {
                animationLayout.setAlpha(0.5f);
                timerLayoutBottom.setAlpha(0.5f);
                floatButtonNtf.setAlpha(0.5f);
            }

            if (layoutFloat.getVisibility() != View.GONE
                    && GameConfigManager.getInstance().getUserInfo().isEnableTimer()) {
                TimerData mData = FloatButtonTimerHelper.getFloatButtonTimerData(activity);
                long now = Calendar.getInstance().getTimeInMillis();

                if (conditionShowTimer(mData, now)) {
                    if (floatArea.isLeft()) {
                        Log.d(TAG, "Go here left");
                        floatArea.fadeOutLeft();
                    } else {
                        Log.d(TAG, "Go here 2");
                        floatArea.fadeOutRight();
                    }
                } else {
                    timerLayoutBottom.setVisibility(View.GONE);
                }
            }
            // Whatever the branch above chose, the timer strip ends hidden after the tuck; fadeIn
            // shows it again.
            timerLayoutBottom.setVisibility(View.GONE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Schedules the idle fade-out of the float button.
     */
    private void handlerFadeOut() {
        Log.d(TAG, "handlerFadeOut: ");
        // Clearing all callbacks also drops a pending tuck, so the chain restarts from the
        // three-second half fade.
        if (idleHandler == null)
            idleHandler = new Handler();

        idleHandler.removeCallbacksAndMessages(null);
        // Places the badge for the button's current side before the fade starts.
        updateFloatButtonNotf();
        idleHandler.postDelayed(mIdleRunnable, IDLE_TIME);
    }

    // Opens the dashboard for the shown menu item with the lowest priority value; items with id 1,
    // 4, 6 or 8 pass their sub-menu as JSON, and all others pass an empty string.
    // isShowingDashboard is set after show and cleared by the dialog's dismiss callback or by
    // hideDashboard. Afterwards the sensor is unregistered and the float button is hidden through
    // CaldaZaHelper, along with its badge when the config's showLogo flag is set.
    public void showDashboard() {
        try {
            dialogDashboard = new CaldaZaDashboardDialog();
            FragmentManager fm = activity.getFragmentManager();
            Bundle args = new Bundle();
            String data = "";
            ArrayList<MobMenuItem> listItems = GameConfigManager.getInstance().getMobMenu().getMenuItems();

            MobMenuItem mobMenuItem = getItemByPriority(listItems);
            switch (mobMenuItem.getId()) {
                case 1:
                case 4:
                case 6:
                case 8:
                    data = new Gson().toJson(mobMenuItem.getSubMenu());
                    break;
            }

            Log.d(TAG, "data : " + data);

            args.putString(CaldaZaDashboardDialog.KEY_DATA, data);
            args.putString(CaldaZaDashboardDialog.KEY_ICON, mobMenuItem.getIconActive());
            args.putInt(CaldaZaDashboardDialog.KEY_ID, mobMenuItem.getId());
            args.putBoolean(CaldaZaDashboardDialog.KEY_SHOW, mobMenuItem.isShow());
            // A zero endTime means startTimer has not chosen a window yet, so no timer key is
            // passed.
            if (endTime != 0) {
                args.putLong(CaldaZaDashboardDialog.KEY_TIMER, endTime);
            }
            dialogDashboard.setArguments(args);
            fm.beginTransaction().addToBackStack("stack").commitAllowingStateLoss();
            dialogDashboard.show(fm, "Dashboard Fragment");
            isShowingDashboard = true;
            Log.d(TAG, "onclick floatbutton: isShowingDashboard=" + isShowingDashboard);

            dialogDashboard.setEventListener(new CaldaZaDashboardDialog.EventListener() {
                @Override
                public void onDismissDashboard() {
                    isShowingDashboard = false;
                    Log.d(TAG, "onDismiss: isShowingDashboard=" + isShowingDashboard);
                }
            });
            CaldaZaSDK.getInstance().unRegisterSensor();

            if (GameConfigManager.getInstance().getGameConfig().getEx().isShowLogo()) {
                CaldaZaHelper.hideNotiFloatButton();
            }
            CaldaZaHelper.hideFloatButton();

        } catch (Exception ex) {
            Log.e(TAG, "onClick Error");
            ex.printStackTrace();
        }
    }

    public void hideDashboard() {
        try {
            if (dialogDashboard != null) {
                // The flag is reset only when a dialog exists; with no dialog it keeps its value.
                dialogDashboard.dismiss();

                isShowingDashboard = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            isShowingDashboard = false;
        }
    }


    @SuppressLint("NewApi")
    private void showCountdownTimer(int visibility) {
        try {
            if (countdownTimer == null) {
                return;
            }

            if (!countdownTimer.isRunning()) {
                if (countdownTimer.getVisibility() == View.VISIBLE) {
                    countdownTimer.setVisibility(View.GONE);
                    timerLayoutBottom.setVisibility(View.GONE);
                }
                return;
            }

            TimerData mData = FloatButtonTimerHelper.getFloatButtonTimerData(activity);

            if (mData.getListTimerObject().isEmpty()) {
                return;
            }

            countdownTimer.setVisibility(visibility);
            timerLayoutBottom.setVisibility(visibility);

            if (rootView != null) {
                rootView.postInvalidateOnAnimation();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // The first pass seeds the result with the first shown item, and the second looks for a
    // strictly lower priority among shown items, so ties keep the earliest: shown priorities 3, 1,
    // 1 select the second item. With no shown item a new default MobMenuItem is returned, and a
    // failure such as a null list returns null.
    private MobMenuItem getItemByPriority(ArrayList<MobMenuItem> listMenuItem) {
        try {
            MobMenuItem minMobMenuItem = new MobMenuItem();
            int minPriority = 0;

            for (int i = 0; i < listMenuItem.size(); i++) {
                if (listMenuItem.get(i).isShow()) {
                    minPriority = listMenuItem.get(i).getPriority();
                    minMobMenuItem = listMenuItem.get(i);
                    break;
                }
            }

            for (int i = 0; i < listMenuItem.size(); i++) {
                if (listMenuItem.get(i).isShow() && listMenuItem.get(i).getPriority() < minPriority) {
                    minPriority = listMenuItem.get(i).getPriority();
                    minMobMenuItem = listMenuItem.get(i);
                }
            }
            return minMobMenuItem;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Static, so it acts on the badge and activity of the most recently built instance. It only
    // shows the badge, when no timer runs and notifications exist, and never hides it.
    public static void setNtf(boolean animated) {
        try {
            if (!FloatButtonTimerHelper.isRuningTimer()) {
                if (NotificationUtils.hasNtf(activity)) {
                    floatButtonNtf.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // True in the band within 150 dp of the bottom of the bounds or inside the dismiss target;
    // with density 2 and boundHeight 1920, the band starts at rawY 1620.
    private boolean isInBottomArea(float rawX, float rawY) {
        try {
            if (rawY >= (int) (boundHeight - density * 150) || isInDismissArea(rawX, rawY)) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return false;
    }

    // Hit test for the dismiss target: a circle centred 30 dp above the bottom at mid-width, plus
    // the strip straight below that centre. With density 2 and 1080x1920 bounds, the centre is
    // (540, 1860) and r = min(240, 1080 / 5 = 216) = 216, so the strip spans x 324..756 for rawY
    // of 1860 and more.
    private boolean isInDismissArea(float rawX, float rawY) {
        try {
            int centerX = boundWidth / 2;
            int centerY = (int) (boundHeight - density * 30);
            double r = Math.min(density * 120, boundWidth / 5);

            if (Math.sqrt(Math.pow(rawX - centerX, 2) + Math.pow(rawY - centerY, 2)) <= r || (rawY >= centerY && rawX >= centerX - r && rawX <= centerX + r)) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return false;
    }

    // Slides the dismiss panel up to 100 dp above the bottom when the window is offset on screen,
    // and to 125 dp otherwise; with density 2, a 48-pixel status bar, no offset and boundHeight
    // 1920, the target y is 1920 + 48 - 250 = 1718.
    private void showLayoutBottom() {
        try {
            layoutBottom.setVisibility(View.VISIBLE);
            if (relativePositionOnScreen != 0) {
                layoutBottom.animate().setDuration(ANIMAION_TIME_FADE_IN).y(boundHeight + statusBarHeight - relativePositionOnScreen - 100 * density);
            } else {
                layoutBottom.animate().setDuration(ANIMAION_TIME_FADE_IN).y(boundHeight + statusBarHeight - relativePositionOnScreen - 125 * density);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void hideLayoutBottom() {
        try {
            // Slides the panel to just past the bottom without changing its visibility: 1968 with
            // the numbers in showLayoutBottom.
            layoutBottom.animate().setDuration(ANIMAION_TIME_FADE_IN).y(boundHeight + statusBarHeight - relativePositionOnScreen);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Records that the confirmation is open, then shows it. Confirm keeps the button hidden and
    // saves the hide preference as false, which stops viberate from showing it again; Cancel moves
    // the button back to (x, y) and shows it through CaldaZaHelper. Either choice clears the open
    // flag and the dashboard preference. If showing throws, the dialog is closed again.
    public void showConfirmDialog(final int x, final int y) {
        try {
            Preference.save(activity, "shared_pref_show_confirm_dialog_hide_float", true);
            dialog = new CaldaZaFloatConfirmDialog(activity, new CaldaZaFloatConfirmDialog.EventListener() {
                @Override
                public void onConfirmClick(View v) {
                    Preference.save(activity, "shared_pref_hide_float_button", false);
                    layoutFloat.setVisibility(View.GONE);
                    floatArea.hide();
                    hideConfirmDialog();
                    Preference.save(activity, "shared_pref_show_confirm_dialog_hide_float", false);
                    Preference.remove(activity, "shared_pref_show_dashboard");
                }

                @Override
                public void onCancelClick(View v) {
                    hideConfirmDialog();
                    floatArea.moveTo(x, y);
                    CaldaZaHelper.showFloatButton();

                    Preference.save(activity, "shared_pref_show_confirm_dialog_hide_float", false);
                    Preference.remove(activity, "shared_pref_show_dashboard");
                }
            });
            CaldaZaSDK.getInstance().registerSensor();
            dialog.show(activity.getFragmentManager(), "tag_fragment_confirm");
        } catch (Exception ex) {
            hideConfirmDialog();
        }
    }

    public void hideConfirmDialog() {
        try {
            // Dismisses only a dialog that is still added to its manager, and drops the reference
            // only then.
            if (dialog != null && dialog.isAdded()) {
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Makes the button visible at the nearest edge, closes any confirmation and restores full
    // opacity without animation. Both notification branches call handlerFadeOut, so each show
    // queues the three-second idle fade; the first branch also clears the notification flags. The
    // badge is then shown or hidden from NotificationUtils.hasNtf.
    public void show(boolean animated) {
        try {
            isHideFloatButton = false;

            layoutFloat.setVisibility(View.VISIBLE);
            layoutBottom.setVisibility(View.GONE);
            floatArea.show();
            Preference.remove(activity, "shared_pref_show_dashboard");
            floatArea.moveToEdge(true);
            hideConfirmDialog();
            idleHandler.removeCallbacksAndMessages(null);
            // fadeIn may also start the countdown when an active timer window exists.
            fadeIn(false);
            if (NotificationUtils.getListNtfFromAfterAuth().size() > 0) {
                haveShowNotification = true;
                sizeListNtf = NotificationUtils.getListNtfFromAfterAuth().size();
            } else {
                haveShowNotification = false;
                sizeListNtf = 1;
            }
            if (haveNotiGCM) {
                haveShowNotification = true;
            }
            if (haveShowNotification) {
                Log.e(TAG, "HAVAHVAHVAHVAH 3");
                handlerFadeOut();
                haveShowNotification = false;
                haveNotiGCM = false;
                sizeListNtf = 1;
            } else {
                Log.e(TAG, "HAVAHVAHVAHVAH 4");
                handlerFadeOut();
            }

            CaldaZaSDK.getInstance().unRegisterSensor();

            if (NotificationUtils.hasNtf(activity)) {
                Log.d(TAG, "Vao day 5");
                floatButtonNtf.setVisibility(View.VISIBLE);
            } else {
                Log.d(TAG, "Vao day 4");
                floatButtonNtf.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Uses x 0 and the same mid-height default as the saved-position lookup.
    public void showFloatButtonToCenter() {
        try {
            floatArea.moveTo(0, boundHeight / 2 - 50);
            CaldaZaHelper.showFloatButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Cancels the pending idle steps before hiding, and the flag makes any fadeOut2 that still
    // runs return early.
    public void hide() {
        try {
            idleHandler.removeCallbacksAndMessages(null);
            layoutFloat.setVisibility(View.GONE);
            layoutBottom.setVisibility(View.GONE);
            floatArea.hide();
            isHideFloatButton = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Marks the notifications as pushed, so the next show treats them as pending, then runs
    // viberate. It is synchronized on this instance, like viberate.
    public synchronized void viberateGCM(final ArrayList<NtfModel> listNtf) {
        try {

            haveShowNotification = true;
            sizeListNtf = listNtf.size();
            haveNotiGCM = true;
            viberate(listNtf);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    // Plays the vibrate animation on the button, and on the badge and timer strip when they apply.
    // When the stored hide preference is true or absent, the button is shown first;
    // showConfirmDialog's Confirm saves it as false. When the animation ends, non-empty messages
    // go to floatArea unless the user is touching, and isScrolling holds off the idle fade until
    // floatArea reports the scroll finished, which queues it again after 300 ms.
    public synchronized void viberate(final ArrayList<NtfModel> listNtf) {
        try {

            if (Preference.getBoolean(activity, "shared_pref_hide_float_button", true)) {
                Log.d(TAG, "GOOOOOOO HEREEEEE");
                timerLayoutBottom.setAlpha(1f);
                floatButtonNtf.setAlpha(1f);

                show(FloatButtonTimerHelper.isRuningTimer());

            }

            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.viberate);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    timerLayoutBottom.setAlpha(1f);
                    floatButtonNtf.setAlpha(1f);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (listNtf != null && listNtf.size() > 0) {
                        Log.d(TAG, "GOOOOOOO HEREEEEE  " + !doTouchDown);
                        if (!doTouchDown) {
                            floatArea.showMsg(listNtf);
                        }
                        isScrolling = true;
                        floatArea.setOnScrollFinishedListener(new CaldaZaFloatGestureView.OnScrollFinishedListener() {
                            @Override
                            public void onScrollFinished() {
                                isScrolling = false;
                                idleHandler.removeCallbacksAndMessages(null);
                                idleHandler.postDelayed(mIdleRunnable, 300);
                            }
                        });

                        haveShowNotification = true;
                        sizeListNtf = listNtf.size();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            floatButton.startAnimation(animation);


            if (NotificationUtils.hasNtf(activity)) {
                floatButtonNtf.startAnimation(animation);
            }

            if (GameConfigManager.getInstance().getUserInfo().isEnableTimer()) {
                long now = Calendar.getInstance().getTimeInMillis();
                TimerData mData = FloatButtonTimerHelper.getFloatButtonTimerData(activity);
                if (conditionShowTimer(mData, now)) {
                    timerLayoutBottom.startAnimation(animation);
                } else {
                    timerLayoutBottom.setVisibility(View.GONE);
                }
            } else {
                timerLayoutBottom.setVisibility(View.GONE);
            }

            // Marks notifications as read in GameConfigManager once the animations have been
            // started.
            GameConfigManager.getInstance().setHasUnreadNotifications(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Uses the float layout's visibility; before initView, or if reading it throws, it reports
    // false.
    public boolean isShowing() {
        try {
            return layoutFloat.getVisibility() == View.VISIBLE;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public boolean isShowingConfirmDialog() {
        try {
            // Checks isVisible, while hideConfirmDialog checks isAdded.
            return dialog != null && dialog.isVisible();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    // Removes the overlay window and the gesture view. rootView is set to null afterwards, which
    // the layout callback checks for; if removeView throws, the remaining steps are skipped and
    // rootView keeps its value.
    public void dismiss() {
        try {
            rootView.setVisibility(View.GONE);
            WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(rootView);
            if (floatArea != null) {
                floatArea.dismiss();
            }

            rootView = null;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // Chooses a timer window from stored data and runs the countdown. Entry 0 is the default, and
    // the first entry that starts strictly before now replaces it. An expired choice is removed,
    // and the method calls itself until it finds an unexpired window or the list is empty. A
    // window that starts in the future leaves the countdown idle and schedules nothing.
    public void startTimer() {
        Log.d(TAG, "startTimer");
        long now;
        try {
            now = Calendar.getInstance().getTimeInMillis();
            TimerData mData = FloatButtonTimerHelper.getFloatButtonTimerData(activity);

            if (mData != null) {
                listTimers = mData.getListTimerObject();
                Log.i(TAG, "Now: ");
                if (listTimers.isEmpty()) {
                    Log.d(TAG, "Queue timer is empty!");
                    return;
                }

                if (countdownTimer != null) {
                    // Shows the countdown only if the chronometer is already running.
                    countdownTimer.setVisibility(countdownTimer.isRunning() ? View.VISIBLE : View.GONE);
                }

                startTime = listTimers.get(0).getStartTime();
                endTime = listTimers.get(0).getEndTime();
                timerId = listTimers.get(0).getId();
                Log.i(TAG, "start: " + startTime);

                for (int i = 0; i < listTimers.size(); i++) {
                    if (listTimers.get(i).getStartTime() < now) {
                        startTime = listTimers.get(i).getStartTime();
                        endTime = listTimers.get(i).getEndTime();
                        timerId = listTimers.get(i).getId();
                        break;
                    }
                }

                // ktra neu endTime < now
                if (endTime < now) {
                    // With now 1000 and windows (500, 800) then (900, 2000), the first window is
                    // chosen but has expired, so it is removed and the recursive call picks (900,
                    // 2000) with 1000 ms left.
                    Log.d(TAG, "End time < Now, restart timer :endTime " + endTime + " , now:" + now);
                    try {
                        TimerObject objRemove = new TimerObject(timerId, startTime, endTime);
                        mData.removeData(activity, objRemove, listTimers);

                        // The chain stops once the list handed to removeData is empty afterwards;
                        // the recursive call reloads TimerData from storage.
                        if (listTimers.isEmpty()) {
                            return;
                        }
                        startTimer();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return;
                }

                Log.i(TAG, "Countdown time: " + startTime + " ," + endTime);

                if (startTime <= now && endTime > now) {
                    // The chronometer base is now plus the remaining time, which is about endTime;
                    // floatArea also receives endTime.
                    long timeRunning = endTime - now;
                    FloatButtonTimerHelper.setisRuningTimer(true);
                    countdownTimer.setVisibility(View.VISIBLE);
                    floatArea.setEndTimer(endTime);

                    countdownTimer.setBase(Calendar.getInstance().getTime().getTime() + timeRunning);
                    Log.d(TAG, "can loi : " + (Calendar.getInstance().getTime().getTime() + timeRunning));
                    countdownTimer.setCountdownListener(new CountdownChronometer.CountdownListener() {
                        @Override
                        public void done() {
                            // When the countdown ends, the running flags are cleared, the badge
                            // reappears if notifications exist, and 1500 ms later startTimer looks
                            // for the next window.
                            Log.d(TAG, "Countdown done!");

                            try {
                                if (countdownTimer != null) {
                                    countdownTimer.setVisibility(View.GONE);
                                    FloatButtonTimerHelper.setcanRunTimer(false);
                                    FloatButtonTimerHelper.setisRuningTimer(false);
                                    countdownTimer.clearComposingText();
                                    countdownTimer.clearFocus();
                                }

                                if (NotificationUtils.hasNtf(activity)) {
                                    floatButtonNtf.setVisibility(View.VISIBLE);
                                }

                                Handler handler = new Handler();
                                Runnable r = new Runnable()

                                {
                                    public void run() {
                                        startTimer();
                                    }
                                };

                                handler.postDelayed(r, 1500);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                    countdownTimer.start();
                    Log.d(TAG, "Start countdown");
                } else {
                    Log.d(TAG, "Events have not started yet!");
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Uses the same selection as startTimer but returns the result instead of starting the
    // countdown. Side effects: it sets the countdown's visibility, overwrites timerId, and may remove
    // an expired entry and call startTimer.
    private boolean conditionShowTimer(TimerData mData, long now) {
        long start;
        long end;

        try {
            ArrayList<TimerObject> listTimers = new ArrayList<>();

            // A null mData leaves the list empty, so the answer is false.
            if (mData != null) {
                listTimers = mData.getListTimerObject();
            }
            Log.i(TAG, "Now: ");
            if (listTimers.isEmpty()) {
                Log.d(TAG, "Queue timer is empty!");
                return false;
            }

            if (countdownTimer != null) {
                countdownTimer.setVisibility(countdownTimer.isRunning() ? View.VISIBLE : View.GONE);
            }

            start = listTimers.get(0).getStartTime();
            end = listTimers.get(0).getEndTime();
            timerId = listTimers.get(0).getId();
            Log.i(TAG, "start: " + start);

            for (int i = 0; i < listTimers.size(); i++) {
                // The loop uses a strict comparison, so an entry starting exactly at now is chosen
                // only as the default entry 0, and the final check start <= now then accepts it.
                if (listTimers.get(i).getStartTime() < now) {
                    start = listTimers.get(i).getStartTime();
                    end = listTimers.get(i).getEndTime();
                    timerId = listTimers.get(i).getId();
                    break;
                }
            }

            // ktra neu endTime < now
            if (end < now) {
                Log.d(TAG, "End time < Now, restart timer :endTime " + end + " , now:" + now);
                try {
                    TimerObject objRemove = new TimerObject(timerId, start, end);
                    mData.removeData(activity, objRemove, listTimers);

                    if (listTimers.isEmpty()) {
                        return false;
                    }
                    startTimer();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // True only when the chosen window contains now: it starts at or before now and ends after
        // it.
        return start <= now && end > now;
    }

    public boolean isShowingDashboard() {
        return isShowingDashboard;
    }

}
