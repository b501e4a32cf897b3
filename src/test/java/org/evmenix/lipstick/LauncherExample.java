package org.evmenix.lipstick;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.Arrays;

/** The README's start command: Android starts the launcher, then it asks what the native UI asks. */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {
    @Test
    public void run() {
        // The host's part: the launcher's own task is the one running.
        ActivityManager am = (ActivityManager)RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Arrays.asList(DeviceEventsTest.task(1, "com.valnolor.launcher.stella")));
        Robolectric.buildActivity(LauncherActivity.class).setup();

        for (InstalledAppInfo app : LipstickBridge.getInstalledApps()) {
            System.out.println("installed: " + app.appLabel + " (" + app.packageName + ")");
        }
        for (RunningAppInfo app : LipstickBridge.getRunningApps()) {
            System.out.println("running: task " + app.taskId + " " + app.packageName);
        }
        for (int id : LipstickBridge.getNotificationIds()) {
            System.out.println("notification " + id + ": " + LipstickBridge.getNotification(id).summary);
        }
    }
}
