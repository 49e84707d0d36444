/*
 * Routes SDK log messages to Logcat, gated by DebugConfigs.isDebugEnable, so every method here
 * does nothing while that switch is off. Each message is prefixed with the calling class, line and
 * method, found by walking the current stack trace. It is tagged with the given tag, or with the
 * tag DebugConfigs reads from configuration when the given tag is empty.
 */
package com.caldaza.ads.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

public class LogUtils {

    public static void loge(Context context, String message) {
        loge(context, "", message);
    }

    public static void loge(Context context, String tag, String message) {
        if (DebugConfigs.isDebugEnable(context)) {
            logHandler(context, tag, message, LogType.EXCEPTION);
        }
    }

    /**
     * Logs the exception's message as an error and also prints its stack trace, both only in debug
     * mode.
     */
    public static void loge(Context context, String tag, Exception ex) {
        if (DebugConfigs.isDebugEnable(context)) {
            logHandler(context, tag, ex.getMessage(), LogType.EXCEPTION);
            ex.printStackTrace();
        }
    }

    /**
     * Goes through the string overload, so only the message is logged and no stack trace is
     * printed; a null ex throws before the debug check.
     */
    public static void loge(Context context, Exception ex) {
        loge(context, "", ex.getMessage());
    }

    public static void showToast(Context context, String message) {
        if (DebugConfigs.isDebugEnable(context)) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void log(Context context, String tag, String message) {
        if (DebugConfigs.isDebugEnable(context)) {
            logHandler(context, tag, message, LogType.DEBUG);
        }
    }

    public static void log(Context context, String message) {
        log(context, "", message);
    }

    private static void logHandler(Context context, String tag, String message, LogType logType) {
        try {
            String callingClass;
            // The first frame outside LogUtils is the caller, however many overloads were passed.
            int frame = 3;
            while (LogUtils.class.getName().equals(Thread.currentThread().getStackTrace()[frame].getClassName())) frame++;
            String callerClassName = Thread.currentThread().getStackTrace()[frame].getClassName();
            // Keeps the simple class name and drops any inner-class suffix: com.x.Foo$1 becomes
            // Foo, so anonymous listeners log under their outer class.
            callingClass = callerClassName.substring(callerClassName.lastIndexOf(".") + 1);
            if (callingClass.contains("$")) {
                callingClass = callingClass.substring(0, callingClass.lastIndexOf("$"));
            }
            // Line number and method name come from the same caller frame as the class name.
            int lineNumber = Thread.currentThread().getStackTrace()[frame].getLineNumber();
            String callingMethod = Thread.currentThread().getStackTrace()[frame].getMethodName();

            String globalTag = DebugConfigs.getTag(context);

            // An empty or null tag falls back to the configured global tag.
            String className = TextUtils.isEmpty(tag) ? globalTag : tag;
            String msg = "at (" + callingClass + ".java:" + lineNumber + ")" + " [" + callingMethod + "]" + message;

            switch (logType) {
                case DEBUG:
                    Log.d(className, msg);
                    break;
                case EXCEPTION:
                    Log.e(className, msg);
                    break;
                default:
                    Log.d(className, msg);
            }

        } catch (Exception ex) {
            // Any failure, such as a stack shorter than expected, is printed and the message is
            // dropped.
            ex.printStackTrace();
        }
    }

    private enum LogType {
        DEBUG,
        EXCEPTION
    }
}
