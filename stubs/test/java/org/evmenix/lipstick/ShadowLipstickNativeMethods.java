/*
 * Stand-in for the native UI library (Qt code, not in this repository) that receives
 * LipstickNativeMethods' JNI calls: it records each event as a line and answers settings from a map.
 */
package org.evmenix.lipstick;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Robolectric shadow that implements LipstickNativeMethods' native methods. */
@Implements(className = "org.evmenix.lipstick.LipstickNativeMethods")
public class ShadowLipstickNativeMethods {
    /** Every event received, one line each, oldest first. */
    public static final List<String> events = new ArrayList<String>();
    /** Settings by path: Boolean or Integer values. */
    public static final Map<String, Object> settings = new HashMap<String, Object>();

    private static void event(String line) {
        events.add(line);
        System.out.println("native UI: " + line);
    }

    @Implementation
    protected static void nativeOnPause() {
        event("onPause");
    }

    @Implementation
    protected static void nativeOnResume() {
        event("onResume");
    }

    @Implementation
    protected static void nativeOnThumbnailReceived(int taskId, Bitmap bitmap) {
        event("onThumbnailReceived " + taskId + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Implementation
    protected static void nativeOnBatteryStatus(int level, int state) {
        event("onBatteryStatus " + level + " " + state);
    }

    @Implementation
    protected static void nativeOnPackageChange() {
        event("onPackageChange");
    }

    @Implementation
    protected static void nativeOnScreenStateChanged(boolean state) {
        event("onScreenStateChanged " + state);
    }

    @Implementation
    protected static void nativeOnScreenRotationChanged(int rotation) {
        event("onScreenRotationChanged " + rotation);
    }

    @Implementation
    protected static void nativeOnCellularStateChanged(CellularInfo info) {
        event("onCellularStateChanged " + info.operator + " " + info.operatorShort + " "
                + info.registration + " " + info.technology + " " + info.signalLevel);
    }

    @Implementation
    protected static void nativeOnConnectivityChanged(ConnectivityInfo info) {
        event("onConnectivityChanged " + info.type + " " + info.connected);
    }

    @Implementation
    protected static void nativeOnDataActivity(int devices) {
        event("onDataActivity " + devices);
    }

    @Implementation
    protected static void nativeOnHomePressed() {
        event("onHomePressed");
    }

    @Implementation
    protected static void nativeOnBackPressed() {
        event("onBackPressed");
    }

    @Implementation
    protected static void nativeOnNotificationPosted(int uid) {
        event("onNotificationPosted " + uid);
    }

    @Implementation
    protected static void nativeOnNotificationRemoved(int uid) {
        event("onNotificationRemoved " + uid);
    }

    @Implementation
    protected static void nativeOnBluetoothStateChanged(boolean bluetooth, boolean devices) {
        event("onBluetoothStateChanged " + bluetooth + " " + devices);
    }

    @Implementation
    protected static boolean nativeGetBooleanSetting(String path) {
        return Boolean.TRUE.equals(settings.get(path));
    }

    @Implementation
    protected static int nativeGetIntSetting(String path) {
        Object value = settings.get(path);
        return value instanceof Integer ? (Integer)value : 0;
    }

    @Implementation
    protected static void nativeCreateAmbience(String name) {
        event("createAmbience " + name);
    }
}
