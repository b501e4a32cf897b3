package org.evmenix.lipstick;

import android.app.Notification;
import android.graphics.Bitmap;

/**
 * A notification as the native side shows it. notification is null for the notices that
 * NotificationManager posts itself.
 */
public class NotificationInfo {
    public Notification notification;
    public String summary;
    public String body;
    public int priority;
    public boolean userRemovable;
    public Bitmap icon;
}
