/*
 * Sends broadcasts, or calls listener callbacks directly, and compares the native calls that
 * follow with ShadowLipstickNativeMethods.events, where each call appears as one string of its
 * name and arguments. Tests that compare the whole list expect it to be empty when they start; the
 * others check only the last entry.
 */
package org.evmenix.lipstick;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.*;
import android.os.*;
import android.telephony.*;
import android.view.*;
import android.widget.ImageView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

/** The device's broadcasts and callbacks, as the receivers that setContext registers forward them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {
    private Application app;
    private List<String> events = ShadowLipstickNativeMethods.events;

    @Before
    public void start() throws Exception {
        app = FreshProcess.start();
    }

    /**
     * A sent broadcast is delivered only when the main looper runs. Idling the looper here runs
     * the receivers before the caller asserts.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last() {
        return events.get(events.size() - 1);
    }

    /**
     * A task whose base and top activity are both packageName + ".Main". BridgeTest uses it too.
     */
    static ActivityManager.RunningTaskInfo task(int id, String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = id;
        task.baseActivity = new ComponentName(packageName, packageName + ".Main");
        task.topActivity = task.baseActivity;
        return task;
    }

    /**
     * The views currently added through the window manager. This is how peekOverlay sees
     * PeekOverlay add and remove its view.
     */
    static List<View> windows(Context context) {
        return ((ShadowWindowManagerImpl)Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void battery() {
        // Level 150 on a scale of 200 arrives as 75 percent, and the plugged value is passed
        // through unchanged.
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 150).putExtra("scale", 200)
                .putExtra("plugged", BatteryManager.BATTERY_PLUGGED_USB));
        assertEquals(Arrays.asList("onBatteryStatus 75 " + BatteryManager.BATTERY_PLUGGED_USB), events);
    }

    @Test
    public void screenOnKeyguardAndDismiss() {
        KeyguardManager kgm = (KeyguardManager)app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(kgm).setKeyguardLocked(true);
        shadowOf(kgm).setIsKeyguardSecure(true);
        ActivityManager am = (ActivityManager)app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Arrays.asList(task(3, "com.example.other")));
        // Lock-screen replacement is switched on in the shadow's settings. With a locked, secure
        // keyguard and another app on top, screen-on must start DismissKeyguard.
        ShadowLipstickNativeMethods.settings.put("/desktop/lipstick-jolla-home/replace_lockscreen", true);

        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals("onScreenStateChanged true", last());
        assertEquals(DisplayEventReceiver.KEYGUARD_TYPE_SECURE, LipstickBridge.getKeyguardType());
        assertEquals(DismissKeyguard.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The launcher itself on top: the keyguard is left alone.
        shadowOf(am).setTasks(Arrays.asList(task(4, app.getPackageName())));
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(app).getNextStartedActivity());
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals("onScreenStateChanged false", last());
    }

    @Test
    public void rotationIsForwardedOncePerChange() {
        shadowOf(((WindowManager)app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(1);
        // Two broadcasts with the rotation unchanged at 1 produce one event, so only a change is
        // forwarded.
        send(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        send(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        assertEquals(Arrays.asList("onScreenRotationChanged 1"), events);
    }

    @Test
    public void packageAdded() {
        // Package broadcasts need a package: Uri to match the receiver's filter.
        send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
        assertEquals(Arrays.asList("onPackageChange"), events);
    }

    @Test
    public void cellular() {
        TelephonyManager tm = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_IN_SERVICE);
        state.setRoaming(true);
        state.setOperatorName("Example Telecom", "ExTel", "24405");
        shadowOf(tm).setServiceState(state);
        String cell = "onCellularStateChanged Example Telecom ExTel roam ";
        // setServiceState alone triggers a report. Roaming shows as "roam", while technology and
        // signal level are still null and 0.
        assertEquals(cell + "null 0", last());

        // Robolectric passes these on to no listener, so the test calls it as the platform would.
        PhoneStateListener listener = shadowOf(tm).getListener();
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(cell + "lte 0", last());
        // GSM asu is (rssi + 113) / 2, so -81 dBm gives (-81 + 113) / 2 = 16, which is reported as
        // level 3.
        listener.onSignalStrengthsChanged(gsm(-81));   // 16 asu
        assertEquals(cell + "lte 3", last());
        // An unavailable rssi resets the level to 0, while the technology stays lte.
        listener.onSignalStrengthsChanged(gsm(CellInfo.UNAVAILABLE));   // 99: unknown
        assertEquals(cell + "lte 0", last());
        // Data activity has its own native call rather than a field of the cellular state.
        listener.onDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
        assertEquals("onDataActivity " + TelephonyManager.DATA_ACTIVITY_INOUT, last());
    }

    /**
     * A SignalStrength in which only the GSM part is given an rssi; the other technologies use
     * their default constructors.
     */
    private static SignalStrength gsm(int rssi) {
        return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(rssi, 0, 0),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(), new CellSignalStrengthLte(),
                new CellSignalStrengthNr());
    }

    @Test
    public void connectivity() {
        ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The receiver lower-cases getTypeName(), so the info needs a name, and "WIFI" must arrive
        // as "wifi".
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");   // a device's always has its name
        shadowOf(cm).setActiveNetworkInfo(wifi);
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(cm).setActiveNetworkInfo(null);
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(Arrays.asList("onConnectivityChanged wifi true", "onConnectivityChanged none false"), events);
    }

    @Test
    public void bluetooth() {
        // The adapter goes on, then a device connects, then the adapter goes off. The last event
        // also reports not connected, because switching off clears the connection.
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        send(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(Arrays.asList("onBluetoothStateChanged true false", "onBluetoothStateChanged true true",
                "onBluetoothStateChanged false false"), events);
    }

    @Test
    public void thumbnailReachesTheNativeSide() throws Exception {
        // The thumbnail is reported by task id and size: here, 7 and 4x3.
        new ThumbnailReceiver().newThumbnail(7, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), null);
        assertEquals(Arrays.asList("onThumbnailReceived 7 4x3"), events);
    }

    @Test
    public void peekOverlay() {
        Bitmap snapshot = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // These calls only post work to the main looper, so nothing is shown until the looper is
        // idled below.
        LipstickBridge.updatePeekOverlaySnapshot(snapshot);
        LipstickBridge.setPeekOverlayAlpha(0.5f);
        LipstickBridge.setPeekOverlayVisibility(true, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The overlay is the first window, and its image and alpha are the ones passed in.
        ImageView view = (ImageView)windows(app).get(0);
        assertSame(snapshot, ((BitmapDrawable)view.getDrawable()).getBitmap());
        assertEquals(0.5f, view.getAlpha(), 0f);

        // Hiding also takes effect only once the looper runs.
        LipstickBridge.setPeekOverlayVisibility(false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windows(app).isEmpty());
    }

    @Test
    public void dismissKeyguard() {
        // setup runs create, start and resume, so the activity adds FLAG_DISMISS_KEYGUARD in
        // onCreate and has already called finish in onResume.
        Activity activity = Robolectric.buildActivity(DismissKeyguard.class).setup().get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
        assertTrue(activity.isFinishing());
    }
}
