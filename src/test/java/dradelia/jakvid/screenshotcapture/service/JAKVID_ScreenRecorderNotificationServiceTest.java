/*
 * Tests the floating panel of the notification recorder. Before each test, the audio and storage
 * permissions are granted, the quick-record activity is built and its consent request answered.
 * The service that activity then starts is built from the intent it sent, and the newest window is
 * taken as the panel. Tests press pause, resume and stop, start the service again to check that no
 * second panel appears, and drag the panel to check that it snaps to an edge. The shared
 * hbRecorder is stopped after each test.
 */
package dradelia.jakvid.screenshotcapture.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import dradelia.jakvid.screenshotcapture.Host;
import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.RecorderHost;
import dradelia.jakvid.screenshotcapture.activity.JAKVID_TmpActivity;
import dradelia.jakvid.screenshotcapture.activity.JAKVID_VideoViewActivity;
import dradelia.jakvid.screenshotcapture.utility.JAKVID_Constants;

@RunWith(RobolectricTestRunner.class)
public class JAKVID_ScreenRecorderNotificationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private View panel;
    private ServiceController<JAKVID_ScreenRecorderNotificationService> service;

    @Before
    public void recordFromTheQuickRecorder() {
        RecorderHost.device();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity quick = Robolectric.buildActivity(JAKVID_TmpActivity.class).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(quick).getNextStartedActivityForResult();
        shadowOf(quick).receiveResult(consent.intent, Activity.RESULT_OK, Host.projectionGrant());
        // The service is built from the intent the activity actually started, so any extras the
        // activity set carry through.
        service = Robolectric.buildService(JAKVID_ScreenRecorderNotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The panel is taken as the last window in the window manager's list.
        panel = windows().get(windows().size() - 1);
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class))).getViews();
    }

    @After
    public void stopRecording() {
        JAKVID_Constants.hbRecorder.stopScreenRecording();
    }

    private int icon(ImageView view) {
        // Reports which drawable resource the image view's current drawable was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The finger takes the panel by its corner and lets it go at (x, y) on the screen. */
    private WindowManager.LayoutParams drag(float x, float y) {
        // Down at (5, 5), one move to the target point and an up there, all with time 0.
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // The panel's position is read back from its window layout params, where the x and y
        // checks below find it.
        return (WindowManager.LayoutParams) panel.getLayoutParams();
    }

    @Test
    public void panelPausesResumesAndStops() {
        ImageView playPause = panel.findViewById(R.id.playPause);
        playPause.performClick();
        assertTrue(JAKVID_Constants.hbRecorder.isRecordingPaused());
        // While paused the button shows the play icon; after resuming it shows pause again.
        assertEquals(R.drawable.play, icon(playPause));
        playPause.performClick();
        assertFalse(JAKVID_Constants.hbRecorder.isRecordingPaused());
        assertEquals(R.drawable.pause, icon(playPause));

        panel.findViewById(R.id.stop).performClick();
        assertFalse(JAKVID_Constants.hbRecorder.isBusyRecording());
        // Stopping must also open the video screen.
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(JAKVID_VideoViewActivity.class.getName(), video.getComponent().getClassName());
    }

    @Test
    public void aFurtherStartKeepsTheOnePanelThatLeavesWithTheService() {
        int shown = windows().size();
        // A second start command, with start id 2, must not add another window.
        service.startCommand(0, 2);
        assertEquals(shown, windows().size());
        service.destroy();
        assertFalse(windows().contains(panel));
    }

    @Test
    public void droppedPanelSnapsToTheNearerEdge() {
        // Dropped at x 205 the panel lands at x 320, the right edge; dropped at x 60 it lands at x
        // 0, the left edge.
        WindowManager.LayoutParams window = drag(205, 105);
        assertEquals(320, window.x);
        assertEquals(200, window.y);
        window = drag(60, 25);
        assertEquals(0, window.x);
        assertEquals(220, window.y);
    }
}
