/*
 * Checks the notifications the native UI receives through LipstickBridge: the notice shown when no
 * source is connected, the accessibility-based legacy service below API 18 and the notification
 * listener service. Each test starts from a fresh bridge with notice 1 present and an empty event
 * list. Each source's notifications get new ids in order after the notices, 2, 3 and so on. The
 * test notification has priority 1, which the bridge reports as 150, and its small icon resource
 * is 48 pixels wide.
 */
package org.evmenix.lipstick;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

/** The notifications the native UI shows, from NotificationManager and its sources. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Application app;
    private List<String> events = ShadowLipstickNativeMethods.events;

    @Before
    public void start() throws Exception {
        // The start has already posted notice 1 and then cleared the events, so tests see only
        // what happens afterwards.
        app = FreshProcess.start();
    }

    private Notification notification() {
        Notification n = new Notification();
        n.priority = 1;
        n.icon = com.valnolor.launcher.stella.R.drawable.icon;
        // Its content intent carries an action the tests look for in the next started activity.
        n.contentIntent = PendingIntent.getActivity(app, 0, new Intent("com.example.OPEN_MAIL"), PendingIntent.FLAG_IMMUTABLE);
        return n;
    }

    @Test
    public void disabledNoticeAndIds() {
        assertArrayEquals(new int[] {1}, LipstickBridge.getNotificationIds());
        assertFalse(LipstickBridge.getNotification(1).userRemovable);
        assertFalse(LipstickBridge.isNotificationServiceRunning());
        // Invoking the disabled notice opens the notification listener settings.
        LipstickBridge.invokeNotificationAction(1);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(app).getNextStartedActivity().getAction());

        // Removing a key that was never posted is ignored and sends no event.
        NotificationManager.instance().removeNotification("unknown");
        assertTrue(events.isEmpty());
    }

    @Test
    public void legacyServiceBelowApi18() {
        int sdk = Build.VERSION.SDK_INT;
        // The legacy service is created and connected as on API 17. SDK_INT is restored in finally
        // so later tests in the shared sandbox see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
        NotificationServiceLegacy legacy;
        try {
            legacy = Robolectric.buildService(NotificationServiceLegacy.class).create().get();
            legacy.onServiceConnected();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(LipstickBridge.isNotificationServiceRunning());
        // Connecting replaces notice 1 with the "limited" notice 2.
        assertEquals(Arrays.asList("onNotificationRemoved 1", "onNotificationPosted 2"), events);
        assertEquals("Notifications are limited", LipstickBridge.getNotification(2).summary);

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.getText().add("Lunch at one?");
        event.setPackageName(app.getPackageName());
        event.setParcelableData(notification());
        // The event's first text becomes the summary, and the attached notification gives the
        // priority and icon; it is posted as id 3.
        legacy.onAccessibilityEvent(event);
        NotificationInfo info = LipstickBridge.getNotification(3);
        assertEquals("Lunch at one?", info.summary);
        assertEquals(150, info.priority);
        assertEquals(48, LipstickBridge.getNotificationIcon(3).getWidth());   // the small icon's resource

        LipstickBridge.removeNotification(3);
        assertEquals("onNotificationRemoved 3", events.get(events.size() - 1));

        Bitmap large = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ((Notification)event.getParcelableData()).largeIcon = large;
        // Sent again with a large icon set, the same event posts a new id 4 whose icon is that
        // very Bitmap instead of the small resource.
        legacy.onAccessibilityEvent(event);
        assertSame(large, LipstickBridge.getNotificationIcon(4));

        // From API 18 on, the listener service is the source and this one posts nothing.
        events.clear();
        // A legacy service created at the real SDK level, which is 18 or higher, ignores the
        // event.
        Robolectric.buildService(NotificationServiceLegacy.class).create().get().onAccessibilityEvent(event);
        assertTrue(events.isEmpty());
    }

    @Test
    public void listenerService() {
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // Creating the listener service removes notice 1 before anything is posted.
        assertEquals(Arrays.asList("onNotificationRemoved 1"), events);
        Notification mail = notification();
        mail.extras.putCharSequence(Notification.EXTRA_TITLE, "Ann");
        mail.extras.putCharSequence(Notification.EXTRA_TEXT, "Lunch at one?");
        shadowOf(service).addActiveNotification("com.valnolor.launcher.stella", 3, mail);
        StatusBarNotification sbn = service.getActiveNotifications()[0];
        // Connecting posts each notification already active, here as id 2, with EXTRA_TITLE as the
        // summary and EXTRA_TEXT as the body.
        service.onListenerConnected();
        assertEquals(Arrays.asList("onNotificationRemoved 1", "onNotificationPosted 2"), events);
        NotificationInfo info = LipstickBridge.getNotification(2);
        assertEquals("Ann", info.summary);
        assertEquals("Lunch at one?", info.body);
        assertEquals(150, info.priority);
        assertEquals(48, info.icon.getWidth());   // the small icon's resource

        LipstickBridge.invokeNotificationAction(2);
        assertEquals("com.example.OPEN_MAIL", shadowOf(app).getNextStartedActivity().getAction());
        // Removing through the bridge cancels it in the service but sends no event by itself; the
        // removed event comes only from the platform's callback, as the third event.
        LipstickBridge.removeNotification(2);
        assertEquals(0, service.getActiveNotifications().length);
        // The platform's answer to the cancel.
        service.onNotificationRemoved(sbn);
        assertEquals("onNotificationRemoved 2", events.get(2));
    }

    @Test
    public void listenerServiceBelowApi21() {
        // API 19 has no notification key.
        StatusBarNotification sbn = new StatusBarNotification("com.example.mail", null, 3, "inbox", 0, 0, 0,
                notification(), android.os.Process.myUserHandle(), 0) {
            @Override
            public String getKey() {
                // NoSuchMethodError is what calling getKey gives on a platform that lacks it, so
                // the service must identify the notification another way.
                throw new NoSuchMethodError();
            }
        };
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
            service.onNotificationPosted(sbn);
            service.onNotificationPosted(sbn);
            service.onNotificationRemoved(sbn);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Posting the same notification twice keeps id 2, and the removal finds that id.
        assertEquals(Arrays.asList("onNotificationRemoved 1", "onNotificationPosted 2", "onNotificationPosted 2",
                "onNotificationRemoved 2"), events);
    }
}
