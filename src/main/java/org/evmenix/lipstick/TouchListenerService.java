package org.evmenix.lipstick;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.List;

/** Service that places touch detectors along the screen edges and forwards their touches to Qt. */
public class TouchListenerService extends Service {
    /**
     * Binder interface for allowing remote connections.
     * The client application uses this interface to cause the service
     * to update its touch sensors following changes to the user's
     * preference for enabling global gestures.
     */
    class TouchListenerInterface extends Binder {
        /**
         * Cause the service to update its touch sensors
         */
        void refreshDetectors() {
            // Without QtNative onCreate set up no handler and no detectors, so there is nothing
            // to refresh.
            if (mHandler == null) return;
            // Binder calls may arrive on any thread. Posting keeps all detector and state changes
            // on the handler's thread, as refreshDetectors requires.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    TouchListenerService.this.refreshDetectors();
                }
            });
        }
    }

    /**
     * View that gets added to and removed from the view hierarchy when needed.
     * Needs to be a View (with WindowManager.LayoutParams) since this code runs in
     * the context of the service. The window is used track touch events outside of this
     * application.
     */
    class TouchDetector extends View {
        private WindowManager.LayoutParams params;

        // Constructs a view with layout parameters.
        public TouchDetector(Context context, WindowManager.LayoutParams layoutParams) {
            super(context);
            params = layoutParams;
        }

        // Shows a view.
        public void show() {
            mWindowManager.addView(this, params);
        }

        // Hides a view.
        public void hide() {
            mWindowManager.removeView(this);
        }

        // Changes the size of a view.  Only updates the layout parameters, so the new size
        // takes effect the next time the view is shown.
        public void setSize(int width, int height) {
            params.width = width;
            params.height = height;
        }
    }

    // Periodically checks the foreground task and the default launcher to decide whether
    // the detectors should be shown.
    class TaskMonitor implements Runnable {
        private boolean enabled = false;
        private boolean posted = false;

        // Activity monitor runnable.
        @Override
        public void run() {
            int clearFlags = 0;
            int setFlags = 0;

            // Look at the top task.
            ActivityManager activityManager =
                    (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);

            // Hide the detectors while the package installer is in front.
            if (tasks.get(0).topActivity.getPackageName().equals(
                    "com.android.packageinstaller")) {
                setFlags |= PACKAGE_INSTALLER_ACTIVE;
            }
            else {
                clearFlags |= PACKAGE_INSTALLER_ACTIVE;
            }

            // Hide the detectors and stop monitoring while this app is not the default
            // launcher.
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            ComponentName homeComponent = homeIntent.resolveActivity(getPackageManager());
            String homeAppPackage = homeComponent.getPackageName();
            if (!homeAppPackage.equals(TouchListenerService.this.getPackageName())) {
                // This stops the loop after the current pass. It restarts only when
                // refreshDetectors enables the monitor again, so NOT_DEFAULT_LAUNCHER stays set
                // and the detectors stay hidden until then.
                disable();
                setFlags |= NOT_DEFAULT_LAUNCHER;
            } else {
                clearFlags |= NOT_DEFAULT_LAUNCHER;
            }

            // Final state refresh.
            TouchListenerService.this.setState(setFlags);
            TouchListenerService.this.clearState(clearFlags);

            // Automatically loop, unless instructed otherwise.
            if (!enabled) {
                // The loop ends here. Clearing posted lets the next enable post a fresh run.
                posted = false;
            }
            else {
                mHandler.postDelayed(this, 2000);
            }
        }

        // Starts watching activity changes.
        public void enable() {
            // The posted flag keeps at most one pending run on the handler. Calling enable again,
            // or calling disable then enable before the pending run fires, reuses that run instead
            // of starting a second loop.
            if (!enabled && !posted) {
                mHandler.postDelayed(this, 500);
                posted = true;
            }
            enabled = true;
        }

        // Stops watching activity changes.
        public void disable() {
            enabled = false;
        }
    }

    // Listeners for touch events in touch detectors.  Forwards a copy of each touch event
    // to Qt through QtNative.sendTouchEvent.
    class OnTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            try {
                // The copy carries raw screen coordinates rather than coordinates local to the
                // small detector window, with a meta state of 0.
                MotionEvent forwarded = MotionEvent.obtain(
                        event.getDownTime(), event.getEventTime(), event.getAction(),
                        event.getRawX(), event.getRawY(), 0
                );
                // The null receiver requires sendTouchEvent to be static. Any exception, including
                // one from inside Qt wrapped in InvocationTargetException, is caught below.
                sendTouchEventMethod.invoke(null, forwarded, 0);
            } catch (Exception e) {
                // The reflective call may throw; log it and move on.
                e.printStackTrace();
            }
            // Returning false leaves the event unconsumed by this listener.
            return false;
        }

    }

    // Component that can be alerted to orientation changes to resize the swipe-detctors.
    class OrientationReceiver extends BroadcastReceiver {
        OrientationReceiver() {
            // Constructing the receiver starts delivery. onReceive then runs on the main thread,
            // since no handler is passed.
            TouchListenerService.this.registerReceiver(this, new IntentFilter(
                    Intent.ACTION_CONFIGURATION_CHANGED
            ));
        }

        // Responds to configuration changes by resizing the touch detectors.
        @Override
        public void onReceive(Context context, Intent intent) {
            TouchListenerService.this.resizeDetectors();
        }
    }

    // Binder interface to listen to new requests to update for user preferences to change
    // the availability/presence of touch detectors.
    private TouchListenerInterface binder;
    @Override
    public IBinder onBind(Intent intent) {
        // Created once and reused, so every client gets the same interface.
        if (binder == null) binder = new TouchListenerInterface();
        return binder;
    }

    private static Class<?> qtNativeClass;
    private static Method sendTouchEventMethod, getActivityMethod;
    private static final int PACKAGE_INSTALLER_ACTIVE = 1;
    private static final int NOT_DEFAULT_LAUNCHER = 2;

    // Reference to the window manager
    private WindowManager mWindowManager;
    // Detectors along the edges of the screen: left, right, bottom and top.
    private TouchDetector[] touchDetectors;
    // Whether the detectors are currently shown.
    private boolean detectorsVisible;
    // Listens to configuration changes that indicate screen-rotation events.
    private OrientationReceiver orientationReceiver;
    // Monitors the foreground task and the default launcher.
    private TaskMonitor taskMonitor;
    // A singular listener that forwards a (copy) of the event to Qt.
    private OnTouchListener listener = null;
    // Current listener state.  Touch detection is only enabled if the state is zero.
    private int state;
    // Main thread handler.
    private Handler mHandler;

    // Computes width of a single detector in pixels.
    private int computeDetectorWidth(Point size) {
        // The width scales with the shorter side, so it is the same in both orientations.
        // Multiplying before dividing keeps integer precision: 1080x1920 gives 12*1080/540 = 24
        // px, and 720x1280 gives 16 px.
        return 12 * Math.min(size.x, size.y) / 540;
    }

    // Listen destruction handler - ensure all views are de-registered prior to destruction.
    @Override
    public void onDestroy() {
        // The task monitor's next run would show the detectors again, and the configuration
        // receiver would outlive the service, so both stop first. Neither was set up when
        // QtNative could not be reflected.
        if (mHandler != null) {
            mHandler.removeCallbacks(taskMonitor);
            unregisterReceiver(orientationReceiver);
        }
        // The detector windows belong to the window manager, so they are removed before the
        // service goes away.
        hideDetectors();
        super.onDestroy();
    }

    // Creation handler that reflects QtNative and sets up the detectors.
    @Override
    public void onCreate() {
        super.onCreate();

        // The reflected members are static, so the lookup runs once per process. On failure
        // qtNativeClass is reset to null so the next onCreate tries again.
        if (qtNativeClass == null) {
            try {
                qtNativeClass = Class.forName("org.qtproject.qt5.android.QtNative");
                sendTouchEventMethod = qtNativeClass.getDeclaredMethod(
                        "sendTouchEvent", MotionEvent.class, int.class);
                getActivityMethod = qtNativeClass.getDeclaredMethod("activity");
            } catch (Exception e) {
                // Without QtNative touches can't be forwarded, so no detectors are set up.
                qtNativeClass = null;
                e.printStackTrace();
                Log.e("Lipstick", "Unable to reflect QtNative (see above stacktrace)." +
                        "  Swipe gestures won't work.");
                // Returning here leaves mWindowManager and mHandler null, so onDestroy has nothing
                // to stop or hide.
                return;
            }
        }

        // Window manager used for adding and removing the detectors.
        mWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        // Listen to touch events.
        listener = new OnTouchListener();
        touchDetectors = new TouchDetector[4];
        detectorsVisible = false;
        state = 0x0;

        // Creates the activity monitor.
        taskMonitor = new TaskMonitor();

        // Retrieve the main thread handler.
        // mHandler must exist before refreshDetectors runs, because enabling the task monitor
        // posts on it. new Handler() binds to this thread's looper, the main thread for onCreate.
        mHandler = new Handler();

        // Resizes the touch detectors on configuration changes.
        orientationReceiver = new OrientationReceiver();

        // Set up the initial conditions for the detectors.
        refreshDetectors();
    }

    // Refreshes detectors.  Must execute on the thread that constructed this object.
    public void refreshDetectors() {
        // Set when at least one edge is enabled. Mask bits 8, 2, 4 and 1 select the left, right,
        // bottom and top detectors, stored at indices 0 to 3.
        boolean anyDetectorEnabled = false;

        Point size = new Point();
        mWindowManager.getDefaultDisplay().getSize(size);
        // The side strips cover the lower two thirds of the height, so a 1920 px tall screen gives
        // 1280 px strips.
        int detectorWidth = computeDetectorWidth(size);

        // User preference for global swipes, one bit per edge.
        int fingerMask = LipstickBridge.getIntSetting("/desktop/lipstick-jolla-home/global_swipes");

        // Left detector.
        if ((fingerMask & 8) != 0) {
            anyDetectorEnabled = true;
            // An existing detector is kept as it is. Its size changes only through resizeDetectors
            // on a configuration change.
            if (touchDetectors[0] == null) {
                touchDetectors[0] = createDetector(
                    listener, detectorWidth, 2*size.y/3, Gravity.LEFT|Gravity.BOTTOM);
            }
        } else {
            // Destroy detector.
            if (touchDetectors[0] != null) {
                // removeView throws for a view that was never added, so only a shown detector is
                // removed before being dropped.
                if (detectorsVisible) touchDetectors[0].hide();
                touchDetectors[0] = null;
            }
        }

        // Right detector.
        if ((fingerMask & 2) != 0) {
            anyDetectorEnabled = true;
            if (touchDetectors[1] == null) {
                touchDetectors[1] = createDetector(
                    listener, detectorWidth, 2*size.y/3, Gravity.RIGHT|Gravity.BOTTOM);
            }
        } else {
            if (touchDetectors[1] != null) {
                if (detectorsVisible) touchDetectors[1].hide();
                touchDetectors[1] = null;
            }
        }

        // Bottom detector.
        if ((fingerMask & 4) != 0) {
            anyDetectorEnabled = true;
            if (touchDetectors[2] == null) {
                touchDetectors[2] = createDetector(
                    listener, size.x, detectorWidth, Gravity.BOTTOM);
            }
        } else {
            if (touchDetectors[2] != null) {
                if (detectorsVisible) touchDetectors[2].hide();
                touchDetectors[2] = null;
            }
        }

        // Top detector.
        if ((fingerMask & 1) != 0) {
            anyDetectorEnabled = true;
            if (touchDetectors[3] == null) {
                touchDetectors[3] =
                        createDetector(listener, size.x, detectorWidth, Gravity.TOP);
            }
        } else {
            if (touchDetectors[3] != null) {
                if (detectorsVisible) touchDetectors[3].hide();
                touchDetectors[3] = null;
            }
        }

        // Activate monitoring hooks only if any detector is enabled.
        if (anyDetectorEnabled) {
            taskMonitor.enable();
        } else {
            taskMonitor.disable();
        }
    }

    // Helper for the creation of a detector OnTouch application view.
    private TouchDetector createDetector(
            OnTouchListener listener, int width, int height, int gravity
    ) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = width;
        params.height = height;
        // Window shown above other applications.
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
        // Don't take key focus.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = android.graphics.PixelFormat.TRANSLUCENT;
        params.gravity = gravity;
        TouchDetector detector = new TouchDetector(TouchListenerService.this, params);
        detector.setOnTouchListener(listener);
        // A detector created while the others are shown is added at once, so all detectors share
        // one visibility. Otherwise it appears on the next showDetectors.
        if (detectorsVisible) detector.show();
        return detector;
    }

    // Shows all existing touch detectors.
    private void showDetectors() {
        // Adding the same view twice throws, so the visibility flag guards against re-adding.
        // mWindowManager is null when QtNative could not be reflected.
        if (mWindowManager != null && !detectorsVisible) {
            for (int i = 0; i < 4; ++i) {
                if (touchDetectors[i] != null) touchDetectors[i].show();
            }
            detectorsVisible = true;
        }
    }

    // Hides all existing touch detectors.
    private void hideDetectors() {
        if (mWindowManager != null && detectorsVisible) {
            for (int i = 0; i < 4; ++i) {
                if (touchDetectors[i] != null) touchDetectors[i].hide();
            }
            detectorsVisible = false;
        }
    }

    // Adds flags that suppress touch detection until the state goes back to zero.
    private void setState(int flags) {
        // Update internal state.
        state |= flags;
        // Hide the detectors while any flag is set.
        if (state != 0) {
            if (detectorsVisible) hideDetectors();
        }
    }

    // Removes flags to restore touch detection.
    private void clearState(int flags) {
        // Update internal state.
        state &= ~flags;
        // Show the detectors again once no flag is set.
        if (state == 0) {
            if (!detectorsVisible) showDetectors();
        }
    }

    // Resizes the touch detectors as the orientation
    // of the screen switches from portrait to landscape.
    private void resizeDetectors() {
        // Remember the current visibility and hide the detectors before recomputing their
        // size.
        boolean wasVisible = detectorsVisible;
        // setSize only edits the layout params, so the detectors are removed and re-added to apply
        // the new size. Hiding also leaves detectorsVisible false, which showDetectors needs
        // before it adds anything.
        hideDetectors();

        // Recompute the sizes of the detectors.
        Point size = new Point();
        mWindowManager.getDefaultDisplay().getSize(size);
        int detectorWidth = computeDetectorWidth(size);
        if (touchDetectors[0] != null) {
            touchDetectors[0].setSize(detectorWidth, 2*size.y/3);
        }
        if (touchDetectors[1] != null) {
            touchDetectors[1].setSize(detectorWidth, 2*size.y/3);
        }
        if (touchDetectors[2] != null) {
            touchDetectors[2].setSize(size.x, detectorWidth);
        }
        if (touchDetectors[3] != null) {
            touchDetectors[3].setSize(size.x, detectorWidth);
        }

        // Reshow if they had been present.
        if (wasVisible) showDetectors();
    }
}
