/*
 * Starts LauncherActivity as Android does and checks what it forwards to the native UI and how it
 * changes its window when LipstickBridge asks. Before each test the statics are reset and the
 * activity is fully set up, and the native events are read from the shadow's shared list. The
 * window changes are read only after the main looper has run its pending tasks.
 */
package org.evmenix.lipstick;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.os.*;
import android.view.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

/** LauncherActivity as Android starts it, and the window calls the native UI makes on it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * This is the shadow's static list, so it keeps the events of activity setup until a test
     * clears it.
     */
    private List<String> events = ShadowLipstickNativeMethods.events;
    private ActivityController<LauncherActivity> launcher;

    @Before
    public void start() throws Exception {
        FreshProcess.reset();
        launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private int systemUi() {
        // Runs pending main-looper tasks first, so a visibility change asked for through
        // LipstickBridge is applied before the flags are read.
        idle();
        return launcher.get().getWindow().getDecorView().getSystemUiVisibility();
    }

    @Test
    public void startResumesAndPostsTheDisabledNotice() {
        // Setup alone posts notice 1 and then resumes, and the window starts with both bars hidden
        // and immersive-sticky set.
        assertEquals(Arrays.asList("onNotificationPosted 1", "onResume"), events);
        assertEquals("Notifications are disabled", LipstickBridge.getNotification(1).summary);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, systemUi());

        launcher.pause();
        assertEquals("onPause", events.get(events.size() - 1));
    }

    @Test
    public void homeAndBackKeys() {
        events.clear();
        // A HOME intent reaching the running activity counts as a home press. Back is forwarded
        // and does not finish the launcher.
        launcher.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        launcher.get().onBackPressed();
        assertEquals(Arrays.asList("onHomePressed", "onBackPressed"), events);
        assertFalse(launcher.get().isFinishing());
    }

    @Test
    public void sharedImageCreatesAmbience() {
        events.clear();
        // A shared image without EXTRA_STREAM sends nothing; with one, its URI string names the
        // ambience.
        launcher.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png"));
        assertTrue(events.isEmpty());
        launcher.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/7")));
        assertEquals(Arrays.asList("createAmbience content://media/external/images/7"), events);
    }

    @Test
    public void windowFlags() {
        // Showing navigation drops HIDE_NAVIGATION and IMMERSIVE_STICKY from the starting flags.
        LipstickBridge.setSystemNavigationVisibility(true);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, systemUi());

        Window window = launcher.get().getWindow();
        LipstickBridge.setKeepScreenOn(true);
        idle();
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        LipstickBridge.setKeepScreenOn(false);
        idle();
        assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        int sdk = Build.VERSION.SDK_INT;
        // At API 18 toolbar visibility is expected through FLAG_FORCE_NOT_FULLSCREEN rather than
        // the system UI flags. SDK_INT is put back in finally because the sandbox, and so this
        // static, is shared by every test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            LipstickBridge.setSystemToolbarVisibility(true);
            idle();
            assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
            LipstickBridge.setSystemToolbarVisibility(false);
            idle();
            assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
