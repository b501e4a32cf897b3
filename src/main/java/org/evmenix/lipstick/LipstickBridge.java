/*
 * Exposes launcher services as static methods over one shared Context, which setContext must store
 * before any other method runs. setContext also creates long-lived receivers, the sound pool and
 * the peek overlay, binds the touch listener service and resets per-session state. Listing,
 * launching and closing apps share closedApps, which hides closed packages from the running list
 * until they are launched again. They also share pendingThumbnails, which holds back reflective
 * thumbnail requests until onThumbnailReceived passes each result to the superclass. The remaining
 * methods read or change audio, window, notification and system settings, and build, save or
 * upload a plain-text debug dump.
 */
package org.evmenix.lipstick;

import android.app.ActivityManager;
import android.app.IThumbnailReceiver;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Window;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLSocketFactory;

/**
 * All state is static, so every caller sees the same context, receivers and sets, whatever
 * instance it holds.
 */
public class LipstickBridge extends LipstickNativeMethods {
    private static final String logTag = "Lipstick";

    /**
     * Holds the two pull-down feedback samples; sounds maps each sample name to the id
     * SoundPool.load returned for it.
     */
    private static SoundPool soundPool;
    private static HashMap<String, Integer> sounds;
    /**
     * Packages closed through closeApp; getRunningApps leaves them out until launchApplication or
     * launchIntent removes them.
     */
    private static Set<String> closedApps;
    private static PeekOverlay peekOverlay;

    private static BatteryStatusReceiver batteryStatusReceiver;
    private static DisplayEventReceiver displayEventReceiver;
    private static PackageChangeReceiver packageChangeReceiver;
    private static CellularStateListener cellularStateListener;
    private static ConnectivityReceiver connectivityReceiver;
    private static BluetoothStateReceiver bluetoothStateReceiver;
    private static WindowControl windowControl;
    private static ActivationManager activationManager;

    private static Context context;
    /**
     * Task ids whose thumbnails were requested and not yet delivered; getRunningApps adds them and
     * onThumbnailReceived removes them.
     */
    private static Set<Integer> pendingThumbnails;

    private static class TouchListenerConnection implements ServiceConnection {
        /**
         * Stays null until the service connects and becomes null again on disconnect, so callers
         * must check it before each use.
         */
        public TouchListenerService.TouchListenerInterface service;

        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            this.service = (TouchListenerService.TouchListenerInterface)iBinder;
        }

