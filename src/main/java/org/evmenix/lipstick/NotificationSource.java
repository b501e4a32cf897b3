package org.evmenix.lipstick;

import android.content.Context;

/** A service that feeds notifications into NotificationManager and can cancel them again. */
interface NotificationSource {
    Context getContext();

    /** Cancels the notification posted under key; keys the source does not own are ignored. */
    void cancelNotification(Object key);
}
