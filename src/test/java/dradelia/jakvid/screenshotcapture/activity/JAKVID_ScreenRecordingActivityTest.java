/*
 * Drives the screen-recording settings screen under Robolectric: spinner positions and check boxes
 * must survive a rebuilt activity, the start button must ask consent and then start or stop
 * MyScreenRecorderService, a row of the recordings list must open its file, and the chosen bit
 * rate, frame rate and audio must reach the MediaRecorder. Each test begins with
 * RecorderHost.device and ends with RecorderHost.stopRecording, so recorder statics and a running
 * recording never carry into the next test. RecorderHost.LastMediaRecorder is installed as the
 * MediaRecorder shadow so the last prepared recorder can be inspected.
 */
package dradelia.jakvid.screenshotcapture.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Collections;

import dradelia.jakvid.screenshotcapture.Host;
import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.RecorderHost;
import dradelia.jakvid.screenshotcapture.newService.MyScreenRecorderService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderHost.LastMediaRecorder.class)
public class JAKVID_ScreenRecordingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Resets ScreenRecorderClicked's statics and adds the back camera with its profiles before
     * every test.
     */
    @Before
    public void device() {
        RecorderHost.device();
    }

    /**
     * Does nothing when no recording is running; otherwise stops it so the next test's consent
     * starts a fresh recorder.
     */
    @After
    public void stopRecording() {
        RecorderHost.stopRecording();
    }

    /** The user picks spinner positions (resolution, bit rate, frame rate) and clicks the audio box if set. */
    private static void choose(Activity screen, int resolution, int bitRate, int frameRate, boolean clickAudio) {
        ((Spinner) screen.findViewById(R.id.resolution)).setSelection(resolution);
        ((Spinner) screen.findViewById(R.id.bitRate)).setSelection(bitRate);
        ((Spinner) screen.findViewById(R.id.frameRate)).setSelection(frameRate);
        // performClick toggles the box, so clickAudio flips whatever state the screen opened with
        // rather than setting a fixed value.
        if (clickAudio) screen.findViewById(R.id.audio_check_box).performClick();
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // a phone tall enough to show the list below the settings
    public void settingsAreKeptTheToggleRunsTheRecorderAndARecordingPlays() throws Exception {
        // A recording already on disk, so the list below the settings has a row to click.
        File movie = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "ScreenshotCapture/Screen Recordings/Video-1.mp4");
        assertTrue(movie.getParentFile().mkdirs() && movie.createNewFile());
        ActivityController<JAKVID_ScreenRecordingActivity> first = Robolectric.buildActivity(JAKVID_ScreenRecordingActivity.class).setup();
        choose(first.get(), 4, 2, 3, true);
        first.get().findViewById(R.id.notification_check_box).performClick();
        // Destroying the first screen makes the second read back what the first one kept instead
        // of reusing its views.
        first.pause().stop().destroy();

        Activity screen = Robolectric.buildActivity(JAKVID_ScreenRecordingActivity.class).setup().get();
        assertEquals(4, ((Spinner) screen.findViewById(R.id.resolution)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) screen.findViewById(R.id.bitRate)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) screen.findViewById(R.id.frameRate)).getSelectedItemPosition());
        // The audio box opens checked, so the single click in choose left it unchecked, and that
        // is what is restored; the second test's encoder values trace the same toggle.
        assertFalse(((CheckBox) screen.findViewById(R.id.audio_check_box)).isChecked());
        assertTrue(((CheckBox) screen.findViewById(R.id.notification_check_box)).isChecked());

        // With no service running, the first click asks for capture consent rather than starting
        // anything.
        screen.findViewById(R.id.button_start).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
        // The request code the activity's result handling expects; the grant is then fed back
        // through the same consent intent.
        assertEquals(12345, consent.requestCode);
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, Host.projectionGrant());
        assertEquals(MyScreenRecorderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Registers the service as running with the ActivityManager shadow, so the next click sees
        // a recording in progress and stops the service instead of asking again.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MyScreenRecorderService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        screen.findViewById(R.id.button_start).performClick();
        assertEquals(MyScreenRecorderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        RecyclerView list = screen.findViewById(R.id.screenRecordingRecyclerView);
        // The list is filled by a background load, so the test waits until a row exists before
        // clicking it.
        Host.idleUntil(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        // The clicked row passes its file's absolute path to the player as the "path" extra.
        assertEquals(movie.getAbsolutePath(), shadowOf(app).getNextStartedActivity().getStringExtra("path"));
        // A rescan fills its own list: the shown adapter keeps its one row till it is replaced.
        assertTrue(new File(movie.getParentFile(), "Video-2.mp4").createNewFile());
        ((JAKVID_ScreenRecordingActivity) screen).new dataloader().doInBackground();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void chosenBitRateFrameRateAndAudioReachTheRecorder() {
        ActivityController<JAKVID_ScreenRecordingActivity> screen = Robolectric.buildActivity(JAKVID_ScreenRecordingActivity.class).setup();
        choose(screen.get(), 0, 2, 3, true);
        // Paused before consent, as a user leaving the screen would be; the recorder prepared in
        // grantRecording then reflects the choices made before the pause.
        screen.pause();
        RecorderHost.grantRecording();
        RecorderHost.LastMediaRecorder recorder = RecorderHost.LastMediaRecorder.last;
        // Bit rate position 2 gives 8000000 and frame rate position 3 gives 30; in the second
        // round positions 6 and 5 give 2000000 and 24.
        assertEquals(8000000, recorder.getVideoEncodingBitRate());
        assertEquals(30, recorder.getVideoFrameRate());
        // 0 means no audio encoder was set, because this click unchecked the audio box that opened
        // checked.
        assertEquals(0, recorder.getAudioEncoder());
        // Stopped here so the second consent prepares a new recorder and LastMediaRecorder.last
        // points at it.
        RecorderHost.stopRecording();

        screen.resume();
        // The same activity is resumed, so this second audio click checks the box again and the
        // recorder gets AAC.
        choose(screen.get(), 0, 6, 5, true);
        screen.pause();
        RecorderHost.grantRecording();
        recorder = RecorderHost.LastMediaRecorder.last;
        assertEquals(2000000, recorder.getVideoEncodingBitRate());
        assertEquals(24, recorder.getVideoFrameRate());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
    }
}
