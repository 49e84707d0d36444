/*
 * Decodes a GIF byte array with Glide's standard decoder, backed by the app's shared bitmap pool,
 * and shows frames from a Handler on the main looper. setBytes replaces the decoder and shows the
 * first frame. startAnimation schedules one Runnable that shows a frame and then reposts itself
 * using the delay of the next frame. The decoder is the state these methods share, and every path
 * that schedules or replaces it first removes pending callbacks, so at most one frame loop is
 * queued.
 */
package com.caldaza.ads.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;

/**
 * An ImageView that plays GIF bytes: setBytes decodes them and shows the first frame,
 * startAnimation cycles the frames with each frame's delay until the view is detached.
 */
public class GifImageView extends ImageView {
    /**
     * Used when the next frame reports a delay of zero or less; for example, getNextDelay()
     * returning 0 gives 100 ms.
     */
    private static final int DEFAULT_FRAME_DELAY = 100;

    /**
     * Bound to the main looper, so setImageBitmap from the frame loop runs on the UI thread
     * whichever thread scheduled it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GifDecoder gifDecoder;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            showNextFrame();
            // The Runnable reposts itself, so the loop ends only when stopAnimation calls
            // removeCallbacks.
            handler.postDelayed(this, frameDelay());
        }
    };

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBytes(byte[] bytes) {
        // Stops the old loop before the decoder is swapped, so a queued frame never runs against a
        // replaced or null decoder.
        stopAnimation();
        StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(Glide.get(getContext()).getBitmapPool()));
        // If the read fails or the GIF has no frames, gifDecoder stays null, which startAnimation
        // treats as nothing to play; the image already shown is left in place.
        if (decoder.read(bytes) != GifDecoder.STATUS_OK || decoder.getFrameCount() == 0) {
            gifDecoder = null;
            return;
        }
        gifDecoder = decoder;
        // Advancing once from the decoder's start position shows frame 0.
        showNextFrame();
    }

    public void startAnimation() {
        stopAnimation();
        // setBytes already shows a single-frame GIF in full, so no loop is scheduled for it.
        if (gifDecoder != null && gifDecoder.getFrameCount() > 1) {
            handler.postDelayed(nextFrame, frameDelay());
        }
    }

    private void stopAnimation() {
        handler.removeCallbacks(nextFrame);
    }

    private void showNextFrame() {
        gifDecoder.advance();
        Bitmap frame = gifDecoder.getNextFrame();
        if (frame != null) {
            setImageBitmap(frame);
        }
    }

    private int frameDelay() {
        // The delay, in milliseconds, of the frame the decoder will show next.
        int delay = gifDecoder.getNextDelay();
        return delay > 0 ? delay : DEFAULT_FRAME_DELAY;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the callbacks means the main-looper Handler no longer holds this view once it
        // leaves the window.
        stopAnimation();
    }
}
