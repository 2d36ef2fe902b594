/*
 * Tests how the floating recorder service leaves. Each test starts MyScreenRecorderService, and
 * exit() sends the StopServiceClicked broadcast, then idles so that its receiver runs. One test
 * turns on overlays only after the start and checks that the floating head appears after the next
 * recording change and goes when the service is destroyed. The other checks that exit is refused
 * with a toast while recording, and that once recording stops, exit stops the service and tells
 * the screenshot service to stop.
 */
package dradelia.jakvid.screenshotcapture.newService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

import dradelia.jakvid.screenshotcapture.Host;
import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.RecorderHost;
import dradelia.jakvid.screenshotcapture.service.JAKVID_ScreenShotService;

@RunWith(RobolectricTestRunner.class)
public class StopServiceClickedTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MyScreenRecorderService> service;

    @Before
    public void startService() {
        RecorderHost.device();
        // Host.overlays() is not called here, so the first test calls it only after the service
        // exists.
        service = Robolectric.buildService(MyScreenRecorderService.class).create().startCommand(0, 1);
    }

    @After
    public void stopRecording() {
        RecorderHost.stopRecording();
    }

    private void exit() {
        app.sendBroadcast(new Intent(app, StopServiceClicked.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user allows drawing over other apps only after the service has started. */
    @Test
    public void anOverlayAllowedLaterShowsTheControlAtTheNextChangeAndLeavesWithTheService() {
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class));
        Host.overlays();
        RecorderHost.grantRecording();
        // Views are counted only when they contain fabHead, so other windows the service adds are
        // ignored.
        assertEquals(1, windows.getViews().stream().filter(v -> v.findViewById(R.id.fabHead) != null).count());
        RecorderHost.stopRecording();
        service.destroy();
        // Destroying the service must remove the head window it added.
        assertEquals(0, windows.getViews().stream().filter(v -> v.findViewById(R.id.fabHead) != null).count());
    }

    @Test
    public void exitIsRefusedWhileRecording() {
        RecorderHost.grantRecording();
        exit();
        // A null next stopped service means the refused exit left the service running.
        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals("Please stop screen recording first.", ShadowToast.getTextOfLatestToast());

        RecorderHost.stopRecording();
        exit();
        // Once recording has stopped, the same broadcast stops the service. It also starts
        // JAKVID_ScreenShotService with the extra "for" set to "stopService".
        assertEquals(MyScreenRecorderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent screenshots = shadowOf(app).getNextStartedService();
        assertEquals(JAKVID_ScreenShotService.class.getName(), screenshots.getComponent().getClassName());
        assertEquals("stopService", screenshots.getStringExtra("for"));
    }
}
