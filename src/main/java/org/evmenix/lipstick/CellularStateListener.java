/*
 * Keeps one CellularInfo that three telephony callbacks each update in part and then push whole to
 * LipstickBridge, so every report carries the latest technology, registration and signal values
 * together. Listening starts in the constructor, and fields that no callback has set yet keep
 * CellularInfo's defaults.
 */
package org.evmenix.lipstick;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

class CellularStateListener extends PhoneStateListener
{
    public CellularStateListener(Context context)
    {
        TelephonyManager tm = (TelephonyManager)context.
            getSystemService(Context.TELEPHONY_SERVICE);

        // Data activity is forwarded as the raw direction code, while the other three
        // subscriptions feed the shared info object.
        tm.listen(this, LISTEN_DATA_ACTIVITY |
                        LISTEN_DATA_CONNECTION_STATE |
                        LISTEN_SERVICE_STATE |
                        LISTEN_SIGNAL_STRENGTHS);
    }

    public CellularInfo getInfo()
    {
        return info;
    }

    @Override
    public void onDataActivity(int direction)
    {
        LipstickBridge.onDataActivity(direction);
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType)
    {
        // Collapses network types into short technology names: GPRS and EDGE both become egprs,
        // CDMA and IDEN are reported as gprs, and anything unlisted is unknown.
        switch (networkType)
        {
        case TelephonyManager.NETWORK_TYPE_LTE:      info.technology = "lte"; break;
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
        case TelephonyManager.NETWORK_TYPE_HSUPA:    info.technology = "hspa"; break;
        case TelephonyManager.NETWORK_TYPE_UMTS:     info.technology = "umts"; break;
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:     info.technology = "egprs"; break;
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_IDEN:     info.technology = "gprs"; break;
        default:                                     info.technology = "unknown"; break;
        }
        LipstickBridge.onCellularStateChanged(info);
    }

    @Override
    public void onServiceStateChanged(ServiceState state)
    {
        int serviceState = state.getState();

        info.operator = state.getOperatorAlphaLong();
        info.operatorShort = state.getOperatorAlphaShort();

        // Emergency-only service is reported as home registration, and any other state without
        // service becomes none.
        if (serviceState == ServiceState.STATE_IN_SERVICE)
        {
            if (state.getRoaming())
                info.registration = "roam";
            else
                info.registration = "home";
        }
        else if (serviceState == ServiceState.STATE_EMERGENCY_ONLY)
            info.registration = "home";
        else
            info.registration = "none";

        LipstickBridge.onCellularStateChanged(info);
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength strength)
    {
        if (strength.isGsm())
        {
            int value = strength.getGsmSignalStrength();

            // GSM strength is an ASU value from 0 to 31, scaled to levels 0 to 5: 31 gives 93/16 =
            // 5, 16 gives 3 and 5 gives 0. Anything above 31, such as the unknown value 99, counts
            // as no signal, and so does every non-GSM reading.
            if (value <= 31)
                info.signalLevel = value * 3 / 16;
            else
                info.signalLevel = 0; // no signal
        }
        else
            info.signalLevel = 0;

        LipstickBridge.onCellularStateChanged(info);
    }

    private CellularInfo info = new CellularInfo();
}
