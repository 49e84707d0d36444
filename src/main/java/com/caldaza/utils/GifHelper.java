/*
 * fetchFramesImage persists the GifData, loads every frame through Glide on a new thread, then
 * swaps the bitmaps into the shared list. playGif does one of three things: queues a play behind a
 * running fetch, starts a fetch from the stored JSON, or posts show to the UI thread. show builds
 * an AnimationDrawable from the frames and adds it as an overlay window, replacing any overlay
 * already playing. gifData, the frame list and the fetching and playPending flags are shared
 * static state, changed under the class lock. playingView is only touched on the main thread.
 */
package com.caldaza.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.caldaza.model.giftimage.GifData;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Frame animation pushed by the platform ("gif_data"): the frame images are downloaded (Glide
 * caches them), the GifData is kept under "shared_pref_gif" for later "play_gif" pushes, and the
 * frames play in a small untouchable overlay window over the float button's saved position.
 */
public class GifHelper {
    /**
     * Overlay side length in dp; show turns it into pixels with the screen density.
     */
    private static final int SIZE_DP = 50;
    /**
     * Frame duration in ms, used when the GifData interval is 0 or negative.
     */
    private static final int DEFAULT_INTERVAL = 100;

    private static GifData gifData;
    /**
     * Written only inside the fetch thread's locked block and read under the same lock in show. It
     * is final, so every lock holder works on the same list object.
     */
    private static final ArrayList<Bitmap> frames = new ArrayList<>();
    private static boolean fetching;
    /**
     * Set when playGif is asked to play during a fetch, or when it starts one. The fetch thread
     * clears it and plays once its frames are in place.
     */
    private static boolean playPending;
    /**
     * The overlay now added to the window manager, or null. It is used to remove the old overlay
     * before a new one is added, and to let a delayed removal tell whether its view is still the
     * current one.
     */
    private static View playingView;
    /**
     * Bound to the main looper, so the timed removal runs on the same thread as show.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void fetchFramesImage(final Activity activity, final GifData data) {
        if (data == null) {
            return;
        }
        // The data is stored before the download starts, so a later playGif can refetch from it
        // even if the frames never arrive in this process.
        Preference.save(activity, Constants.SHARED_PREF_GIF, new Gson().toJson(data));
        synchronized (GifHelper.class) {
            fetching = true;
        }
        // Glide gets the application context, so the background load is tied to the application's
        // lifecycle, not the activity's.
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Bitmap> bitmaps = new ArrayList<>();
                for (String url : data.getFrames()) {
                    // A frame that fails to load is skipped, so the animation can have fewer
                    // frames than the data lists. If every frame fails, the list ends up empty.
                    try {
                        // submit().get() blocks this worker thread until the bitmap is decoded,
                        // which is why the loop runs off the main thread.
                        bitmaps.add(Glide.with(context).asBitmap().load(url).submit().get());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                boolean play;
                // Swapping the data and frames, clearing fetching and taking playPending happen in
                // one locked block. A playGif that races with the end of the fetch therefore
                // either sees fetching and queues, or sees the new frames.
                synchronized (GifHelper.class) {
                    gifData = data;
                    frames.clear();
                    frames.addAll(bitmaps);
                    fetching = false;
                    play = playPending;
                    playPending = false;
                }
                // Called after the lock is released. playGif then finds fetching false and the
                // frames set, and posts show.
                if (play) {
                    playGif(activity);
                }
            }
        }).start();
    }

    /**
     * Plays the fetched frames; waits for a fetch still running, and fetches the stored GifData
     * first when nothing is in memory.
     */
    public static void playGif(final Activity activity) {
        synchronized (GifHelper.class) {
            // Only records that a play is wanted; the running fetch calls playGif again when it
            // ends.
            if (fetching) {
                playPending = true;
                return;
            }
            if (frames.isEmpty()) {
                String json = Preference.getString(activity, Constants.SHARED_PREF_GIF);
                // With no frames in memory, stops when nothing is stored, or when gifData is set,
                // meaning an earlier fetch finished with no usable frame. The second case keeps an
                // all-failed fetch from starting a refetch loop.
                if (TextUtils.isEmpty(json) || gifData != null) {
                    return;
                }
                // playPending is set before the fetch starts so its thread plays the frames when
                // done. fetchFramesImage takes the same class lock, which is reentrant, so calling
                // it here while holding the lock is allowed.
                playPending = true;
                fetchFramesImage(activity, new Gson().fromJson(json, GifData.class));
                return;
            }
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show(activity);
            }
        });
    }

    private static void show(Activity activity) {
        try {
            // Without overlay permission nothing is shown. The frames stay in memory for a later
            // play.
            if (!Utils.canDrawOverApp(activity)) {
                return;
            }
            final WindowManager wm = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            // Removing the current overlay first keeps at most one animation on screen.
            removePlayingView(wm);

            // Example: an interval of 0 falls back to 100 ms per frame.
            int interval = gifData.getInterval() > 0 ? gifData.getInterval() : DEFAULT_INTERVAL;
            AnimationDrawable animation = new AnimationDrawable();
            // The frames are read under the lock because a new fetch may swap the list from its
            // own thread.
            synchronized (GifHelper.class) {
                for (Bitmap bitmap : frames) {
                    animation.addFrame(new BitmapDrawable(activity.getResources(), bitmap), interval);
                }
            }
            animation.setOneShot(false);
            ImageView imageView = new ImageView(activity);
            imageView.setImageDrawable(animation);

            int size = (int) (SIZE_DP * DeviceUtils.getDensity(activity));
            // TYPE_APPLICATION_OVERLAY is required from Android 8.0; older versions use
            // TYPE_PHONE.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size, type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.LEFT;
            // With TOP|LEFT gravity, the saved float position sets the overlay's top-left corner.
            // It falls back to 0,0 when no position was saved.
            params.x = Preference.getInt(activity, Constants.SAVE_FLOAT_AREA_X, 0);
            params.y = Preference.getInt(activity, Constants.SAVE_FLOAT_AREA_Y, 0);
            wm.addView(imageView, params);
            playingView = imageView;
            animation.start();

            // A loop count of 0 plays until the next animation replaces it.
            if (gifData.getLoop() > 0) {
                final View view = imageView;
                // The overlay is removed after loop × frames × interval ms. For example, loop 2,
                // 10 frames and a 100 ms interval gives 2 × 10 × 100 = 2000 ms. The cast to long
                // keeps the product from overflowing int.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A newer show may have replaced this view; only the view this timer was
                        // set for is removed.
                        if (playingView == view) {
                            removePlayingView(wm);
                        }
                    }
                }, (long) gifData.getLoop() * animation.getNumberOfFrames() * interval);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void removePlayingView(WindowManager wm) {
        // removeView can throw if the view is already detached. playingView is cleared either way,
        // so the next show starts clean.
        if (playingView != null) {
            try {
                wm.removeView(playingView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            playingView = null;
        }
    }
}
