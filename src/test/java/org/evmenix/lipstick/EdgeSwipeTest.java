/*
 * Checks how the edge-swipe detector windows of TouchListenerService follow the global_swipes
 * setting, the running task and the screen orientation, once LipstickBridge.setContext has bound
 * the service. The test sets the setting and the running task first, then binds the service. Each
 * check then lets the main looper run for a while and compares the detector windows' sizes in the
 * order they were added. A touch on one window is checked against what reaches QtNative.
 */
package org.evmenix.lipstick;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import android.view.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.*;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.*;

/** The edge swipe detectors of TouchListenerService, bound by setContext. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class EdgeSwipeTest {
    /** The detector windows' sizes, in the order they were added. */
    private static List<String> sizes(Context service, long millis) {
        // Moves the main looper's clock forward by millis and runs each task due by then, so the
        // service's posted task checks have run before the windows are read; with 0 it runs only
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        List<String> sizes = new ArrayList<String>();
        for (View view : DeviceEventsTest.windows(service)) {
            sizes.add(view.getLayoutParams().width + "x" + view.getLayoutParams().height);
        }
        return sizes;
    }

    @Test
    public void detectorsFollowTopTaskSettingAndRotation() throws Exception {
        // Resets first, because the reset empties the settings map, so the setting must be put
        // after it.
        FreshProcess.reset();
        Application app = RuntimeEnvironment.getApplication();
        ShadowLipstickNativeMethods.settings.put("/desktop/lipstick-jolla-home/global_swipes", 15);
        ActivityManager am = (ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE);
        // The running task belongs to another package, so the detectors are expected to show.
        shadowOf(am).setTasks(Arrays.asList(DeviceEventsTest.task(5, "com.example.other")));
        TouchListenerService service = Robolectric.buildService(TouchListenerService.class).create().get();
        // Makes bindService for TouchListenerService connect to this instance's binder, so the
        // bind done by setContext and later refresh calls reach the service under test.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TouchListenerService.class), service.onBind(null));
        LipstickBridge.setContext(app);

        // The task monitor's first run shows the left, right, bottom and top detectors.
        assertEquals(Arrays.asList("24x1280", "24x1280", "1080x24", "1080x24"), sizes(service, 500));
        long now = SystemClock.uptimeMillis();
        // A down event at 10,900 on the first detector window arrives in QtNative.touches as one
        // entry, the action followed by the coordinates.
        DeviceEventsTest.windows(service).get(0).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 900, 0));
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN + " 10.0,900.0"), QtNative.touches);

        // With the package installer as the running task, all detectors are removed once the next
        // check runs, and they come back when the other package is running again.
        shadowOf(am).setTasks(Arrays.asList(DeviceEventsTest.task(6, "com.android.packageinstaller")));
        assertEquals(Arrays.asList(), sizes(service, 2000));
        shadowOf(am).setTasks(Arrays.asList(DeviceEventsTest.task(5, "com.example.other")));
        assertEquals(4, sizes(service, 2000).size());

        // The left edge's bit cleared, refreshed through the bound service.
        ShadowLipstickNativeMethods.settings.put("/desktop/lipstick-jolla-home/global_swipes", 7);
        // The setting drops from 15 to 7, which clears one bit, so one detector window goes and
        // the other three keep their order.
        LipstickBridge.refreshSwipeDetectors();
        assertEquals(Arrays.asList("24x1280", "1080x24", "1080x24"), sizes(service, 0));

        // Switching to landscape and broadcasting the configuration change makes the service lay
        // the three detectors out again for the new width and height.
        RuntimeEnvironment.setQualifiers("+land");
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        assertEquals(Arrays.asList("24x720", "1920x24", "1920x24"), sizes(service, 0));
    }
}
