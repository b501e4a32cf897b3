package org.evmenix.lipstick;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;
import java.util.List;

/**
 * Notification source built on the notification listener service, for API 18 and up. Entries are
 * kept under the platform's notification key, so an update replaces its entry; below API 21, which
 * has no key, under the list of package, tag and id, which compares by content.
 */
public class NotificationService
    extends NotificationListenerService implements NotificationSource {
    public Context getContext() {
        return this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the system binds this service, and only for a listener the user enabled, so its
        // creation is the start on every version; onListenerConnected comes only from API 21.
        NotificationManager.instance().serviceStarted(this);
    }

    @Override
    public void onListenerConnected() {
        // From API 21, notifications posted before the listener was bound are only reported
        // through this list; earlier versions offer no such callback.
        for (StatusBarNotification sbn : getActiveNotifications()) {
            onNotificationPosted(sbn);
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Notification n = sbn.getNotification();
        NotificationInfo info = new NotificationInfo();
        info.notification = n;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            info.summary = text(n.extras, Notification.EXTRA_TITLE);
            info.body = text(n.extras, Notification.EXTRA_TEXT);
        } else if (n.tickerText != null) {
            // API 18 has no extras: the ticker is the text, as the legacy service shows it.
            info.summary = n.tickerText.toString();
        }
        // Priority -2..2 maps to 0..200, as in the legacy service.
        info.priority = (n.priority * 50) + 100; // Scale notification priority to gravity.
        info.userRemovable = sbn.isClearable();
        info.icon = n.largeIcon;
        // With no large icon, the small icon resource is decoded from the posting package's
        // resources. It stays null if that package cannot be found.
        if (info.icon == null) {
            try {
                Resources res = this.getPackageManager().getResourcesForApplication(sbn.getPackageName());
                info.icon = BitmapFactory.decodeResource(res, n.icon);
            } catch (PackageManager.NameNotFoundException e) {
                info.icon = null;
            }
        }

        NotificationManager.instance().postNotification(key(sbn), info);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        NotificationManager.instance().removeNotification(key(sbn));
    }

    @Override
    public void cancelNotification(Object key) {
        // Only String keys, and below API 21 package, tag and id lists, come from this service;
        // any other key is ignored. The platform answers a cancel with onNotificationRemoved,
        // which drops the entry.
        if (key instanceof String) {
            cancelNotification((String)key);
        } else if (key instanceof List) {
            List<?> id = (List<?>)key;
            cancelNotification((String)id.get(0), (String)id.get(1), (Integer)id.get(2));
        }
    }

    /** getKey is API 21; earlier versions name a notification by package, tag and id. */
    private static Object key(StatusBarNotification sbn) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return Arrays.asList(sbn.getPackageName(), sbn.getTag(), sbn.getId());
        }
        return sbn.getKey();
    }

    private static String text(Bundle extras, String name) {
        CharSequence text = extras.getCharSequence(name);
        return text == null ? null : text.toString();
    }
}
