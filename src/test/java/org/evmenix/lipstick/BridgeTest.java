/*
 * Runs the calls the native UI makes into LipstickBridge under Robolectric, and checks the results
 * through the shadows of the package, activity, audio, vibrator, wallpaper and telephony managers.
 * Two shadows supply platform behaviour the tests depend on: a media scanner that reports a fixed
 * content Uri, and an audio manager whose adjustVolume moves the music stream. The helpers
 * install, handles and handlesGeo register packages and intent filters before a test queries the
 * bridge, and DeviceEventsTest.task supplies running tasks.
 */
package org.evmenix.lipstick;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.media.*;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import android.telephony.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;

/** The calls the native UI makes into LipstickBridge, after setContext with the application. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BridgeTest.ScanningMediaScanner.class, BridgeTest.SteppingAudioManager.class })
public class BridgeTest {
    private Application app;
    private PackageManager pm;
    private ActivityManager am;

    /** The media scanner's part, which Robolectric leaves out: a scanned file gets a content Uri. */
    @Implements(MediaScannerConnection.class)
    public static class ScanningMediaScanner {
        /**
         * Calls the listener at once, on the calling thread, with the first path and a fixed Uri.
         * The ringtone test expects that same Uri as the default ringtone.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener listener) {
            if (listener != null) {
                listener.onScanCompleted(paths[0], Uri.parse("content://media/external/audio/media/9"));
            }
        }
    }

    /** The platform's part of adjustVolume, which Robolectric leaves out: one step of the music stream. */
    @Implements(AudioManager.class)
    public static class SteppingAudioManager extends ShadowAudioManager {
        /**
         * Routes the generic volume call to STREAM_MUSIC. In volumeAndRinger, adjustVolume(1)
         * therefore takes the music volume from 9 to 10, and adjustVolume(-1) takes it back to 9.
         */
        @Implementation
        protected void adjustVolume(int direction, int flags) {
            adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, flags);
        }
    }

    @Before
    public void start() throws Exception {
        // Runs before every test, so these fields always refer to the application of the current
        // test.
        app = FreshProcess.start();
        pm = app.getPackageManager();
        am = (ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE);
    }

    // Registers a package whose label is the given non-localized string. Only a launchable package
    // also gets a MAIN activity in the LAUNCHER category, and installedApps expects
    // com.example.service, which lacks it, to be left out.
    private void install(String packageName, String label, boolean launchable) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.versionName = "1.0";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(pi);
        if (launchable) {
            handles(packageName, new IntentFilter(Intent.ACTION_MAIN), Intent.CATEGORY_LAUNCHER);
        }
    }

    // Declares an activity named packageName + ".Main" that handles filter with one added
    // category. A second filter for the same package reuses that activity through
    // addActivityIfNotPresent. The returned ActivityInfo lets a test change the activity's flags.
    private ActivityInfo handles(String packageName, IntentFilter filter, String category) {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        ActivityInfo info = shadowOf(pm).addActivityIfNotPresent(main);
        filter.addCategory(category);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
        return info;
    }

    // A VIEW handler for geo: URIs in the DEFAULT category, which
    // PackageManager.MATCH_DEFAULT_ONLY queries require.
    private void handlesGeo(String packageName) {
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addDataScheme("geo");
        handles(packageName, view, Intent.CATEGORY_DEFAULT);
    }

    @Test
    public void installedApps() {
        install("com.example.maps", "Google Maps", true);
        install("com.example.settings", "Google Settings", true);
        install("com.example.service", "Service", false);
        List<String> apps = new ArrayList<String>();
        for (InstalledAppInfo app : LipstickBridge.getInstalledApps()) {
            apps.add(app.appLabel + " " + app.packageName);
        }
        // The launcher's own package comes first, then the installed ones in order. "Google Maps"
        // is expected as "Maps", while "Google Settings" keeps its full label.
        assertEquals(Arrays.asList("Launcher com.valnolor.launcher.stella", "Maps com.example.maps",
                "Google Settings com.example.settings"), apps);
        assertEquals("Maps", LipstickBridge.getAppTitle("com.example.maps"));
        // A package that was never installed yields null for both its title and its icon.
        assertNull(LipstickBridge.getAppTitle("com.example.unknown"));
        assertNull(LipstickBridge.getAppIcon("com.example.unknown"));
    }

    @Test
    public void launching() {
        handlesGeo("com.example.maps");
        assertEquals("com.example.maps", LipstickBridge.resolveIntent(Intent.ACTION_VIEW, "geo:0,0", ""));
        // Two handlers and no default: the platform resolves to its "android" chooser.
        handlesGeo("com.example.atlas");
        shadowOf(pm).setShouldShowActivityChooser(true);
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0"));
        // The expected package comes from the package manager's own query rather than being
        // written out, so the check follows whichever handler Robolectric lists first.
        assertEquals(pm.queryIntentActivities(geo, PackageManager.MATCH_DEFAULT_ONLY).get(0).activityInfo.packageName,
                LipstickBridge.resolveIntent(Intent.ACTION_VIEW, "geo:0,0", ""));

        install("com.example.game", "Game", true);
        shadowOf(am).setTasks(Arrays.asList(DeviceEventsTest.task(8, "com.example.game")));
        LipstickBridge.closeApp("com.example.game");
        LipstickBridge.launchApplication("com.example.game");
        // launchApplication starts an activity in the game's package even right after closeApp on
        // it, and getRunningApps still lists one task.
        assertEquals("com.example.game", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(1, LipstickBridge.getRunningApps().length);

        // The action and the URI string must reach the started intent unchanged, as the two checks
        // below read them back.
        LipstickBridge.launchIntent(Intent.ACTION_VIEW, "geo:1,2");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("geo:1,2", started.getDataString());
    }

    @Test
    public void tasks() {
        // This activity is marked FLAG_EXCLUDE_FROM_RECENTS, and its task, 12, is expected to
        // carry the category "hidden". Mail's task has no such flag and carries null.
        ActivityInfo hidden = handles("com.example.hidden", new IntentFilter(Intent.ACTION_MAIN), Intent.CATEGORY_DEFAULT);
        hidden.flags |= ActivityInfo.FLAG_EXCLUDE_FROM_RECENTS;
        // The flag was changed on the returned ActivityInfo after registration, so it is written
        // back to the shadow package manager here.
        shadowOf(pm).addOrUpdateActivity(hidden);
        shadowOf(am).setTasks(Arrays.asList(DeviceEventsTest.task(11, "com.example.mail"),
                DeviceEventsTest.task(12, "com.example.hidden"), DeviceEventsTest.task(13, app.getPackageName())));

        // Tasks keep the order they were given in. Index 1 is task 12, the first task (11) is the
        // topmost, and the launcher's own task, 13, is both listed and returned by getOwnTaskId.
        RunningAppInfo[] apps = LipstickBridge.getRunningApps();
        assertEquals(3, apps.length);
        assertEquals(12, apps[1].taskId);
        assertEquals("hidden", apps[1].category);
        assertNull(apps[0].category);
        assertEquals(11, LipstickBridge.getTopmostTaskId());
        assertEquals(13, LipstickBridge.getOwnTaskId());

        // closeApp is checked through the package the shadow records as moved to the background.
        // The next listing then has one task fewer: 2 of 3.
        LipstickBridge.closeApp("com.example.mail");
        assertEquals("com.example.mail", shadowOf(am).getBackgroundPackage());
        assertEquals(2, LipstickBridge.getRunningApps().length);
        LipstickBridge.activateApp(12);
    }

    @Test
    public void volumeAndRinger() {
        AudioManager audio = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
        // Different ring and music volumes, 3 and 9, show which stream getVolume reads: the ring
        // stream while no music plays, and the music stream once isMusicActive is true.
        // getMaxVolume follows the same stream.
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        assertEquals(3, LipstickBridge.getVolume());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), LipstickBridge.getMaxVolume());
        shadowOf(audio).setIsMusicActive(true);
        assertEquals(9, LipstickBridge.getVolume());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), LipstickBridge.getMaxVolume());
        LipstickBridge.adjustVolume(1);
        assertEquals(10, LipstickBridge.getVolume());
        LipstickBridge.adjustVolume(-1);
        assertEquals(9, LipstickBridge.getVolume());

        LipstickBridge.setSilent(true);
        // setSilent(true) puts the ringer in vibrate mode, not silent mode, and getSilent still
        // reports that as silent.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertTrue(LipstickBridge.getSilent());
        LipstickBridge.setSilent(false);
        assertFalse(LipstickBridge.getSilent());
    }

    @Test
    public void feedbackVibratesAndPlays() {
        // soundPool is a private static field of LipstickBridge. The test holds its shadow's
        // playedSounds list by reference, so later size checks see sounds played after this line.
        ShadowSoundPool pool = Shadow.extract(ReflectionHelpers.getStaticField(LipstickBridge.class, "soundPool"));
        List<?> played = ReflectionHelpers.getField(pool, "playedSounds");
        Vibrator vibrator = (Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE);
        LipstickBridge.playNgf("pulldown_highlight", 100);
        // The pattern is 0 ms off, then six 5 ms pulses separated by 20 ms gaps: 6 × 5 + 5 × 20 =
        // 130 ms in all. A repeat of -1 means it plays once.
        assertArrayEquals(new long[] {0, 5, 20, 5, 20, 5, 20, 5, 20, 5, 20, 5}, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());
        assertEquals(1, played.size());

        // Clears the recorded pattern so the next check sees only what the unknown event does: no
        // vibration, and the sound count stays at 1.
        ShadowVibrator.reset();
        LipstickBridge.playNgf("ringtone_unknown", 100);
        assertNull(shadowOf(vibrator).getPattern());
        assertEquals(1, played.size());
    }

    @Test
    public void status() {
        ContentResolver settings = app.getContentResolver();
        assertFalse(LipstickBridge.isFlightModeEnabled());
        Settings.System.putInt(settings, Settings.System.AIRPLANE_MODE_ON, 1);
        assertTrue(LipstickBridge.isFlightModeEnabled());
        Settings.System.putString(settings, Settings.System.TIME_12_24, "24");
        assertEquals("24", LipstickBridge.getTimeFormat());
        Settings.System.putString(settings, Settings.System.TIME_12_24, "12");
        assertEquals("12", LipstickBridge.getTimeFormat());

        // An unset scale gives 1000 ms and a scale of 0.5 gives 500 ms, so the delay is 1000 ms
        // times the scale. A scale of 0, however, gives 200 ms rather than 0.
        assertEquals(1000, LipstickBridge.getTransitionDelay());
        Settings.System.putFloat(settings, Settings.System.TRANSITION_ANIMATION_SCALE, 0.5f);
        assertEquals(500, LipstickBridge.getTransitionDelay());
        Settings.System.putFloat(settings, Settings.System.TRANSITION_ANIMATION_SCALE, 0f);
        assertEquals(200, LipstickBridge.getTransitionDelay());

        assertEquals("Create ambience", LipstickBridge.getStringResource("create_ambience_label"));
        // An unknown resource name comes back as the name itself.
        assertEquals("no_such_string", LipstickBridge.getStringResource("no_such_string"));
        assertEquals("com.valnolor.launcher.stella", LipstickBridge.getOwnPackageName());
        LipstickBridge.openSettings();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void wallpaperIsSetOnItsOwnThread() throws Exception {
        Bitmap wallpaper = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // setWallpaper returns before the wallpaper is stored. The test therefore polls up to 100
        // times at 20 ms intervals, about two seconds, before comparing pixels with sameAs.
        LipstickBridge.setWallpaper(wallpaper);
        ShadowWallpaperManager wm = shadowOf(WallpaperManager.getInstance(app));
        for (int i = 0; i < 100 && wm.getBitmap(WallpaperManager.FLAG_SYSTEM) == null; i++) {
            Thread.sleep(20);
        }
        assertTrue(wallpaper.sameAs(wm.getBitmap(WallpaperManager.FLAG_SYSTEM)));
    }

    @Test
    public void debugDumps() throws Exception {
        ServiceState state = new ServiceState();
        state.setOperatorName("Example Telecom", "ExTel", "24405");
        shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(state);
        String dump = LipstickBridge.createDebugDump();
        // (?s) lets .* span lines. The sections must appear in this order, with the cellular
        // section built from the ServiceState above and registration "none". The dump must end
        // right after the running_tasks header, because no tasks are set.
        assertTrue(dump, dump.matches("(?s)\\[---rich-core: system_information---]\n.*system_settings.*"
                + "cellular_state---]\nOperator: Example Telecom\nOperator short: ExTel\nRegistration: none\n.*"
                + "logcat.*installed_packages.*package com.valnolor.launcher.stella\n.*running_tasks---]\n"));

        handles("com.example.maps", new IntentFilter(Intent.ACTION_SEND), Intent.CATEGORY_DEFAULT);
        handles("com.example.mail", new IntentFilter(Intent.ACTION_SEND), Intent.CATEGORY_DEFAULT);
        // With two SEND handlers, resolveActivity may pick either one; "com.example.ma" matches
        // both. Each queryIntentActivities entry must be followed by exactly two lines.
        String intents = LipstickBridge.createIntentDebugDump(Intent.ACTION_SEND, "", "");
        assertTrue(intents, intents.matches("  resolveActivity result\n    package com.example.ma.*\n.*"
                + "\n  queryIntentActivities result \\[0]\n.*\n.*\n  queryIntentActivities result \\[1]\n.*\n.*\n"));

        // As on a device, the public folders stand in the external storage root.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // The returned path is relative to external storage: a timestamped name in Download. The
        // file must hold the dump as UTF-8.
        String path = LipstickBridge.saveDebugDump(dump);
        assertTrue(path, path.matches("Download/LipstickDebug_\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.txt"));
        assertEquals(dump, new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), path).toPath()), "UTF-8"));
    }

    @Test
    public void ids() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", LipstickBridge.getIdString());
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest("9774d56d682e549c".getBytes("UTF-8"));
        // getSHA1Id is the SHA-1 of the id's UTF-8 bytes written as 40 upper-case hex digits.
        // Signum 1 keeps the BigInteger positive, and %040X restores any leading zeros.
        assertEquals(String.format("%040X", new BigInteger(1, sha1)), LipstickBridge.getSHA1Id());

        // Without ANDROID_ID: the device id, then the Wi-Fi MAC.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        TelephonyManager tm = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("356938035643809");
        assertEquals("356938035643809", LipstickBridge.getIdString());
        shadowOf(tm).setDeviceId(null);
        assertEquals("02:00:00:00:00:00", LipstickBridge.getIdString());
    }

    @Test
    public void ringtone() throws Exception {
        File tone = new File(app.getCacheDir(), "chime.ogg");
        Files.write(tone.toPath(), new byte[] {1, 2, 3});
        // The first call passes a file in the cache directory. It must leave a copy with the same
        // name in the public Music folder, because the copy read below has to hold its three
        // bytes.
        LipstickBridge.setRingTone(tone.getPath());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "chime.ogg");
        // The second call passes the copy's own path. Its bytes must survive, and the default
        // ringtone must become the Uri that ScanningMediaScanner reports.
        LipstickBridge.setRingTone(copy.getPath());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
        assertEquals(Uri.parse("content://media/external/audio/media/9"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
