package org.evmenix.lipstick;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registers itself as soon as it is constructed. Any package install, removal, change or update is
 * forwarded without details: the native side reloads its list of apps.
 */
class PackageChangeReceiver extends BroadcastReceiver
{
    public PackageChangeReceiver(Context context)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: Uri and only match a filter with that scheme.
        filter.addDataScheme("package");

        context.registerReceiver(this, filter);
    }

    public void onReceive(Context context, Intent intent)
    {
        LipstickBridge.onPackageChange();
    }
}
