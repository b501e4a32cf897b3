package org.evmenix.lipstick;

import android.app.IThumbnailReceiver;
import android.graphics.Bitmap;

/**
 * Receives the task thumbnails that getRunningApps requests through ActivityManagerNative.getTasks
 * and hands each one to the native side.
 */
class ThumbnailReceiver extends IThumbnailReceiver.Stub
{
    public void newThumbnail(int id, Bitmap thumbnail, CharSequence description)
    {
        LipstickBridge.onThumbnailReceived(id, thumbnail);
    }

    public void finished()
    {
    }
}
