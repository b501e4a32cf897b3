package org.evmenix.lipstick;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Started on screen-on when the launcher replaces the lock screen: its window asks the system to
 * dismiss the keyguard, and it finishes as soon as it is in front.
 */
public class DismissKeyguard extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        finish();
    }
}
