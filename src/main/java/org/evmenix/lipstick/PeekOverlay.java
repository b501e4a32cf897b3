package org.evmenix.lipstick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * A full-screen image in an overlay window of its own, above other applications and letting every
 * touch through. The window is only added once setVisible(true, ...) is called.
 */
class PeekOverlay
{
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private ImageView view;
    // Whether the view is currently added, since adding or removing it twice throws.
    private boolean shown = false;
    // The callers run on the native UI's thread, and views may only change on the main thread.
    private Handler handler = new Handler(Looper.getMainLooper());

    public PeekOverlay(Context context)
    {
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        view = new ImageView(context);

        params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                       WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.format = PixelFormat.TRANSLUCENT;
    }

    public void updateSnapshot(final Bitmap snapshot)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.setImageBitmap(snapshot);
            }
        });
    }

    public void setOverlayAlpha(final float alpha)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(alpha);
            }
        });
    }

    public void setVisible(final boolean visible, boolean notify)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (visible && !shown) {
                    windowManager.addView(view, params);
                    shown = true;
                } else if (!visible && shown) {
                    windowManager.removeView(view);
                    shown = false;
                }
            }
        });
    }
}
