/*
 * Builds a new ConnectivityInfo from the active network at the moment of each connectivity
 * broadcast and passes it to LipstickBridge.onConnectivityChanged. The broadcast's own extras are
 * not read.
 */
package org.evmenix.lipstick;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/**
 * Registers itself as soon as it is constructed. Every connectivity broadcast is forwarded as the
 * state of the active network, read afresh from ConnectivityManager.
 */
class ConnectivityReceiver extends BroadcastReceiver
{
    public ConnectivityReceiver(Context context)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        context.registerReceiver(this, filter);
    }

    public void onReceive(Context context, Intent intent)
    {
        ConnectivityManager cm = (ConnectivityManager)context.
            getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null here means there is no active network. That case is reported as type "none" and not
        // connected.
        NetworkInfo network = cm.getActiveNetworkInfo();
        ConnectivityInfo info = new ConnectivityInfo();

        if (network != null) {
            // Locale.ROOT makes the lower-casing the same in every device language, so "WIFI"
            // always becomes "wifi".
            info.type = network.getTypeName().toLowerCase(Locale.ROOT);
            info.connected = network.isConnected();
        } else {
            info.type = "none";
            info.connected = false;
        }

        LipstickBridge.onConnectivityChanged(info);
    }
}
