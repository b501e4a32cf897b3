/*
 * Accessibility service that turns notification-state events into entries in NotificationManager
 * on Android versions before 4.3 and stays inert on later ones. When connected, it narrows itself
 * to those events and announces itself through serviceStarted. From then on, each event that has
 * text and an attached Notification is posted under a fresh Integer key.
 */
package org.evmenix.lipstick;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

public class NotificationServiceLegacy
    extends AccessibilityService implements NotificationSource {
    public Context getContext() {
        return this;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (!this.enabled)
            return;

        if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            List<CharSequence> text = event.getText();
            boolean hasText = !text.isEmpty();

            if (hasText) {
                Notification n = (Notification)event.getParcelableData();

                if (n != null) {
                    NotificationInfo info = new NotificationInfo();
                    info.notification = n;
                    info.summary = text.get(0).toString();
                    // Platform priority runs from -2 to 2, so this gives 0 to 200: the default 0
                    // becomes 100 and the maximum 2 becomes 200.
                    info.priority = (n.priority * 50) + 100; // Scale notification priority to gravity.
                    info.userRemovable = true;
                    info.icon = n.largeIcon;
                    // Without a large icon, the small icon resource is decoded from the posting
                    // package's resources; an unknown package leaves the icon null.
                    if (info.icon == null) {
                        try {
                            Resources res = this.getPackageManager().getResourcesForApplication(
                                event.getPackageName().toString());
                            info.icon = BitmapFactory.decodeResource(res, n.icon);
                        } catch (PackageManager.NameNotFoundException e) {
                            info.icon = null;
                        }
                    }

                    // A new key for every event means updates from the same app appear as separate
                    // entries rather than replacing earlier ones.
                    Integer key = this.nextKey++;
                    NotificationManager.instance().postNotification(key, info);
                }
            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onServiceConnected() {
        if (!this.enabled)
            return;

        AccessibilityServiceInfo info = new AccessibilityServiceInfo();

        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
        // Events of this type are delivered at most once per 100 milliseconds.
        info.notificationTimeout = 100;

        this.setServiceInfo(info);
        NotificationManager.instance().serviceStarted(this);
    }

    @Override
    public void cancelNotification(Object key) {
        // Only Integer keys come from this service, and any other key is ignored.
        // removeNotification(Object) drops the entry and notifies the native side.
        if (key instanceof Integer) {
            NotificationManager.instance().removeNotification(key);
        }
    }

    // Explicitly enable only for Android < 4.3.
    private boolean enabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
    /**
     * Source of the Integer keys; it starts at 1 and only grows.
     */
    private int nextKey = 1;
}
