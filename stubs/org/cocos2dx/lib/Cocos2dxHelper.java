// Stand-in for cocos2d-x's Java Cocos2dxHelper (not served here): the writable path is the files dir of the last created Cocos2dxActivity.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {

    private static String writablePath;

    static void init(Activity activity) {
        writablePath = activity.getFilesDir().getAbsolutePath();
    }

    public static String getCocos2dxWritablePath() {
        return writablePath;
    }
}
