/*
 * Keeps the app's notifications in two maps and reports each post or removal to LipstickBridge by
 * id. One map goes from a caller-chosen key to an entry holding a numeric id and the content; the
 * other goes from that id back to the key. A lazily created single instance starts with a
 * non-removable notice that notifications are disabled, and a NotificationSource replaces that
 * notice by calling serviceStarted. Sources post under their own keys, while removal by id is
 * routed back through the source's cancelNotification.
 */
package org.evmenix.lipstick;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

class NotificationManager {
    public static final String NOTIFICATIONS_DISABLED_KEY =
        "NOTIFICATIONS_DISABLED";
    public static final String NOTIFICATIONS_PARTIAL_SUPPORT_KEY =
        "NOTIFICATIONS_PARTIAL_SUPPORT";
    public static final String NOTIFICATIONS_NOT_SUPPORTED_KEY =
        "NOTIFICATIONS_NOT_SUPPORTED";

    private static NotificationManager _instance = null;
    private NotificationSource service = null;

    /**
     * Created on first use; that first call also posts the disabled notice, which therefore gets
     * id 1.
     */
    public static NotificationManager instance() {
        if (_instance == null)
            _instance = new NotificationManager();
        return _instance;
    }

    /**
     * Field initializers run before this body, so the maps and nextId are ready when the notice is
     * posted.
     */
    NotificationManager() {
        NotificationInfo info = new NotificationInfo();

        info.summary = LipstickBridge.getStringResource("notifications_disabled_summary");
        info.body = LipstickBridge.getStringResource("notifications_disabled_body");
        info.userRemovable = false;
        postNotification(NOTIFICATIONS_DISABLED_KEY, info);
    }

    public void serviceStarted(NotificationSource service)
    {
        this.service = service;

        // Remove NOTIFICATIONS_DISABLED notification.
        removeNotification(NOTIFICATIONS_DISABLED_KEY);

        // Android < 4.3 uses Accessibility service for notifications, which is
        // limited in its functionality.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // This older path posts a second fixed notice, whose text is read with the service's
            // own context.
            NotificationInfo info = new NotificationInfo();
            Context context = this.service.getContext();

            info.summary = LipstickBridge.getStringResource("limited_notifications_summary", context);
            info.body = LipstickBridge.getStringResource("limited_notifications_body", context);
            info.userRemovable = false;
            postNotification(NOTIFICATIONS_PARTIAL_SUPPORT_KEY, info);
        }
    }

    public boolean isServiceRunning() {
        return service != null;
    }

    public void postNotification(Object key, NotificationInfo info) {
        ManagedNotification mn;

        // Posting an existing key keeps its id and replaces the content, so a key posted twice
        // keeps id 1 and is reported as posted both times.
        if (this.notifications.containsKey(key)) {
            mn = this.notifications.get(key);
        }
        else {
            mn = new ManagedNotification();
            // Ids only grow and are never reused, even after removal.
            mn.id = nextId++;
            this.notifications.put(key, mn);
            this.idMapping.put(mn.id, key);
        }

        mn.info = info;
        LipstickBridge.onNotificationPosted(mn.id);
    }

    public void removeNotification(Object key) {
        int id;

        // Unknown keys are ignored without any report.
        if (this.notifications.containsKey(key)) {
            id = this.notifications.get(key).id;
            this.notifications.remove(key);
            this.idMapping.remove(id);

            LipstickBridge.onNotificationRemoved(id);
        }
    }

    public NotificationInfo getNotification(int id) {
        // An unknown id gives a null key, the lookup then finds nothing, and null is returned.
        Object key = this.idMapping.get(id);
        ManagedNotification mn = this.notifications.get(key);

        return mn == null ? null : mn.info;
    }

    public int[] getNotificationIds() {
        // Ids come out in HashMap iteration order, not in posting order.
        int[] ids = new int[this.idMapping.size()];

        int i = 0;
        for (int id: this.idMapping.keySet()) {
            ids[i++] = id;
        }

        return ids;
    }

    public Bitmap getNotificationIcon(int id) {
        NotificationInfo notification = getNotification(id);

        return notification == null ? null : notification.icon;
    }

    public void invokeNotificationAction(int id) {
        Object key = this.idMapping.get(id);

        // The "disabled" notice carries no platform Notification. Invoking it opens the settings
        // screen for the notification source this Android version uses. An unknown id gives a
        // null key, which finds no entry below.
        if (NOTIFICATIONS_DISABLED_KEY.equals(key)) {
            openNotificationAccessSettings();
        } else {
            ManagedNotification mn = this.notifications.get(key);
            // Entries without a platform Notification, such as the notices posted here, and
            // notifications without a content intent do nothing. A cancelled PendingIntent is
            // ignored.
            if (mn != null && mn.info.notification != null &&
                mn.info.notification.contentIntent != null) {
                try {
                    mn.info.notification.contentIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    return;
                }
            }
        }
    }

    public void openNotificationAccessSettings() {
        String action;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            action = "android.settings.ACCESSIBILITY_SETTINGS";
        else
            action = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";

        Intent intent = new Intent(action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LipstickBridge.getContext().startActivity(intent);
    }

    public void removeNotification(int id) {
        Object key = this.idMapping.get(id);

        // This does not remove the entry itself; the source decides. NotificationServiceLegacy
        // drops only Integer keys, so the String-keyed notices posted here cannot be removed this
        // way.
        if (key != null)
            service.cancelNotification(key);
    }

    static class ManagedNotification {
        public int id;
        public NotificationInfo info;
    }

    /**
     * Both maps must change together, and each entry in one has exactly one partner in the other.
     */
    private Map<Object, ManagedNotification> notifications = new HashMap<Object, ManagedNotification>();
    private Map<Integer, Object> idMapping = new HashMap<Integer, Object>();
    int nextId = 1;
}
