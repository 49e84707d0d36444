/*
 * Sends an ad postback to a URL, optionally reporting whether a given package is installed. The
 * request goes out through NetUtils.postAsyc. Every exception is printed and swallowed, so callers
 * never see a failure.
 */
package com.caldaza.ads.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class AdUtils {
    public static void postBack(Context context, String url, String packageName, boolean isAsync) {
        try {
            if (TextUtils.isEmpty(url)) {
                return;
            }
            HashMap<String, String> params = new HashMap<>();
            // The installed flag is sent only when a package name is given: "1" if Utils reports
            // the package installed, otherwise "0". With no package name the params map stays
            // empty.
            if (!TextUtils.isEmpty(packageName)) {
                params.put("installed", Utils.isPackageInstalled(context, packageName) ? "1" : "0");
            }

            NetUtils.postAsyc(context, url, params, null, isAsync);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void postBack(Context context, String url, String packageName) {
        postBack(context, url, packageName, true);
    }

}
