/*
 * Static helpers that drive two separate overlays through state shared across calls: the
 * CaldaZaOverlayView float button and a bare logo ImageView added straight to the WindowManager.
 * Each public action, apart from the two boolean queries, is posted to the UI thread of
 * CaldaZaSDK.activity and is dropped when that activity is null. Inside the posted work,
 * getOverlayView builds or rebuilds the float button before use. Exceptions are only printed, so a
 * failed show or hide leaves the static fields as they were. The boolean queries read the fields
 * on the caller's thread.
 */
package com.caldaza;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.caldaza.gui.floatbutton.CaldaZaOverlayView;
import com.caldaza.model.NtfModel;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.FloatButtonTimerHelper;
import com.caldaza.utils.Res;
import com.caldaza.utils.Utils;

import java.util.ArrayList;

/**
 * Static face of the float-button overlay. The overlay is built lazily on CaldaZaSDK.activity and
 * rebuilt when the host activity changes. Nothing is shown without the overlay permission.
 */
public final class CaldaZaHelper {
    /**
     * Edge length of the logo in dp; it is turned into pixels with the device density in
     * showNotiFloatButton.
     */
    private static final int NOTI_FLOAT_BUTTON_SIZE_DP = 32;
    public static boolean didShowPermissionDialog = false;
    /**
     * Always paired with overlayActivity: the view belongs to that activity and is replaced once
     * CaldaZaSDK.activity points elsewhere.
     */
    private static CaldaZaOverlayView overlayView;
    private static Activity overlayActivity;
    /**
     * Non-null only after addView succeeded, and cleared before removeView, so it tells whether
     * the logo is on screen.
     */
    private static ImageView notiFloatButton;

    private CaldaZaHelper() {
    }

    /**
     * Returns null when there is no activity or no overlay permission. Otherwise it reuses the
     * view if it was built for the same activity. If not, it dismisses the old view first, so its
     * window does not linger, then builds a new one. Callers here run it only inside
     * runOnUiThread.
     */
    private static CaldaZaOverlayView getOverlayView() {
        Activity activity = CaldaZaSDK.activity;
        if (activity == null || !Utils.canDrawOverApp(activity)) {
            return null;
        }
        if (overlayView == null || overlayActivity != activity) {
            if (overlayView != null) {
                overlayView.dismiss();
            }
            overlayView = new CaldaZaOverlayView(activity);
            overlayActivity = activity;
        }
        return overlayView;
    }

    /**
     * Activity.runOnUiThread runs the task at once when already on the UI thread, otherwise it
     * posts it; with no activity the task is silently skipped.
     */
    private static void runOnUiThread(Runnable runnable) {
        if (CaldaZaSDK.activity != null) {
            CaldaZaSDK.activity.runOnUiThread(runnable);
        }
    }

    public static void showFloatButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CaldaZaOverlayView view = getOverlayView();
                    if (view != null) {
                        // The timer state is passed in so the button is drawn with or without its
                        // timer part.
                        view.show(FloatButtonTimerHelper.isRuningTimer());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void hideFloatButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the field directly, so it never builds an overlay just to hide it;
                    // after an activity change it hides the old activity's view.
                    if (overlayView != null) {
                        overlayView.hide();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void showFloatButtonCenter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CaldaZaOverlayView view = getOverlayView();
                    if (view != null) {
                        view.showFloatButtonToCenter();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void notifyFloatButton(final ArrayList<NtfModel> listNtf, final boolean fromPush) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CaldaZaOverlayView view = getOverlayView();
                    if (view == null) {
                        return;
                    }
                    if (fromPush) {
                        // Pushed notifications and in-app ones go to different view methods.
                        view.viberateGCM(listNtf);
                    } else {
                        view.viberate(listNtf);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void showTimer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CaldaZaOverlayView view = getOverlayView();
                    if (view == null) {
                        return;
                    }
                    // The timer is enabled before it is started.
                    view.enableTimer();
                    view.startTimer();
                    // Only a button already on screen is refreshed, so its timer row appears.
                    if (view.isShowing()) {
                        view.show(FloatButtonTimerHelper.isRuningTimer());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static boolean isShowingDashboard() {
        // False when no overlay has been built yet.
        return overlayView != null && overlayView.isShowingDashboard();
    }

    // The small logo of validation mode: a fixed, untouchable icon in the top-right corner.
    public static void showNotiFloatButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = CaldaZaSDK.activity;
                    // An existing logo makes this a no-op, so repeated calls never add a second
                    // view.
                    if (notiFloatButton != null || !Utils.canDrawOverApp(activity)) {
                        return;
                    }
                    ImageView button = new ImageView(activity);
                    button.setImageResource(Res.drawableResource(activity, R.drawable.float_button));
                    // For example 32 dp at density 3.0 gives 96 px; the cast truncates any
                    // fraction.
                    int size = (int) (NOTI_FLOAT_BUTTON_SIZE_DP * DeviceUtils.getDensity(activity));
                    // From Android O on, app overlays must use TYPE_APPLICATION_OVERLAY;
                    // TYPE_PHONE is kept for older releases.
                    int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE;
                    // Not focusable, so keys stay with the app; not touchable, so touches pass
                    // through the logo to what lies beneath.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size, type,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            PixelFormat.TRANSLUCENT);
                    params.gravity = Gravity.TOP | Gravity.RIGHT;
                    // The window manager comes from the application context, the same one
                    // hideNotiFloatButton reaches through button.getContext(), so add and remove
                    // use one manager.
                    getWindowManager(activity).addView(button, params);
                    // Set only after addView returned, so a failed add leaves the field null and a
                    // later call can try again.
                    notiFloatButton = button;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void hideNotiFloatButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (notiFloatButton != null) {
                        ImageView button = notiFloatButton;
                        // The field is cleared before removal, so it is null even if removeView
                        // throws.
                        notiFloatButton = null;
                        getWindowManager(button.getContext()).removeView(button);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static boolean isShowingNotiFloatButton() {
        return notiFloatButton != null;
    }

    private static WindowManager getWindowManager(Context context) {
        return (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }
}
