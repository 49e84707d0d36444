/*
 * Detects GIF data by its header and loads image bytes into a MobImageView, either as an animated
 * GIF or as a sized still bitmap. It also blurs bitmaps with the RenderScript intrinsic blur. The
 * blur path keeps the RenderScript context, script, two allocations, an ARGB_8888 scratch bitmap
 * and a pixel array in static fields. These are built on first use, then reused or resized when
 * the image size changes. Each blur returns the same scratch bitmap, so a result is overwritten by
 * the next blur call.
 */
package com.caldaza.ads.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import com.caldaza.ads.views.MobImageView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GifUtils {
    /**
     * Radius in pixels; 25 is the largest value ScriptIntrinsicBlur accepts.
     */
    private final static float BLUR_RADIUS = 25f;
    private static Bitmap tmp;
    private static Allocation output;
    private static Allocation input;
    private static RenderScript rs;
    private static ScriptIntrinsicBlur script;
    private static int[] pixels;
    /**
     * Set once the first blur has built the RenderScript objects; later calls only reuse or resize
     * the allocations.
     */
    private static boolean configured = false;

    public static boolean isGif(byte[] data) {
        if (data == null)
            return false;
        try {
            ByteBuffer reader = ByteBuffer.wrap(data);
            reader.rewind();
            reader.order(ByteOrder.LITTLE_ENDIAN);
            String header = "";
            // Reads the first six bytes. For a shorter array get throws, which is swallowed and
            // adds a zero character. Only whether the first three characters are GIF decides the
            // result.
            for (int i = 0; i < 6; i++) {
                int temp = 0;
                try {
                    temp = reader.get() & 0xFF;
                } catch (Exception e) {
                }

                header += (char) temp;
            }
            if (header.startsWith("GIF"))
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @SuppressLint("NewApi")
    public static Bitmap blur(Activity context, Bitmap image) {
        if(image == null) return  null;
        // The image is copied into the shared scratch bitmap, so the blur writes into that bitmap
        // and never into image itself.
        Bitmap inputBitmap = RGB565toARGB888(context, image);
        if (!configured) {
            rs = RenderScript.create(context);
            input = Allocation.createFromBitmap(rs, inputBitmap);
            output = Allocation.createTyped(rs, input.getType());
            script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setRadius(BLUR_RADIUS);
            configured = true;
        } else if (input.getType().getX() == inputBitmap.getWidth() && input.getType().getY() == inputBitmap.getHeight()) {
            input.copyFrom(inputBitmap);
        } else {
            input = Allocation.createFromBitmap(rs, inputBitmap);
            output = Allocation.createTyped(rs, input.getType());
        }

        script.setInput(input);
        script.forEach(output);
        // Copies the blurred pixels back over the scratch bitmap, which is what gets returned.
        output.copyTo(inputBitmap);

        return inputBitmap;
    }

    /**
     * Scales image to outputWidth by outputHeight before blurring; on any failure it returns a 100
     * by 100 white bitmap instead of null.
     */
    @SuppressLint("NewApi")
    public static Bitmap blur(Activity context, Bitmap image, int outputWidth,
                              int outputHeight) {
        if(image == null) return  null;
        try {
            Bitmap inputBitmap = RGB565toARGB888(context, image, outputWidth, outputHeight);
            if (!configured) {
                rs = RenderScript.create(context);
                input = Allocation.createFromBitmap(rs, inputBitmap);
                output = Allocation.createTyped(rs, input.getType());
                script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                script.setRadius(BLUR_RADIUS);
                configured = true;
            } else if (input.getType().getX() == inputBitmap.getWidth() && input.getType().getY() == inputBitmap.getHeight()) {
                input.copyFrom(inputBitmap);
            } else {
                input = Allocation.createFromBitmap(rs, inputBitmap);
                output = Allocation.createTyped(rs, input.getType());
            }

            script.setInput(input);
            script.forEach(output);
            output.copyTo(inputBitmap);

            return inputBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bitmap newBitmap = Bitmap.createBitmap(100, 100,
                Config.ARGB_8888);
        newBitmap.eraseColor(Color.WHITE);

        return newBitmap;
    }

    /**
     * The scratch bitmap and pixel array are rebuilt only when the size changes. For same-size
     * images both are reused and overwritten; for example, a 200 by 100 image uses a 20000-entry
     * array. The copy goes through int ARGB pixels, so any source config ends up as ARGB_8888.
     */
    private static Bitmap RGB565toARGB888(Activity context, Bitmap img) {
        try {
            int numPixels = img.getWidth() * img.getHeight();
            if (tmp == null || tmp.getWidth() != img.getWidth() || tmp.getHeight() != img.getHeight()) {
                tmp = Bitmap.createBitmap(img.getWidth(), img.getHeight(), Config.ARGB_8888);
                Log.i("TAG Blur", "width:" + img.getWidth() + ", heght:" + img.getHeight());
                pixels = new int[numPixels];
            }

            // Get source pixels.  Each int is the color values for one pixel.
            img.getPixels(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());

            // Set ARGB pixels.
            tmp.setPixels(pixels, 0, tmp.getWidth(), 0, 0, tmp.getWidth(), tmp.getHeight());
            return tmp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On failure a fresh 100 by 100 white bitmap is returned and becomes the blur input.
        Bitmap newBitmap = Bitmap.createBitmap(100, 100,
                Config.ARGB_8888);
        newBitmap.eraseColor(Color.WHITE);
        return newBitmap;
    }

    public static Bitmap RGB565toARGB888(Activity context, Bitmap img,
                                         int outWidth, int outHeight) {
        // The pixel count comes from the output size because the image is scaled to that size
        // before its pixels are read. For example, a 64 by 48 output uses 3072 ints whatever the
        // source size.
        int numPixels = outWidth * outHeight;
        try {
            if (tmp == null || tmp.getWidth() != outWidth || tmp.getHeight() != outHeight) {
                tmp = Bitmap.createBitmap(outWidth, outHeight,
                        Config.ARGB_8888);
                Log.i("TAG Blur", "width:" + img.getWidth() + ", heght:"
                        + img.getHeight());

                pixels = new int[numPixels];
            }

            // Filtered scaling to the output size, so getPixels below fills exactly numPixels
            // entries.
            img = Bitmap.createScaledBitmap(img, outWidth, outHeight, true);
            img.getPixels(pixels, 0, img.getWidth(), 0, 0, img.getWidth(),
                    img.getHeight());

            tmp.setPixels(pixels, 0, tmp.getWidth(), 0, 0, tmp.getWidth(),
                    tmp.getHeight());

            return tmp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bitmap newBitmap = Bitmap.createBitmap(100, 100,
                Config.ARGB_8888);
        newBitmap.eraseColor(Color.WHITE);
        return newBitmap;
    }

    /**
     * Loads image bytes into imageView and returns the width and height chosen for a still image,
     * or {0, 0} for a GIF or on failure. Non-GIF bytes are decoded and sized by
     * Utils.getProperSizeForIntertitialImage, and fitScreen also scales the bitmap to that size.
     * GIF bytes are handed to the view, which is then told to start animating. A null imageView
     * still lets the size be computed.
     */
    public static float[] loadBytesToGifImage(Context context, byte[] fileBytes, MobImageView imageView, boolean fitScreen) {
        float[] screenSize = new float[]{0, 0};
        try {
            if (!GifUtils.isGif(fileBytes)) {
                Bitmap bitmap = Utils.getBitmapfromBytes(fileBytes);
                screenSize = Utils.getProperSizeForIntertitialImage(context, bitmap);
                // The float sizes are truncated to int, so 719.6 becomes 719.
                if (fitScreen) bitmap = Bitmap.createScaledBitmap(bitmap, (int) screenSize[0], (int) screenSize[1], true);
                if (imageView != null) imageView.setImageBitmap(bitmap);
            } else {
                if (imageView != null) imageView.setBytes(fileBytes);
                if (imageView != null) imageView.startAnimation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return screenSize;
    }
}
