/*
 * Thin lookups of the SDK's strings and drawables by resource id. drawableResource hands back the
 * id it is given unchanged.
 */
package com.caldaza.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * The SDK's own strings and drawables.
 */
public class Res {

    public static String string(Context context, int resId) {
        return context.getString(resId);
    }

    public static Drawable drawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    public static int drawableResource(Context context, int resId) {
        return resId;
    }
}
