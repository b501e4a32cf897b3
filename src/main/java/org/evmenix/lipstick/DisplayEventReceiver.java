/*
 * Tracks screen on/off and rotation through a broadcast receiver registered at construction and
 * reports each to LipstickBridge. On screen on it also records the keyguard type for
 * getKeyguardType. When the replace_lockscreen setting is true, it launches DismissKeyguard unless
 * this app's task is already on top. Configuration broadcasts are reduced to rotation changes
 * only.
 */
package org.evmenix.lipstick;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Display;
import android.view.WindowManager;

class DisplayEventReceiver extends BroadcastReceiver
{
    /**
     * These are the values getKeyguardType returns; UNKNOWN holds until the first screen-on
     * broadcast arrives.
     */
    public static final int KEYGUARD_TYPE_NONE = 0;
    public static final int KEYGUARD_TYPE_INSECURE = 1;
    public static final int KEYGUARD_TYPE_SECURE= 2;
    public static final int KEYGUARD_TYPE_UNKNOWN= 3;

    public DisplayEventReceiver(Context context)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);

        context.registerReceiver(this, filter);
    }

    public int getKeyguardType()
    {
        return keyguardType;
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if (Intent.ACTION_SCREEN_ON.equals(action) ||
            Intent.ACTION_SCREEN_OFF.equals(action)) {
            boolean screenOn = Intent.ACTION_SCREEN_ON.equals(action);

            // The keyguard type is sampled only at screen on, so it stays unchanged through screen
            // off.
            if (screenOn) {
                KeyguardManager kgm = (KeyguardManager)context.
                    getSystemService(Context.KEYGUARD_SERVICE);

                if (kgm.isKeyguardLocked()) {
                    if (kgm.isKeyguardSecure())
                        keyguardType = KEYGUARD_TYPE_SECURE;
                    else
                        keyguardType = KEYGUARD_TYPE_INSECURE;
                } else {
                    keyguardType = KEYGUARD_TYPE_NONE;
                }
            }

            // The screen state is reported for both on and off, and before any keyguard dismissal
            // is started.
            LipstickBridge.onScreenStateChanged(screenOn);

            // When the lockscreen is replaced, dismiss the keyguard on screen
            // on unless our own task is already on top.
            if (screenOn && LipstickBridge.getBooleanSetting(
                    "/desktop/lipstick-jolla-home/replace_lockscreen")) {
                String packageName = context.getPackageName();
                ActivityManager am = (ActivityManager)context.
                    getSystemService(Context.ACTIVITY_SERVICE);
                // getRunningTasks(1) yields just the topmost task, and the package of its base
                // activity is compared with this app's package.
                String topTaskPackage = am.getRunningTasks(1).get(0).baseActivity.getPackageName();

                if (!topTaskPackage.equals(packageName)) {
                    intent = new Intent(context, DismissKeyguard.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        } else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            int rotation = display.getRotation();

            // Configuration changes that leave the rotation unchanged are dropped; the initial -1
            // matches no real rotation, so the first configuration broadcast always reports.
            if (rotation != currentRotation) {
                currentRotation = rotation;

                LipstickBridge.onScreenRotationChanged(currentRotation);
            }
        }
    }

    private int currentRotation = -1;
    private int keyguardType = KEYGUARD_TYPE_UNKNOWN;
}
