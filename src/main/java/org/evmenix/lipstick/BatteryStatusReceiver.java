/*
 * Registers itself for battery-change broadcasts when constructed and reports each update to
 * LipstickBridge as a whole percentage together with the raw plug state.
 */
package org.evmenix.lipstick;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

class BatteryStatusReceiver extends BroadcastReceiver
{
    public BatteryStatusReceiver(Context context)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);

        context.registerReceiver(this, filter);
    }

    public void onReceive(Context context, Intent intent)
    {
        // Missing extras fall back to 50 of 100 and AC power, and the integer division truncates,
        // so level 37 of scale 50 gives 74.
        int level = intent.getIntExtra("level", 50),
            scale = intent.getIntExtra("scale", 100),
            plugged = intent.getIntExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC);

        LipstickBridge.onBatteryStatus(level * 100 / scale, plugged);
    }
}