        public void onServiceDisconnected(ComponentName className) {
            this.service = null;
        }
    }

    private static TouchListenerConnection touchListenerConnection;

    private static ThumbnailReceiver thumbnailReceiver;
    /**
     * Filled by reflection in setContext and left null if that fails; getRunningApps uses them to
     * ask the system for task thumbnails.
     */
    private static Class<?> activityManagerNativeClass;
    private static Method activityManagerNativeGetDefaultMethod;
    private static Method activityManagerNativeGetTasksMethod;

    /**
     * Must run before every other method, because nearly all of them read context. A repeat call
     * keeps the receivers, sound pool and overlay it already made, but binds a new service
     * connection and empties pendingThumbnails and closedApps.
     */
    public static void setContext(Context c) {
        context = c;
        // Init the SSLSocketFactory
        SSLSocketFactory.getDefault();

        if (activityManagerNativeClass == null) {
            try {
                activityManagerNativeClass = Class.forName("android.app.ActivityManagerNative");
                activityManagerNativeGetDefaultMethod = activityManagerNativeClass.getMethod("getDefault");
                activityManagerNativeGetTasksMethod = activityManagerNativeClass.getMethod("getTasks", int.class, int.class, IThumbnailReceiver.class);
                thumbnailReceiver = new ThumbnailReceiver();
            } catch (Exception e) {
                // A null class marks the reflection as unusable, and because the guard above tests
                // only this field, a later setContext call tries again.
                activityManagerNativeClass = null;
                e.printStackTrace();
                Log.e(logTag, "Unable to reflect ActivityManagerNative (see above stacktrace).  Thumbnails won't work.");
            }
        }

        if (batteryStatusReceiver == null) {
            batteryStatusReceiver = new BatteryStatusReceiver(context);
        }

        if (displayEventReceiver == null) {
            displayEventReceiver = new DisplayEventReceiver(context);
        }

        if (packageChangeReceiver == null) {
            packageChangeReceiver = new PackageChangeReceiver(context);
        }

        if (cellularStateListener == null) {
            cellularStateListener = new CellularStateListener(context);
        }

        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver(context);
        }

        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateReceiver(context);
        }

        if (activationManager == null) {
            activationManager = new ActivationManager(context);
        }

        if (soundPool == null) {
            // With a maximum of one stream, at most one sample plays at a time.
            soundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
            sounds = new HashMap<String, Integer>();
            String[] ngfSounds = new String[] {
                "pulldown_highlight",
                "pulldown_lock"
            };
            for (String sound: ngfSounds) {
                try {
                    // A sample whose asset cannot be opened is only logged and gets no map entry,
                    // so playNgf then plays nothing for that name.
                    sounds.put(sound, soundPool.load(context.getAssets().openFd("sounds/jolla-ambient/stereo/" + sound + ".wav"), 1));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (peekOverlay == null) {
            peekOverlay = new PeekOverlay(context);
        }

        // Replaced on every call; refreshSwipeDetectors uses only the newest connection.
        touchListenerConnection = new TouchListenerConnection();
        context.bindService(
                new Intent(context, TouchListenerService.class),
                touchListenerConnection, Context.BIND_AUTO_CREATE);

        // Both sets start empty here, so a repeat setContext forgets pending requests and closed
        // packages.
        pendingThumbnails = new HashSet<Integer>();
        closedApps = new HashSet<String>();

        // This call has no effect other than to make sure 
        // the NotificationManager is initialized.
        NotificationManager.instance();
    }

    public static Context getContext() {
        return context;
    }

    public static String getStringResource(String name) {
        return getStringResource(name, null);
    }

    /**
     * Looks the name up as a field of a generated string resource class by reflection. With no
     * context, or when the lookup fails, the name itself comes back, so a missing key "foo"
     * returns "foo".
     */
    public static String getStringResource(String name, Context c) {
        if (c == null) {
            c = context;
        }

        if(c != null) {
            Resources res = c.getResources();
            try {
                Class<?> stringClass = Class.forName("com.valnolor.launcher.stella.R$string");
                Field field = stringClass.getDeclaredField(name);
                name = res.getString(field.getInt(null));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(logTag, "Failed to get string resource '" + name + "' (see above stacktrace).");
            }
        }

        return name;
    }

    /**
     * The first call creates the WindowControl and later calls only swap its window. Each toolbar,
     * navigation and keep-screen-on method below needs this to have run at least once.
     */
    public static void setWindow(Window w) {
        if (windowControl == null) {
            windowControl = new WindowControl(w);
        } else {
            windowControl.setWindow(w);
        }
    }

    public static WindowControl getWindowControl() {
        return windowControl;
    }

    /**
     * Strips one fixed leading vendor word and its space from the label. The regex must match the
     * whole label, so only a label equal to the excluded title keeps its prefix.
     */
    private static String getCleanAppTitle(PackageManager pm, PackageInfo pi) {
        String label = pi.applicationInfo.loadLabel(pm).toString();

        if (!label.matches("Google Settings")) {
            label = label.replaceFirst("^Google ", "");
        }
        return label;
    }

    public static InstalledAppInfo[] getInstalledApps() {
        ArrayList<InstalledAppInfo> apps = new ArrayList<InstalledAppInfo>();
        PackageManager pm = context.getPackageManager();

        List<PackageInfo> packages = pm.getInstalledPackages(0);
        for (PackageInfo pi : packages) {
            // Keeps only packages that have a version name and a launch intent, so the list holds
            // only apps that launchApplication can start.
            if (pi.versionName != null && pm.getLaunchIntentForPackage(pi.packageName) != null) {
                InstalledAppInfo appInfo = new InstalledAppInfo();
                appInfo.appLabel = getCleanAppTitle(pm, pi);
                appInfo.packageName = pi.packageName;
                apps.add(appInfo);
            }
        }
        return apps.toArray(new InstalledAppInfo[apps.size()]);
    }

    /**
     * Returns null when the package is not installed.
     */
    public static String getAppTitle(String packageName) {
        String title = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            title = getCleanAppTitle(pm, pi);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return title;
    }

    /**
     * Returns null for unknown packages. An icon that holds no bitmap, such as an adaptive or a
     * vector one, is drawn into one at its intrinsic size.
     */
    public static Bitmap getAppIcon(String packageName) {
        PackageManager pm = context.getPackageManager();
        Bitmap appIcon = null;
        try {
            Drawable icon = pm.getApplicationIcon(packageName);
            if (icon instanceof BitmapDrawable) {
                appIcon = ((BitmapDrawable)icon).getBitmap();
            } else {
                appIcon = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
                icon.setBounds(0, 0, appIcon.getWidth(), appIcon.getHeight());
                icon.draw(new Canvas(appIcon));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appIcon;
    }

    /**
     * Empty strings mean "not set"; null arguments are not accepted, since isEmpty is called on
     * both. Returns null when nothing handles the intent.
     */
    public static String resolveIntent(String action, String data, String type) {
        Intent intent = new Intent(action);

        if (!data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        if (!type.isEmpty()) {
            intent.setType(type);
        }

        PackageManager pm = context.getPackageManager();
        String packageName = null;

        ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // A result from the system package "android" is the platform's chooser rather than a real
        // handler, and a result without a positive match score is not trusted either. Both fall
        // back to the first activity that queryIntentActivities lists.
        if (resolveInfo != null && !resolveInfo.activityInfo.packageName.equals("android") &&
            resolveInfo.match > 0) {
            packageName = resolveInfo.activityInfo.packageName;
        } else {
            List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (activities != null && !activities.isEmpty()) {
                packageName = activities.get(0).activityInfo.packageName;
            }
        }

        return packageName;
    }

    /**
     * Starts the app's launch intent, then clears its closed mark so the next getRunningApps lists
     * it again.
     */
    public static void launchApplication(String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        context.startActivity(launchIntent);
        closedApps.remove(packageName);
    }

    /**
     * Starts the intent and then resolves its package again without a type, only to clear that
     * package's closed mark. If no package resolves, the closed set stays as it was.
     */
    public static void launchIntent(String action, String data) {
        Intent intent = new Intent(action);
        if (!data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        // Lets startActivity run from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // resolve package name
        String packageName = resolveIntent(action, data, "");
        if (packageName != null) {
            closedApps.remove(packageName);
        }
    }

    /**
     * Lists up to 20 running tasks, newest first, leaving out closed packages and marking tasks
     * excluded from recents as "hidden". On the same pass it records this app's task id for
     * getOwnTaskId and requests thumbnails for the top tasks.
     */
    public static RunningAppInfo[] getRunningApps() {
        String ownPackageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(20);
        Iterator<ActivityManager.RunningTaskInfo> taskInfoIterator = taskInfo.iterator();
        int requestCount = 0;
        // cnt is the 1-based position in the task list and also counts skipped closed tasks, so
        // requestCount stays a position in the system's list.
        int cnt = 0;
        ArrayList<RunningAppInfo> apps = new ArrayList<RunningAppInfo>();

        while (taskInfoIterator.hasNext()) {
            cnt++;
            ActivityManager.RunningTaskInfo task = taskInfoIterator.next();
            RunningAppInfo appInfo = new RunningAppInfo();
            appInfo.taskId = task.id;
            appInfo.packageName = task.baseActivity.getPackageName();
            if (closedApps.contains(appInfo.packageName)) {
                continue;
            }
            try {
                ActivityInfo info = pm.getActivityInfo(task.baseActivity, 0);
                if ((info.flags & ActivityInfo.FLAG_EXCLUDE_FROM_RECENTS) != 0) {
                    appInfo.category = "hidden";
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
            apps.add(appInfo);

            // Request thumbnails up to the last task that has none pending
            if (!pendingThumbnails.contains(appInfo.taskId)) {
                // Ends up as the position of the deepest listed task without a pending thumbnail.
                // With tasks A, B and C where only B has none pending, requestCount is 2 and the
                // top two tasks are requested; if all three are pending it stays 0 and no request
                // is made.
                requestCount = cnt;
            }

            // Tasks of closed packages are skipped before this check, so only a listed task can
            // set ownTaskId.
            if (task.baseActivity.getPackageName().equals(ownPackageName)) {
                ownTaskId = task.id;
            }
        }

        if (requestCount > 0) {
            try {
                Object activityManagerNative = activityManagerNativeGetDefaultMethod.invoke(activityManagerNativeClass);
                // The system call returns the requested tasks and later sends their thumbnails to
                // thumbnailReceiver. Each returned id is marked pending so that it is not asked
                // for again before it arrives.
                List<?> tasks = (List<?>)activityManagerNativeGetTasksMethod.invoke(activityManagerNative, requestCount, 0, thumbnailReceiver);
                for (ActivityManager.RunningTaskInfo task : (List<ActivityManager.RunningTaskInfo>)tasks) {
                    pendingThumbnails.add(task.id);
                }
            } catch(Exception e) {
                e.printStackTrace();
                Log.e(logTag, "Request for application thumbnails failed.");
            }
        }

        return apps.toArray(new RunningAppInfo[apps.size()]);
    }

    /**
     * Assumes at least one task is running, because the first element is read without a check.
     */
    public static int getTopmostTaskId() {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return tasks.get(0).id;
    }

    /**
     * Zero means this app's task has not yet been seen in a task listing.
     */
    private static int ownTaskId = 0;

    /**
     * Lists the running apps only for the side effect of setting ownTaskId, which also requests
     * thumbnails. If this app's task never appears, it returns 0 and rescans on every call.
     */
    public static int getOwnTaskId() {
        if (ownTaskId == 0) {
            getRunningApps();
        }

        return ownTaskId;
    }

    public static String getOwnPackageName() {
        return context.getPackageName();
    }

    public static void activateApp(int taskId) {
        activationManager.activateApp(taskId);
    }

    /**
     * Marks the package closed first so that it disappears from getRunningApps even if the process
     * survives. killBackgroundProcesses only ends processes the system treats as background.
     */
    public static void closeApp(String packageName) {
        closedApps.add(packageName);

        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        am.killBackgroundProcesses(packageName);
    }

    /**
     * Clearing the pending mark lets a later getRunningApps ask for this task's thumbnail again;
     * the bitmap is then passed on to the superclass.
     */
    public static void onThumbnailReceived(int taskId, Bitmap bitmap) {
        pendingThumbnails.remove(taskId);
        LipstickNativeMethods.onThumbnailReceived(taskId, bitmap);
    }

    /**
     * Returns the string "24" or "12" rather than a boolean.
     */
    public static String getTimeFormat() {
        return DateFormat.is24HourFormat(context) ? "24" : "12";
    }

    /**
     * Any positive direction raises the volume by one step; zero or a negative value lowers it.
     */
    public static void adjustVolume(int direction) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        if (direction > 0) {
            audioManager.adjustVolume(AudioManager.ADJUST_RAISE, 0);
        } else {
            audioManager.adjustVolume(AudioManager.ADJUST_LOWER, 0);
        }
    }

    /**
     * Reads the music stream while music plays and the ring stream otherwise; getMaxVolume uses
     * the same rule, so the two values always describe the same stream when read together.
     */
    public static int getVolume() {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager.isMusicActive()) {
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        return audioManager.getStreamVolume(AudioManager.STREAM_RING);
    }

    public static int getMaxVolume() {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        if (audioManager.isMusicActive()) {
            return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }

        return audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
    }

    public static void playNgf(String name, int duration) {
        float volume;
        // Only the two pull-down sounds vibrate and scale their volume; any other name plays at
        // full volume if it was loaded.
        if (name.equals("pulldown_highlight") || name.equals("pulldown_lock")) {
            // The pattern holds one 5 ms pulse for every 20 ms of duration, rounded. Duration 100
            // gives (130 / 20) * 2 = 12 entries: no delay, then 6 pulses of 5 ms separated by 20
            // ms pauses. Duration 0 gives the two entries 0 and 5, a single pulse.
            long[] pattern = new long[(duration + 30) / 20 * 2];
            pattern[0] = 0;
            for (int i = 1; i < pattern.length; i++) {
                pattern[i] = i % 2 == 1 ? 5 : 20;
            }

            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Stops any pattern still running, so quick repeated calls do not stack vibrations.
            v.cancel();
            // A repeat index of -1 plays the pattern once.
            v.vibrate(pattern, -1);
            // Scales playback so loudness follows a quarter of the maximum volume relative to the
            // current one. max/4 is integer division: max 15 and current 5 give 3 / 5 = 0.6. A
            // muted stream plays the sound silently instead of dividing by zero.
            int currentVolume = getVolume();
            volume = currentVolume == 0 ? 0f : (getMaxVolume() / 4) / (float)currentVolume;
        } else {
            volume = 1f;
        }

        if (sounds.containsKey(name)) {
            soundPool.play(sounds.get(name), volume, volume, 1, 0, 1f);
        }
    }

    /**
     * True for both vibrate and silent ringer modes, although setSilent(true) only selects
     * vibrate.
     */
    public static boolean getSilent() {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    public static void setSilent(boolean silent) {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(silent ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_NORMAL);
    }

    /**
     * The notification methods below all forward to the NotificationManager singleton that
     * setContext creates.
     */
    public static boolean isNotificationServiceRunning() {
        return NotificationManager.instance().isServiceRunning();
    }

    public static NotificationInfo getNotification(int notificationId) {
        return NotificationManager.instance().getNotification(notificationId);
    }

    public static int[] getNotificationIds() {
        return NotificationManager.instance().getNotificationIds();
    }

    public static Bitmap getNotificationIcon(int notificationId) {
        return NotificationManager.instance().getNotificationIcon(notificationId);
    }

    public static void invokeNotificationAction(int notificationId) {
        NotificationManager.instance().invokeNotificationAction(notificationId);
    }

    public static void openNotificationAccessSettings() {
        NotificationManager.instance().openNotificationAccessSettings();
    }

    public static void removeNotification(int notificationId) {
        NotificationManager.instance().removeNotification(notificationId);
    }

    public static void setSystemToolbarVisibility(boolean visible) {
        windowControl.setSystemToolbarVisibility(visible);
    }

    public static void setSystemNavigationVisibility(boolean visible) {
        windowControl.setSystemNavigationVisibility(visible);
    }

    /**
     * A missing setting counts as off.
     */
    public static boolean isFlightModeEnabled() {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
    }

    /**
     * Falls back to KEYGUARD_TYPE_UNKNOWN while no display receiver exists.
     */
    public static int getKeyguardType() {
        return displayEventReceiver != null ? displayEventReceiver.getKeyguardType() : DisplayEventReceiver.KEYGUARD_TYPE_UNKNOWN;
    }

    /**
     * Does nothing until the touch listener service has connected.
     */
    public static void refreshSwipeDetectors() {
        if (touchListenerConnection != null &&
            touchListenerConnection.service != null) {
            touchListenerConnection.service.refreshDetectors();
        }
    }

    public static PeekOverlay getPeekOverlay() {
        return peekOverlay;
    }

    /**
     * Unlike the two methods below it, this one does not check for a missing overlay, so
     * setContext must have run.
     */
    public static void updatePeekOverlaySnapshot(Bitmap snapshot) {
        peekOverlay.updateSnapshot(snapshot);
    }

    public static void setPeekOverlayVisibility(boolean visible, boolean notify) {
        if (peekOverlay != null) {
            peekOverlay.setVisible(visible, notify);
        }
    }

    public static void setPeekOverlayAlpha(float alpha) {
        if (peekOverlay != null) {
            peekOverlay.setOverlayAlpha(alpha);
        }
    }

    /**
     * Converts the transition animation scale to milliseconds with a floor of 200. A scale of 0.5
     * gives 500, a scale of 0 still gives 200, and an unreadable setting gives 1000.
     */
    public static int getTransitionDelay() {
        int delay = 1000;
        try {
            delay = Math.max(200, (int)(1000.0 * Settings.System.getFloat(context.getContentResolver(),
                                                                          Settings.System.TRANSITION_ANIMATION_SCALE)));
        } catch (Exception e) {
        }
        return delay;
    }

    /**
     * Returns at once; the wallpaper is applied on a separate thread, and a failure there is only
     * logged.
     */
    public static void setWallpaper(final Bitmap wallpaper) {
        final WallpaperManager wm = WallpaperManager.getInstance(context);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // One offset step in each direction describes a single-page wallpaper that
                    // does not scroll.
                    wm.setWallpaperOffsetSteps(1, 1);
                    wm.suggestDesiredDimensions(wallpaper.getWidth(), wallpaper.getHeight());
                    wm.setBitmap(wallpaper);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w(logTag, "Unable to set wallpaper (see above stacktrace)");
                }
            }
        }, "WallpaperThread").start();
    }

    // for debugging
    public static String createDebugDump() {
        // Builds the dump in bracketed sections: build properties, settings, cellular state,
        // logcat, installed packages and running tasks. setContext must have run, because the
        // cellular section reads the listener it creates.
        StringBuilder sb = new StringBuilder();
        sb.append("[---rich-core: system_information---]\n");
        sb.append("Release: ").append(Build.VERSION.RELEASE).append('\n');
        sb.append("Codename: ").append(Build.VERSION.CODENAME).append('\n');
        sb.append("Manufacturer: ").append(Build.MANUFACTURER).append('\n');
        sb.append("Hardware: ").append(Build.HARDWARE).append('\n');
        sb.append("Board: ").append(Build.BOARD).append('\n');
        sb.append("Product: ").append(Build.PRODUCT).append('\n');
        sb.append("Brand: ").append(Build.BRAND).append('\n');
        sb.append("Model: ").append(Build.MODEL).append('\n');

        sb.append("[---rich-core: system_settings---]\n");
        sb.append("Airplane mode: ");
        ContentResolver resolver = context.getContentResolver();
        // The throwing overload is used so that a missing setting prints "unknown" rather than a
        // default value.
        try {
            sb.append(Settings.System.getInt(resolver, Settings.System.AIRPLANE_MODE_ON));
        } catch (Settings.SettingNotFoundException e) {
            sb.append("unknown");
        }
        sb.append("\nWindow animation scale: ");
        try {
            sb.append(Settings.System.getFloat(resolver, Settings.System.WINDOW_ANIMATION_SCALE));
        } catch (Settings.SettingNotFoundException e) {
            sb.append("unknown");
        }
        sb.append("\nTransition animation scale: ");
        try {
            sb.append(Settings.System.getFloat(resolver, Settings.System.TRANSITION_ANIMATION_SCALE));
        } catch (Settings.SettingNotFoundException e) {
            sb.append("unknown");
        }
        sb.append("\n24h time format: ").append(DateFormat.is24HourFormat(context));
        sb.append('\n');

        sb.append("[---rich-core: cellular_state---]\n");
        CellularInfo cellularInfo = cellularStateListener.getInfo();
        sb.append("Operator: ").append(cellularInfo.operator);
        sb.append("\nOperator short: ").append(cellularInfo.operatorShort);
        sb.append("\nRegistration: ").append(cellularInfo.registration);
        sb.append("\nTechnology: ").append(cellularInfo.technology);
        sb.append('\n');

        sb.append("[---rich-core: logcat---]\n");
        try {
            // The -d flag makes logcat print its current buffer and exit, so the read loop ends
            // when the output does. A failure adds an error line and the dump goes on.
            Process logcat = Runtime.getRuntime().exec("logcat -d");
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
            String line;
            while ((line = inputReader.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
            inputReader.close();
            logcat.destroy();
        } catch (Exception e) {
            sb.append("Error getting logcat output: ");
            sb.append(e.getMessage());
            sb.append('\n');
        }

        sb.append("[---rich-core: installed_packages---]\n");
        PackageManager pm = context.getPackageManager();
        // GET_ACTIVITIES fills pi.activities so the loop below can list each activity with its
        // labels and recents flag.
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
        for (PackageInfo pi : packages) {
            sb.append("package ").append(pi.packageName);
            if (pi.applicationInfo.nonLocalizedLabel != null) {
                sb.append("\n  label ").append(pi.applicationInfo.nonLocalizedLabel.toString());
            }
            sb.append("\n  localized label ").append(pi.applicationInfo.loadLabel(pm).toString());
            if (pi.activities != null) {
                for (ActivityInfo ai : pi.activities) {
                    sb.append("\n  activity ").append(ai.name);
                    if (ai.nonLocalizedLabel != null) {
                        sb.append("\n    label ").append(ai.nonLocalizedLabel.toString());
                    }
                    sb.append("\n    localized label ").append(ai.loadLabel(pm).toString());
                    if ((ai.flags & ActivityInfo.FLAG_EXCLUDE_FROM_RECENTS) != 0) {
                        sb.append("\n    FLAG_EXCLUDE_FROM_RECENTS");
                    }
                }
            }
            // Launch intent details appear only for packages that have one.
            Intent launchIntent = pm.getLaunchIntentForPackage(pi.packageName);
            if (launchIntent != null) {
                sb.append("\n  launch intent");

                ComponentName cn = launchIntent.getComponent();
                if (cn != null) {
                    sb.append("\n    package ").append(cn.getPackageName());
                    sb.append("\n    class ").append(cn.getClassName());
                }

                Uri data = launchIntent.getData();
                if (data != null) {
                    sb.append("\n    data ").append(data.toString());
                }

                sb.append("\n    action ").append(launchIntent.getAction());

                Set<String> categories = launchIntent.getCategories();
                for (String cat : categories) {
                    sb.append("\n    category ").append(cat);
                }
            }

            sb.append('\n');
        }

        sb.append("[---rich-core: running_tasks---]\n");
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Uses the same 20-task limit as getRunningApps, so the dump shows the tasks that method
        // sees.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(20);
        Iterator<ActivityManager.RunningTaskInfo> tasksIterator = tasks.iterator();
        while (tasksIterator.hasNext()) {
            ActivityManager.RunningTaskInfo task = tasksIterator.next();

            sb.append("task ").append(task.id);

            sb.append("\n  base activity");
            sb.append("\n    package ").append(task.baseActivity.getPackageName());
            sb.append("\n    class ").append(task.baseActivity.getClassName());
            try {
                ActivityInfo ai = pm.getActivityInfo(task.baseActivity, 0);
                if ((ai.flags & ActivityInfo.FLAG_EXCLUDE_FROM_RECENTS) != 0) {
                    sb.append("\n    FLAG_EXCLUDE_FROM_RECENTS");
                }
            } catch (PackageManager.NameNotFoundException e) {
                sb.append("\n    activity not found");
            }

            sb.append("\n  top activity");
            // The top activity is written out only when it differs from the base activity.
            if (task.topActivity.equals(task.baseActivity)) {
                sb.append("\n    same as base activity");
            } else {
                sb.append("\n    package ").append(task.topActivity.getPackageName());
                sb.append("\n    class ").append(task.topActivity.getClassName());
                try {
                    ActivityInfo ai = pm.getActivityInfo(task.topActivity, 0);
                    if ((ai.flags & ActivityInfo.FLAG_EXCLUDE_FROM_RECENTS) != 0) {
                        sb.append("\n    FLAG_EXCLUDE_FROM_RECENTS");
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    sb.append("\n    activity not found");
                }
            }
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Builds the intent in the same way as resolveIntent and prints both lookups it chooses
     * between: the resolveActivity result and every queryIntentActivities match with its index.
     */
    public static String createIntentDebugDump(String action, String data, String type) {
        Intent intent = new Intent(action);
        if (!data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        if (!type.isEmpty()) {
            intent.setType(type);
        }

        StringBuilder sb = new StringBuilder();
        PackageManager pm = context.getPackageManager();
        ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        sb.append("  resolveActivity result\n");
        if (resolveInfo != null) {
            sb.append("    package ").append(resolveInfo.activityInfo.packageName);
            sb.append("\n    activity ").append(resolveInfo.activityInfo.name);
        } else {
            sb.append("    null");
        }

        List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (int i = 0; i < activities.size(); ++i) {
            resolveInfo = activities.get(i);
            sb.append("\n  queryIntentActivities result [").append(i).append("]\n");
            sb.append("    package ").append(resolveInfo.activityInfo.packageName);
            sb.append("\n    activity ").append(resolveInfo.activityInfo.name);
        }

        return sb.append('\n').toString();
    }

    /**
     * Writes the dump to the public Downloads folder and returns its path relative to external
     * storage, such as "Download/LipstickDebug_2000-01-31_14.05.09.txt". Returns an empty string
     * if writing fails.
     */
    public static String saveDebugDump(String dumpText) {
        File publicDownloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Date date = new Date();
        // The name has a resolution of one second, so a second save within the same second
        // replaces the first file.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
        String dumpFileName = "LipstickDebug_" + sdf.format(date) + ".txt";
        publicDownloadDir.mkdirs();
        File dumpFile = new File(publicDownloadDir, dumpFileName);

        try (FileWriter out = new FileWriter(dumpFile)) {
            out.write(dumpText);
        } catch (IOException e) {
            e.printStackTrace();
            Log.w(logTag, "Unable to save debug dump (see above stacktrace)");
            return "";
        }

        // Registers the file with the media database so other apps and file browsers can see it.
        MediaScannerConnection.scanFile(context, new String[] {dumpFile.getAbsolutePath()}, null, null);

        File storageDir = Environment.getExternalStorageDirectory();
        String relPath = dumpFile.getName();
        File parent = dumpFile.getParentFile();
        // Walks up from the file, prepending each folder name until it reaches the storage root;
        // this relies on Downloads lying below that root.
        while (!parent.equals(storageDir)) {
            relPath = parent.getName() + File.separator + relPath;
            parent = parent.getParentFile();
        }

        return relPath;
    }

    /**
     * Compresses the dump and uploads it with an HTTP PUT. It returns true only when the request
     * completes; failures in compressing, connecting or sending each log and return false.
     */
    public static boolean submitDebugDump(String dumpText) {
        String uid = getImei();

        int pid = android.os.Process.myPid();
        // The upload name combines the hardware name and this process id.
        String name = "Launcher-" + Build.HARDWARE + "-0-" + pid + ".rcore.gz";
        HttpURLConnection conn;
        byte[] payload;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStreamWriter gzipWriter = new OutputStreamWriter(new GZIPOutputStream(baos));
            gzipWriter.write(dumpText);
            // Closing the writer finishes the gzip stream and writes its trailer, so it must come
            // before toByteArray or the payload would be cut short.
            gzipWriter.close();
            baos.close();
            payload = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(logTag, "Unable to compress debug dump for submission (see above stacktrace)");
            return false;
        }

        try {
            URI toSubmit = new URI("https", "crash-reports.example", "/submissions/cores/" + name, "uuid="+uid, null);
            conn = (HttpURLConnection)toSubmit.toURL().openConnection();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(logTag, "Unable to open https connection (see above stacktrace)");
            return false;
        }

        try {
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Content-Type", "application/x-gzip");
            // A fixed length sends the body in one piece with a Content-Length header instead of
            // chunked encoding.
            conn.setFixedLengthStreamingMode(payload.length);

            try {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(payload, 0, payload.length);
                out.close();
                // Reading the response makes the request complete, and HttpURLConnection throws
                // here when the server answers with an error status, so that case also returns
                // false.
                conn.getInputStream();
            } finally {
                conn.disconnect();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(logTag, "Unable to submit debug dump (see above stacktrace)");

            // Tries to log the server's status line; reading it can itself fail if no response was
            // received.
            try {
                Log.w(logTag, "Response: " + conn.getResponseCode() + " " + conn.getResponseMessage());
            } catch (Exception err) {
                err.printStackTrace();
                Log.w(logTag, "Unable to log error response (see above stacktrace)");
            }

            return false;
        }
    }

    /**
     * Reports each installed version once. A marker file named after the version name records a
     * successful report, so until a request succeeds every call tries again. All failures are
     * silently ignored.
     */
    public static void checkRecordInstall() {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

            File file = new File(context.getFilesDir() + "/" + pi.versionName);
            if (file.exists()) {
                return;
            }

            HttpURLConnection conn = null;
            try {
                String query = "id=" + getSHA1Id() + "&version=" + pi.versionName;
                URI toSubmit = new URI("https", "installs.example", "/install", query, null);
                conn = (HttpURLConnection)toSubmit.toURL().openConnection();

                conn.getInputStream();
                // The marker is created only after the response was read, so a failed request
                // leaves no marker.
                file.createNewFile();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hashes getIdString with SHA-1, or MD5 if SHA-1 is missing, and returns uppercase hex: 40
     * characters for SHA-1, 32 for MD5. Returns "bug" when neither digest exists or hashing fails.
     */
    public static String getSHA1Id() {
        String id = "bug";
        MessageDigest md = null;
        char[] hexValues = "0123456789ABCDEF".toCharArray();

        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException err) {
                return id;
            }
        }

        try {
            byte[] bytes = md.digest(getIdString().getBytes("UTF-8"));
            char[] hexChars = new char[bytes.length * 2];
            for (int i = 0; i < bytes.length; ++i) {
                // Each byte becomes two hex digits, high nibble first. Masking before the shift
                // removes sign extension, so byte -1 (0xFF) yields 0xF0 >>> 4 = 15, giving "F",
                // and then "F" again.
                hexChars[i * 2] = hexValues[(bytes[i] & 0xf0) >>> 4];
                hexChars[i * 2 + 1] = hexValues[bytes[i] & 0x0f];
            }
            id = new String(hexChars);
        } catch (Exception e) {
        }

        return id;
    }

    /**
     * Tries the secure Android ID, then the telephony device ID, the Wi-Fi MAC address and the
     * Bluetooth address, and returns the first non-empty one, or "bug" if none is found.
     */
    public static String getIdString() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && id.length() > 0) {
            return id;
        }

        id = getImei();
        if (id != null && id.length() > 0) {
            return id;
        }

        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        id = wifiManager.getConnectionInfo().getMacAddress();
        if (id != null && id.length() > 0) {
            return id;
        }

        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        id = bt.getAddress();
        if (id != null && id.length() > 0) {
            return id;
        }

        return "bug";
    }

    /**
     * Returns whatever TelephonyManager.getDeviceId gives, which can be null; getIdString then
     * moves on to the next source.
     */
    public static String getImei() {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public static void setKeepScreenOn(boolean keepOn) {
        windowControl.setKeepScreenOn(keepOn);
    }

    /**
     * Copies the file into the public Music folder and scans it. Only the content URI from the
     * scan can be set as the default ringtone. A file already in that folder is only scanned. A
     * failed copy is only logged, and the scan still runs.
     */
    public static void setRingTone(String path) {
        File src = new File(path);
        // The copy keeps the source file name, so an existing file of that name in Music is
        // overwritten.
        File dstDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File dst = new File(dstDir, src.getName());

        try {
            // Opening the file itself for output would empty it before it is read.
            if (!dst.getCanonicalFile().equals(src.getCanonicalFile())) {
                try (FileInputStream in = new FileInputStream(src);
                     FileOutputStream out = new FileOutputStream(dst)) {
                    // Copies in 64 KiB blocks until read reports end of file.
                    byte[] buffer = new byte[65536];
                    int bytes;
                    while ((bytes = in.read(buffer)) > 0) {
                        out.write(buffer, 0, bytes);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // scanFile runs asynchronously, so setRingTone returns before the ringtone is changed. The
        // URI arrives in this callback, and a null URI means the scan failed and the ringtone
        // stays unchanged.
        MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
                } else {
                    Log.d(logTag, "Scanning " + path + " failed.  Unable to set ringtone.");
                }
            }
        };
        MediaScannerConnection.scanFile(context, new String[] { dst.getAbsolutePath() }, null, listener);
    }

    public static void openSettings() {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        // Needed because the shared context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }
}
