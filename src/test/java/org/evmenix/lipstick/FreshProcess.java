package org.evmenix.lipstick;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.*;

/**
 * One Robolectric sandbox runs every test, so the bridge's statics (receivers registered on an
 * earlier test's application) are put back as a new process has them.
 */
final class FreshProcess {
    static void reset() throws Exception {
        for (Class<?> c : new Class<?>[] { LipstickBridge.class, NotificationManager.class }) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == int.class ? (Object)0 : null);
                }
            }
        }
        ShadowLipstickNativeMethods.events.clear();
        ShadowLipstickNativeMethods.settings.clear();
    }

    /** A new process whose bridge the application started, with no events yet. */
    static Application start() throws Exception {
        reset();
        Application app = RuntimeEnvironment.getApplication();
        LipstickBridge.setContext(app);
        ShadowLipstickNativeMethods.events.clear();
        return app;
    }
}
