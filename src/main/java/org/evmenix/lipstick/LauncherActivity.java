package org.evmenix.lipstick;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * The home screen. It starts the bridge, forwards its life cycle and the home and back keys to the
 * native UI, and hands images shared with it on to create an ambience.
 */
public class LauncherActivity extends QtActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LipstickBridge.setContext(this);
        handleShare(getIntent());
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // WindowControl posts to the decor view's handler, which exists only once it is attached.
        LipstickBridge.setWindow(getWindow());
    }

    @Override
    protected void onResume() {
        super.onResume();
        LipstickBridge.onResume();
    }

    @Override
    protected void onPause() {
        LipstickBridge.onPause();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // singleTask: the home key and later shares reach the running launcher here.
        if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_HOME)) {
            LipstickBridge.onHomePressed();
        } else {
            handleShare(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // The native UI handles back itself; the launcher never closes on it.
        LipstickBridge.onBackPressed();
    }

    private void handleShare(Intent intent) {
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri image = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (image != null) {
                LipstickBridge.createAmbience(image.toString());
            }
        }
    }
}
