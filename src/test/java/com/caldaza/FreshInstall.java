/*
 * Clears static state reflectively so a test starts as if the app were newly installed. Every
 * static, non-final boolean field of the listed SDK classes and of any extra classes passed in
 * becomes false, and every such reference field becomes null. LocalBroadcastManager's singleton is
 * cleared too. The platform server is started only if none exists yet and is then reused.
 */
package com.caldaza;

import android.support.v4.content.LocalBroadcastManager;

import com.caldaza.component.EventClientManager;
import com.caldaza.component.GameConfigManager;
import com.caldaza.example.Host;
import com.caldaza.utils.DeviceUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import platformserver.PlatformServer;

/** Starts a test as a fresh install: the SDK's singletons and the device id empty; the server stand-in is shared. */
final class FreshInstall {

    static void reset(Class<?>... more) throws Exception {
        Class<?>[] own = {CaldaZaSDK.class, CaldaZaHelper.class, GameConfigManager.class, EventClientManager.class, DeviceUtils.class};
        for (Class<?>[] group : new Class<?>[][]{own, more}) {
            for (Class<?> c : group) {
                for (Field f : c.getDeclaredFields()) {
                    // Other primitive fields such as int or long are skipped, so they keep their
                    // values.
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && (f.getType() == boolean.class || !f.getType().isPrimitive())) {
                        f.setAccessible(true);
                        f.set(null, f.getType() == boolean.class ? Boolean.FALSE : null);
                    }
                }
            }
        }
        // Clears the private singleton so the next getInstance builds a new manager and receivers
        // registered earlier are gone.
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
        // Starts a server and publishes its base URL in the caldaza.server property only once per
        // JVM.
        if (Host.server == null) {
            Host.server = PlatformServer.start();
            System.setProperty("caldaza.server", Host.server.baseUrl());
        }
    }
}
