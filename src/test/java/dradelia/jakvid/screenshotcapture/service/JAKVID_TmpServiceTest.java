/*
 * Tests JAKVID_TmpService, whose commands bring a result code and a grant intent. Each new grant
 * replaces the current projection, which is stopped, and destroy stops the last one. A tap on
 * takeScreenShot hides the floating view, the posted frame is saved as a .jpg, and the view comes
 * back.
 */
package dradelia.jakvid.screenshotcapture.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import dradelia.jakvid.screenshotcapture.Host;
import dradelia.jakvid.screenshotcapture.utility.JAKVID_FileUtils;

/** The earlier one-tap floating capture, still registered in the manifest. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.ShadowVirtualDisplay.class, ScreenFrame.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JAKVID_TmpServiceTest {

    @Before
    public void setUp() {
        ScreenFrame.setUpDevice();
        // Sets up the static myFile folder that the saved .jpg is looked for in.
        new JAKVID_FileUtils(RuntimeEnvironment.getApplication());
        // The stop counter is static, so it is cleared for each test.
        Host.projectionsStopped = 0;
    }

    @After
    public void tearDown() {
        ScreenFrame.tearDownDevice();
    }

    @Test
    public void aTapCapturesWithoutTheButtonAndEachReplacedGrantIsStopped() {
        // The controller is kept so that destroy can be run at the end.
        ServiceController<JAKVID_TmpService> controller = Robolectric.buildService(JAKVID_TmpService.class).create();
        JAKVID_TmpService service = controller.get();
        // A sticky restart brings no intent.
        service.onStartCommand(null, 0, 1);
        // The same intent is reused: putExtra replaces the grant extra, so each call brings a
        // fresh grant.
        Intent grant = new Intent().putExtra(JAKVID_TmpService.EXTRA_RESULT_CODE, Activity.RESULT_OK);
        service.onStartCommand(grant.putExtra(JAKVID_TmpService.EXTRA_RESULT_INTENT, Host.projectionGrant()), 0, 2);
        service.onStartCommand(grant.putExtra(JAKVID_TmpService.EXTRA_RESULT_INTENT, Host.projectionGrant()), 0, 3);
        // The second grant replaced the first, so exactly one projection has been stopped.
        assertEquals(1, Host.projectionsStopped);

        service.takeScreenShot.performClick();
        // The button leaves the screen until the frame is taken and returns once the capture is
        // done.
        assertNull(service.floatingView.getParent());
        ScreenFrame.post(service.mWidth, service.mHeight);
        Host.idleUntil(() -> service.floatingView.getParent() != null);
        assertEquals(1, JAKVID_FileUtils.myFile.listFiles((dir, name) -> name.matches("Image-\\d+\\.jpg")).length);
        controller.destroy();
        // Destroy stops the projection still held.
        assertEquals(2, Host.projectionsStopped);
    }
}
