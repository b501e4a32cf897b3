/*
 * Stand-in for Qt's QtActivity, the activity of Qt's Android loader. On a device Qt's own class
 * loads the libraries that res/values names and runs the native UI in it; here it is a plain
 * Activity, so that LauncherActivity runs on Android without Qt.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/** The activity that hosts the native UI. */
public class QtActivity extends Activity {
}
