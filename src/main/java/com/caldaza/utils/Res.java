package com.caldaza.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * SDK resources that the host app may override by defining a resource of the same type and entry
 * name in its own package.
 */
public class Res {

    public static String string(Context context, int resId) {
        return context.getString(resolve(context, resId, "string"));
    }

    public static Drawable drawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, drawableResource(context, resId));
    }

    public static int drawableResource(Context context, int resId) {
        return resolve(context, resId, "drawable");
    }

    private static int resolve(Context context, int resId, String type) {
        try {
            String name = context.getResources().getResourceEntryName(resId);
            int hostId = context.getResources().getIdentifier(name, type, context.getPackageName());
            if (hostId != 0) {
                return hostId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resId;
    }
}
