/*
 * Applies fullscreen and immersive system-UI settings to an Android window and toggles its window
 * flags. The constructor reads View's system-UI flag constants by reflection into two static masks
 * shared by all instances: layout and fullscreen bits in viewFlags, hide-navigation and
 * sticky-immersive bits in immersiveFlags. currentFlags holds the combination to apply. setWindow
 * must run before any setter, since each one dereferences window. Each visibility or flag change
 * is posted to the decor view's handler rather than applied directly.
 */
package org.evmenix.lipstick;

import android.os.Build;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class WindowControl {
    private Window window;
    private int currentFlags = 0;

    private static int viewFlags = 0;
    private static int immersiveFlags = 0;

    public WindowControl(Window window)
    {
        // Reflection runs only on KitKat or later and while either static mask is still zero, so
        // later instances reuse masks already filled by an earlier one.
        if ((viewFlags == 0 || immersiveFlags == 0) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Use reflection to find out the flags to avoid Android SDK and compile time dependency.
            final String[] fields = {
                "SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION",
                "SYSTEM_UI_FLAG_FULLSCREEN",
                "SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN"
            };

            try {
                for (final String field: fields) {
                    viewFlags |= View.class.getDeclaredField(field).getInt(null);
                }

                immersiveFlags |= View.class.getDeclaredField(
                        "SYSTEM_UI_FLAG_HIDE_NAVIGATION").getInt(null);
                immersiveFlags |= View.class.getDeclaredField(
                        "SYSTEM_UI_FLAG_IMMERSIVE_STICKY").getInt(null);
            } catch (Exception e) {
                // On failure, bits read before the exception stay in the masks and the rest remain
                // unset.
                Log.w ("Qt", "Unable to reflect system UI flags.  Immersive mode won't work.");
                e.printStackTrace();
            }
        }

        // A new window starts fully immersive. Below KitKat both masks are zero, so nothing is
        // hidden.
        currentFlags = viewFlags | immersiveFlags;

        setWindow(window);
    }

    public void setWindow(Window window) {
        this.window = window;
        // Reapply the flags whenever the system UI visibility changes.
        this.window.getDecorView().setOnSystemUiVisibilityChangeListener(
            new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    // Reapplies currentFlags whenever the system changes visibility, so the chosen
                    // mode returns after the bars are revealed.
                    updateWindowFlags();
                }
            });
        updateWindowFlags();
    }

    public void setSystemToolbarVisibility(final boolean visible) {
        // The fullscreen flag is toggled only below KitKat or when the device reports a hardware
        // back key.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK))
            window.getDecorView().getHandler().post(new Runnable() {
                @Override
                public void run()
                {
                    if (visible)
                        window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    else
                        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                }
            });
    }

    public void setSystemNavigationVisibility(final boolean visible)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (visible) {
                // Only the immersive bits are removed, so the layout and fullscreen bits from
                // viewFlags stay applied while navigation shows.
                currentFlags &= ~immersiveFlags;
            }
            else {
                currentFlags |= immersiveFlags;
            }

            updateWindowFlags();
        }
    }

    public void setKeepScreenOn(final boolean keep)
    {
        window.getDecorView().getHandler().post(new Runnable() {
            @Override
            public void run()
            {
                if (keep)
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public void updateWindowFlags()
    {
        // Copied now so the posted runnable applies the flags as they were at call time.
        final int flags = currentFlags;
        final View view = window.getDecorView();
        view.getHandler().post(new Runnable() {
            @Override
            public void run() {
                view.setSystemUiVisibility(flags);
            }
        });
    }
}
