/*
 * Checks the debug dump upload and the install record, both sent to a local ReportServer that
 * keeps what it received. Each test starts from fresh bridge statics. The server is stopped in
 * finally so that its port is free for the next test.
 */
package org.evmenix.lipstick;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** The debug dump upload and the install record, sent to ReportServer. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    @Test
    public void submitDebugDump() throws Exception {
        Context app = FreshProcess.start();
        shadowOf((TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        ReportServer server = new ReportServer();
        try {
            // The upload succeeds while the server runs. It is stored under a name built from the
            // hardware, 0 and the process id, with the device id set above as the uuid.
            assertTrue(LipstickBridge.submitDebugDump("core"));
            assertEquals("core", server.cores.get("Launcher-" + Build.HARDWARE + "-0-" + android.os.Process.myPid() + ".rcore.gz?uuid=356938035643809"));
        } finally {
            server.stop();
        }
        // With the server stopped, the same upload reports failure.
        assertFalse(LipstickBridge.submitDebugDump("core"));
    }

    @Test
    public void installIsRecordedOncePerVersion() throws Exception {
        Context app = FreshProcess.start();
        File marker = new File(app.getFilesDir(), "1.0");
        LipstickBridge.checkRecordInstall();
        // When the server can't be reached, no marker is written, so the next call tries again.
        assertFalse(marker.exists());

        ReportServer server = new ReportServer();
        try {
            LipstickBridge.checkRecordInstall();
            // The second call sends nothing more, because the marker for version 1.0 now exists.
            LipstickBridge.checkRecordInstall();
            assertEquals(Arrays.asList("id=" + LipstickBridge.getSHA1Id() + "&version=1.0"), server.installs);
            assertTrue(marker.exists());
        } finally {
            server.stop();
        }
    }
}
