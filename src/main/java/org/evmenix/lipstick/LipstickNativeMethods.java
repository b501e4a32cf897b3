/*
 * Wraps each native entry point in a static method that calls it and, if the native implementation
 * is not yet bound, catches the UnsatisfiedLinkError, logs a warning under the Lipstick tag and
 * carries on. Void wrappers then do nothing, and the two setting getters fall back to false and 0.
 * No link error reaches the caller, so these wrappers can be invoked before the native library is
 * loaded as well as after.
 */
package org.evmenix.lipstick;

import android.graphics.Bitmap;
import android.util.Log;

class LipstickNativeMethods
{
    /**
     * Implemented in native code; each call throws UnsatisfiedLinkError until a library providing
     * the matching symbol is loaded, and the wrappers below absorb that error.
     */
    private static native void nativeOnPause();
    private static native void nativeOnResume();
    private static native void nativeOnThumbnailReceived(int taskId, Bitmap bitmap);
    private static native void nativeOnBatteryStatus(int level, int state);
    private static native void nativeOnPackageChange();
    private static native void nativeOnScreenStateChanged(boolean state);
    private static native void nativeOnScreenRotationChanged(int rotation);
    private static native void nativeOnCellularStateChanged(CellularInfo info);
    private static native void nativeOnConnectivityChanged(ConnectivityInfo info);
    private static native void nativeOnDataActivity(int devices);
    private static native void nativeOnHomePressed();
    private static native void nativeOnBackPressed();
    private static native void nativeOnNotificationPosted(int uid);
    private static native void nativeOnNotificationRemoved(int uid);
    private static native void nativeOnBluetoothStateChanged(boolean bluetooth, boolean devices);
    /**
     * These two are the only natives that return a value; the rest report events one way.
     */
    private static native boolean nativeGetBooleanSetting(String path);
    private static native int nativeGetIntSetting(String path);
    private static native void nativeCreateAmbience(String name);

    /**
     * Pause and resume are passed on with no arguments; before the library loads, the call is
     * logged and lost, not queued.
     */
    public static void onPause()
    {
        try {
            nativeOnPause();
        } catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    public static void onResume()
    {
        try {
            nativeOnResume();
        } catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    /**
     * The bitmap is handed to native code as the same object, tagged with the id of the task it
     * belongs to.
     */
    public static void onThumbnailReceived(int taskId, Bitmap bitmap)
    {
        try {
            nativeOnThumbnailReceived(taskId, bitmap);
        } catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    public static void onBatteryStatus(int level, int state)
    {
        try {
            nativeOnBatteryStatus(level, state);
        } catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    public static void onPackageChange()
    {
        try {
            nativeOnPackageChange();
        } catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    public static void onScreenStateChanged(boolean state)
    {
        try {
            nativeOnScreenStateChanged(state);
        } catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    public static void onScreenRotationChanged(int rotation)
    {
        try {
            nativeOnScreenRotationChanged(rotation);
        } catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    /**
     * Passes the whole info object rather than its fields, so native code reads whatever values
     * the caller has set at this moment.
     */
    public static void onCellularStateChanged(CellularInfo info)
    {
        try {
            nativeOnCellularStateChanged(info);
        } catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    public static void onConnectivityChanged(ConnectivityInfo info)
    {
        try {
            nativeOnConnectivityChanged(info);
        } catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    public static void onDataActivity(int devices)
    {
        try {
            nativeOnDataActivity(devices);
        } catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    public static void onHomePressed()
    {
        try {
            nativeOnHomePressed();
        } catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    public static void onBackPressed()
    {
        try {
            nativeOnBackPressed();
        } catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    /**
     * Only the numeric notification id is passed; the content stays with whoever posted it.
     */
    public static void onNotificationPosted(int uid)
    {
        try {
            nativeOnNotificationPosted(uid);
        } catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    public static void onNotificationRemoved(int uid)
    {
        try {
            nativeOnNotificationRemoved(uid);
        } catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    public static void onBluetoothStateChanged(boolean bluetooth, boolean devices)
    {
        try {
            nativeOnBluetoothStateChanged(bluetooth, devices);
        } catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }

    /**
     * Returns false when the native side is unavailable, so a boolean setting reads as off until
     * the library loads.
     */
    public static boolean getBooleanSetting(String path)
    {
        try {
            return nativeGetBooleanSetting(path);
        } catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
            return false;
        }
    }

    /**
     * Likewise returns 0 for any path while unbound, which callers cannot tell apart from a stored
     * 0.
     */
    public static int getIntSetting(String path)
    {
        try {
            return nativeGetIntSetting(path);
        } catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
            return 0;
        }
    }

    /**
     * Requests an ambience with the given name; if the native code is missing, the request is only
     * logged.
     */
    public static void createAmbience(String name)
    {
        try {
            nativeCreateAmbience(name);
        } catch (UnsatisfiedLinkError e) {
            Log.w("Lipstick", "Lipstick not loaded yet");
        }
    }
}
