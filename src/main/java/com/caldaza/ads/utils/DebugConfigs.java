/*
 * Supplies the SDK's debug switch and log tag. Debug is the constant false. The tag comes from a
 * properties file, looked up first as a classpath resource under META-INF and then in the app's
 * assets. Loaded values are kept in one static Properties object that later calls reuse.
 */
package com.caldaza.ads.utils;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

public class DebugConfigs {

    private static final String TAG = "AD-SDK";
    private static final String PROPERTY_DEBUG = "debug";
    private static final String PROPERTY_TAG = "tag";
    private static final String CONFIG_FILE_NAME = "configs.properties";
    private static final boolean DEBUG = false;
    private static Properties properties;

    static {
        properties = new Properties();
    }

    /**
     * The context is unused; the result is always the DEBUG constant, so every log and toast gated
     * on it stays off.
     */
    public static boolean isDebugEnable(Context context) {
        return DEBUG;
    }

    public static String getTag(Context context) {
        try {
            Properties properties = getProperties(context);
            // An empty set means neither source supplied entries, so the default tag is used; an
            // exception also falls back to it.
            if (properties.isEmpty()) {
                return TAG;
            }

            if (properties.containsKey(PROPERTY_TAG)) {
                return properties.getProperty(PROPERTY_TAG);
            }
        } catch (Exception e) {
        }

        return TAG;
    }

    private static Properties getProperties(Context context) throws Exception {
        try {
            // Loading runs only while the cache is empty, so a source with no entries is looked up
            // again on every call.
            if (!properties.isEmpty()) {
                return properties;
            }
            InputStream resourceStream = context.getClassLoader().getResourceAsStream("META-INF/" + CONFIG_FILE_NAME);
            if (resourceStream != null) {
                properties.load(resourceStream);
                resourceStream.close();
            }
            if (!properties.isEmpty()) {
                return properties;
            }

            // Assets are read only when the classpath resource was missing or empty. A missing
            // asset throws, which is printed and leaves the cache empty.
            InputStream inputStream = context.getAssets().open(CONFIG_FILE_NAME);
            properties.load(inputStream);
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return properties;
    }
}
