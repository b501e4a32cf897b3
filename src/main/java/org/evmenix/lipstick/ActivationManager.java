package org.evmenix.lipstick;

import android.app.ActivityManager;
import android.content.Context;

/** Brings a running task back to the front when the user picks it in the native UI. */
class ActivationManager
{
    private Context context;

    public ActivationManager(Context context)
    {
        this.context = context;
    }

    public void activateApp(int taskId)
    {
        ActivityManager am = (ActivityManager)context.
            getSystemService(Context.ACTIVITY_SERVICE);
        am.moveTaskToFront(taskId, 0);
    }
}
