/*
 * Stand-in for Qt's QtNative (Qt's Java runtime): the two static members that TouchListenerService
 * reflects. It records each touch it is sent.
 */
package org.qtproject.qt5.android;

import android.app.Activity;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/** Receives the edge swipes' touches for the native UI. */
public class QtNative {
    /** Every touch received, as "action x,y" in raw screen coordinates, oldest first. */
    public static final List<String> touches = new ArrayList<String>();

    public static void sendTouchEvent(MotionEvent event, int id) {
        String touch = event.getAction() + " " + event.getRawX() + "," + event.getRawY();
        touches.add(touch);
        System.out.println("Qt: touch " + touch);
    }

    /** Looked up by TouchListenerService, never called. */
    public static Activity activity() {
        return null;
    }
}
