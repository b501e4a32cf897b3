package org.evmenix.lipstick;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registers itself as soon as it is constructed. Adapter and connection changes are both forwarded
 * as the pair (Bluetooth on, a device connected); while Bluetooth is off no device counts as
 * connected.
 */
class BluetoothStateReceiver extends BroadcastReceiver
{
    private boolean enabled;
    private boolean connected;

    public BluetoothStateReceiver(Context context)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);

        context.registerReceiver(this, filter);

        // Connection changes alone don't tell whether the adapter is on, so start from its state.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        enabled = adapter != null && adapter.isEnabled();
    }

    public void onReceive(Context context, Intent intent)
    {
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            enabled = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.STATE_OFF) == BluetoothAdapter.STATE_ON;
        } else {
            connected = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
                BluetoothAdapter.STATE_DISCONNECTED) == BluetoothAdapter.STATE_CONNECTED;
        }

        if (!enabled) {
            connected = false;
        }

        LipstickBridge.onBluetoothStateChanged(enabled, connected);
    }
}
