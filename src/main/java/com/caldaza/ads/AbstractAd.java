/*
 * Base for ad types. It holds a status that starts at INIT, the listener to notify, shared error
 * codes and a timeout, plus a helper that puts ad image bytes into a GifImageView. Subclasses
 * supply loading, showing, closing and the isShowing check, and drive the status that the is*
 * queries read.
 */
package com.caldaza.ads;

import android.app.Activity;
import android.graphics.Bitmap;

import com.caldaza.ads.utils.GifUtils;
import com.caldaza.ads.utils.Utils;
import com.caldaza.ads.views.GifImageView;

/**
 * This abstract class should be the base class of other ad types<br>
 *
 */
abstract class AbstractAd {

    public enum Status {
        INIT, LOADING, PARTIAL_LOADED, LOADED, ERROR,
    }

    /**
     * Each is* method compares against this one field, so a subclass must update it as loading
     * proceeds for callers to see the change.
     */
    protected Status adStatus = Status.INIT;

    public static final int ERROR_CONNECTION = 100;
    public static final int ERROR_CORRUPTED = 101;
    public static final int ERROR_EMPTY = 102;
    public static final int ERROR_SERVER = 103;

    public static final long TIMEOUT = 30000;

    protected abstract void close();
    protected abstract boolean isShowing();
    protected AdListener adListener;

    /**
     * Set ad listener on this ad
     */
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoading() {
        return adStatus == Status.LOADING;
    }
    public boolean isPartialLoaded() {
        return adStatus == Status.PARTIAL_LOADED;
    }
    public boolean isLoaded() {
        return adStatus == Status.LOADED;
    }
    protected boolean isInInitState() {
        return adStatus == Status.INIT;
    }

    /**
     * Shows the ad
     */
    public abstract void show();

    /**
     * Preload the ad through this one
     */
    public abstract void loadAd();

    void loadBytesToGifImageView(Activity activity, byte[] bytes, GifImageView imageView) {
        // Non-GIF bytes are decoded to a bitmap and scaled to a size computed for the activity.
        // GIF bytes are handed to the view, which animates them itself.
        if (!GifUtils.isGif(bytes)) {
            Bitmap bitmap = Utils.getBitmapfromBytes(bytes);
            float[] size = Utils.getProperSizeForIntertitialImage(activity, bitmap);
            // size[0] is the width and size[1] the height. The int casts truncate, so 320.7
            // becomes 320.
            Bitmap screenAdsBitmap = Bitmap.createScaledBitmap(bitmap, (int) size[0], (int) size[1], true);
            imageView.setImageBitmap(screenAdsBitmap);
        } else {
            imageView.setBytes(bytes);
            imageView.startAnimation();
        }
    }

}
