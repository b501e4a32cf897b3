/*
 * Stand-in for the platform's hidden IThumbnailReceiver of Android 4.4 and older, which the SDK's
 * android.jar leaves out and android-all 15 no longer has. LipstickBridge reflects
 * ActivityManagerNative.getTasks with it, and ThumbnailReceiver implements it; on a device the
 * platform's own class is loaded instead.
 */
package android.app;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Receives task thumbnails from the activity manager. */
public interface IThumbnailReceiver extends IInterface {
    void newThumbnail(int id, Bitmap thumbnail, CharSequence description) throws RemoteException;

    void finished() throws RemoteException;

    /** Base class of a local receiver: the binder is the receiver itself. */
    abstract class Stub extends Binder implements IThumbnailReceiver {
        public IBinder asBinder() {
            return this;
        }
    }
}
