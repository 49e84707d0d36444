/*
 * Reads a debug switch and a log tag from a properties file, found first as a class-loader
 * resource under META-INF and then in the app assets, caching them in one static Properties that
 * both getters share. Load errors or an empty file give defaults: false, or the AD-SDK tag.
 */
package com.caldaza.utils.debug;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

/**
 * This class will check debug flag from configs.properties to turn on/off log;
 */
public class DebugConfigs {
	private static final String CONFIG_FILE_NAME = "configs.properties";
	private static final String PROPERTY_DEBUG = "debug";
	private static final String PROPERTY_TAG = "tag";
	private static final String TAG = "AD-SDK";
	private static Properties properties = new Properties();

	public static boolean isDebugEnable(Context context) {
		try {
			Properties prop = getProperties(context);
			if (prop.isEmpty()) {
				return false;
			} else {
				// Only the exact lowercase string true enables logging; True or a missing key
				// gives false.
				return "true".equals(prop.getProperty(PROPERTY_DEBUG));
			}
		} catch (Exception e) {
			return false;
		}
	}

	public static String getTag(Context context) {
		try {
			Properties prop = getProperties(context);
			if (prop.isEmpty()) {
				return TAG;
			} else {
				if (prop.containsKey(PROPERTY_TAG)) {
					return prop.getProperty(PROPERTY_TAG);
				} else {
					return TAG;
				}
			}
		} catch (Exception e) {
			return TAG;
		}
	}

	private static Properties getProperties(Context context) throws Exception {
		// An empty cache is reloaded on every call, so a missing or empty file is retried each
		// time.
		if (!properties.isEmpty()) {
			return properties;
		}
		InputStream resourceStream = context.getClassLoader().getResourceAsStream("META-INF/" + CONFIG_FILE_NAME);
		// fall back to the assets file when the bundled resource is missing
		if (resourceStream != null) {
			properties.load(resourceStream);
			resourceStream.close();
		}
		if (!properties.isEmpty()) {
			return properties;
		}
		try (InputStream inputStream = context.getAssets().open(CONFIG_FILE_NAME)) {
			properties.load(inputStream);
		}
		return properties;
	}
}
