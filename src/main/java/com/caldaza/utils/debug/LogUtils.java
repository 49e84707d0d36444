package com.caldaza.utils.debug;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

/**
 * This class wraps android.util.Log class;
 */
public class LogUtils {

	/**
	 * Chooses between Log.e and Log.d in logHandler.
	 */
	private enum LogType {
		DEBUG, EXCEPTION
	}

	public static void loge(Context context, String message) {
		loge(context, "", message);
	}

	/**
	 * Print error message to Log
	 * 
	 * @param context
	 *            context of application
	 * @param tag
	 *            tag for adb debug
	 * @param message
	 *            message for debug
	 */
	public static void loge(Context context, String tag, String message) {
		if (!DebugConfigs.isDebugEnable(context)) {
			return;
		}
		logHandler(context, tag, message, LogType.EXCEPTION);
	}

	/**
	 * print exception message and exception stack to logcat
	 * 
	 * @param context
	 *            context of application
	 * @param tag
	 *            tag for adb debug
	 * @param e
	 *            the Exception to process
	 */
	public static void loge(Context context, String tag, Exception e) {
		if (!DebugConfigs.isDebugEnable(context)) {
			return;
		}
		logHandler(context, tag, e.getMessage(), LogType.EXCEPTION);
		// The stack trace is printed only when debug is enabled, after the message line.
		e.printStackTrace();
	}

	/**
	 * print exception message to logcat
	 * 
	 * @param context
	 *            context of application
	 * @param e
	 *            the Exception to process
	 */
	public static void loge(Context context, Exception e) {
		// Unlike the tagged Exception overload, this one logs only the message, not the stack
		// trace.
		loge(context, "", e.getMessage());
	}

	/**
	 * show alert toast on mobile
	 * 
	 * @param context
	 *            context ofdevice that toast will show
	 * @param s
	 *            message to toast string
	 */
	public static void showToast(Context context, String s) {
		if (!DebugConfigs.isDebugEnable(context)) {
			return;
		}
		Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Print normal message to Log
	 * 
	 * @param context
	 *            context of application
	 * @param tag
	 *            tag for adb debug
	 * @param message
	 *            message for debug
	 */
	public static void log(Context context, String tag, String message) {
		if (!DebugConfigs.isDebugEnable(context)) {
			return;
		}
		logHandler(context, tag, message, LogType.DEBUG);
	}

	/**
	 * Print normal message to Log
	 * 
	 * @param context
	 *            context of application
	 * @param message
	 *            message for debug
	 */
	public static void log(Context context, String message) {
		log(context, "", message);
	}

	private static void logHandler(Context context, String tag, String message, LogType logType) {
		// The first frame outside LogUtils is the caller, however many overloads were passed.
		int frame = 3;
		while (LogUtils.class.getName().equals(Thread.currentThread().getStackTrace()[frame].getClassName())) frame++;
		String className = Thread.currentThread().getStackTrace()[frame].getClassName();
		className = className.substring(className.lastIndexOf(".") + 1);
		if (className.contains("$")) {
			// Drops inner or anonymous class suffixes so the class name matches the source file,
			// e.g. "Foo$1" becomes "Foo".
			className = className.substring(0, className.lastIndexOf("$"));
		}

		String method = Thread.currentThread().getStackTrace()[frame].getMethodName();
		int lineError = Thread.currentThread().getStackTrace()[frame].getLineNumber();

		String logMsg;

		String realTag = DebugConfigs.getTag(context);
		// A non-empty tag argument overrides the configured tag; null or "" keeps the configured
		// or default one.
		if (!TextUtils.isEmpty(tag)) {
			realTag = tag;
		}

		// There is no space before the message, e.g. "at (Audio.java:42) [start]hello".
		logMsg = "at (" + className + ".java:" + lineError + ") [" + method + "]" + message;

		if (logType == LogType.EXCEPTION) {
			Log.e(realTag, logMsg);
		} else {
			Log.d(realTag, logMsg);
		}
	}
}
