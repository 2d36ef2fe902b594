/*
 * Exercises the floating screen recorder service in overlay mode. Each test starts the service and
 * takes the first window it added as the control. Tests tap that control, or inflate the service's
 * notification to press its buttons, then accept the capture consent screen and advance the main
 * looper so the timer ticks on the fake clock. Recording state is read from
 * ScreenRecorderClicked's static accessors. @After stops any recording so that it cannot leak into
 * the next test.
 */
package dradelia.jakvid.screenshotcapture.newService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;

import dradelia.jakvid.screenshotcapture.Host;
import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.RecorderHost;

/** The floating recorder in overlay mode; the app's clock (System.currentTimeMillis in newService) is the device's fake clock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderHost.LastMediaRecorder.class, instrumentedPackages = "dradelia.jakvid.screenshotcapture.newService")
public class MyScreenRecorderServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private View control;

    @Before
    public void startService() {
        RecorderHost.device();
        Host.overlays();
        Robolectric.buildService(MyScreenRecorderService.class).create().startCommand(0, 1);
        // The control is taken as view 0 of the window manager, so the service must add it before
        // any other window.
        control = ((ShadowWindowManagerImpl) shadowOf(app.getSystemService(WindowManager.class))).getViews().get(0);
    }

    @After
    public void stopRecording() {
        RecorderHost.stopRecording();
    }

    private static void tap(View v) {
        // A down and an up at the same point (5, 5), with no move between them, are dispatched so
        // that the view's touch handling receives a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** The consent screen the app opened; the user allows the capture. */
    private static void allowCapture() throws Exception {
        Activity consent = Host.startNext();
        // Answers the projection request that the consent activity started with RESULT_OK and a
        // grant intent, then idles so the recorder can start.
        shadowOf(consent).receiveResult(shadowOf(consent).getNextStartedActivityForResult().intent, Activity.RESULT_OK, Host.projectionGrant());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String timer() {
        return ((TextView) control.findViewById(R.id.tv_timer)).getText().toString();
    }

    /** The notification as the user sees it: presses a button (if any) and tells which buttons show. */
    private String notification(int press) {
        // Applies the notification's RemoteViews (notification id 1) to a throwaway FrameLayout,
        // so its buttons can be inspected and clicked as the user would.
        View shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1).contentView.apply(app, new FrameLayout(app));
        if (press != 0) {
            shown.findViewById(press).performClick();
            // Idling lets whatever the click sent run before the next check, which is why nothing
            // is returned when a button is pressed.
            shadowOf(Looper.getMainLooper()).idle();
            return null;
        }
        StringBuilder buttons = new StringBuilder();
        int[] ids = {R.id.ll_start_record, R.id.ll_stop_record, R.id.ll_pause, R.id.ll_resume, R.id.ll_exit};
        String[] names = {"start", "stop", "pause", "resume", "exit"};
        for (int i = 0; i < ids.length; i++) {
            // ids and names must stay in the same order. Only visible buttons are listed,
            // space-separated, for example "stop pause" while recording.
            if (shown.findViewById(ids[i]).getVisibility() == View.VISIBLE) buttons.append(names[i]).append(' ');
        }
        return buttons.toString().trim();
    }

    @Test
    public void floatingControlRecordsCountsAndOpensTheVideo() throws Exception {
        tap(control.findViewById(R.id.fabHead));
        control.findViewById(R.id.iv_start).performClick();
        allowCapture();
        assertTrue(ScreenRecorderClicked.isRecordingScreen());
        assertEquals(View.VISIBLE, control.findViewById(R.id.tv_timer).getVisibility());
        // 65 seconds on the fake clock read as one minute five, "01:05".
        advance(65);
        assertEquals("01:05", timer());

        tap(control.findViewById(R.id.tv_timer));
        control.findViewById(R.id.iv_stop).performClick();
        assertFalse(ScreenRecorderClicked.isRecordingScreen());
        // The output file comes from the last MediaRecorder the shadow recorded. It must sit in
        // Movies/ScreenshotCapture/Screen Recordings and be named Video-<digits>.mp4.
        String path = RecorderHost.LastMediaRecorder.last.getOutputPath();
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "ScreenshotCapture/Screen Recordings");
        assertEquals(folder.getPath(), new File(path).getParent());
        assertTrue(new File(path).getName().matches("Video-\\d+\\.mp4"));
        // Stopping opens the video screen on that same file.
        Activity video = Host.startNext();
        assertEquals(path, shadowOf((VideoView) video.findViewById(R.id.videoView)).getVideoPath());
    }

    @Test
    public void notificationButtonsTogglePauseAndFollowTheState() throws Exception {
        assertEquals("start exit", notification(0));
        notification(R.id.ll_start_record);
        allowCapture();
        assertEquals("stop pause", notification(0));
        advance(10);

        notification(R.id.ll_pause);
        assertTrue(ScreenRecorderClicked.isPause());
        assertEquals("stop resume", notification(0));
        // Thirty seconds spent paused leave the timer at "00:10", so paused time is not counted.
        // The five seconds after resume bring it to "00:15".
        advance(30);
        assertEquals("00:10", timer());

        notification(R.id.ll_resume);
        assertFalse(ScreenRecorderClicked.isPause());
        assertEquals("stop pause", notification(0));
        advance(5);
        assertEquals("00:15", timer());

        notification(R.id.ll_stop_record);
        assertFalse(ScreenRecorderClicked.isRecordingScreen());
        assertEquals("start exit", notification(0));
    }
}
