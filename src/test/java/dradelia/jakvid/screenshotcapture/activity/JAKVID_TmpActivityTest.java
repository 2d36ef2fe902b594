/*
 * Tests the quick recorder activity under Robolectric. Launched once, it asks for capture consent
 * and starts a recording through JAKVID_Constants.hbRecorder; launched again, it stops that
 * recording and plays the saved file. It asks for the audio and storage permissions when they are
 * missing, and the resolution and audio chosen on the recording settings screen must reach the
 * MediaRecorder. Each test begins with RecorderHost.device and both permissions granted, and ends
 * by stopping any recorder left in JAKVID_Constants, so a later launch does not find one busy.
 */
package dradelia.jakvid.screenshotcapture.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.Spinner;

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

import dradelia.jakvid.screenshotcapture.Host;
import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.RecorderHost;
import dradelia.jakvid.screenshotcapture.service.JAKVID_ScreenRecorderNotificationService;
import dradelia.jakvid.screenshotcapture.service.JAKVID_ScreenShotService;
import dradelia.jakvid.screenshotcapture.utility.JAKVID_Constants;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderHost.LastMediaRecorder.class)
public class JAKVID_TmpActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void device() {
        RecorderHost.device();
        // Granted up front so a launch goes straight to consent; the permission test denies them
        // again itself.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopRecording() {
        // The static recorder outlives the activity, so it is stopped here; it stays null when no
        // test started one.
        if (JAKVID_Constants.hbRecorder != null) {
            JAKVID_Constants.hbRecorder.stopScreenRecording();
        }
    }

    /** The quick recorder launched from its icon; the user allows the capture. */
    static Activity launchAndAllow() {
        Activity quick = Robolectric.buildActivity(JAKVID_TmpActivity.class).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(quick).getNextStartedActivityForResult();
        // The request code the quick recorder asks consent with.
        assertEquals(777, consent.requestCode);
        shadowOf(quick).receiveResult(consent.intent, Activity.RESULT_OK, Host.projectionGrant());
        return quick;
    }

    private String next(Intent started) {
        return started.getComponent().getClassName();
    }

    @Test
    public void firstLaunchRecordsAndSecondLaunchSavesAndPlaysIt() {
        Activity quick = launchAndAllow();
        // The activity finishes right after starting, while the recording keeps running through
        // hbRecorder.
        assertTrue(quick.isFinishing());
        assertTrue(JAKVID_Constants.hbRecorder.isBusyRecording());
        // Starting a recording also starts the notification service and stops the screenshot
        // service.
        assertEquals(JAKVID_ScreenRecorderNotificationService.class.getName(), next(shadowOf(app).getNextStartedService()));
        assertEquals(JAKVID_ScreenShotService.class.getName(), next(shadowOf(app).getNextStoppedService()));
        // The output path of the last prepared recorder: it must sit in the Pictures
        // "ScreenshotCapture/Screen Recorder" folder, and the second launch must play this same
        // file.
        String file = RecorderHost.LastMediaRecorder.last.getOutputPath();
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ScreenshotCapture/Screen Recorder").getPath(),
                new File(file).getParent());

        // A launch while hbRecorder is busy stops the recording instead of asking for consent
        // again.
        Activity second = Robolectric.buildActivity(JAKVID_TmpActivity.class).setup().get();
        assertTrue(second.isFinishing());
        assertFalse(JAKVID_Constants.hbRecorder.isBusyRecording());
        Intent screenshots = shadowOf(app).getNextStartedService();
        assertEquals(JAKVID_ScreenShotService.class.getName(), next(screenshots));
        // The screenshot service is started again with the extra "for" set to "main2".
        assertEquals("main2", screenshots.getStringExtra("for"));
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(JAKVID_VideoViewActivity.class.getName(), next(video));
        assertEquals(file, video.getStringExtra("path"));
    }

    @Test
    public void permissionsGrantedWhenAskedStartTheRecordingARefusalClosesTheScreen() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity quick = Robolectric.buildActivity(JAKVID_TmpActivity.class).setup().get();
        // With both permissions denied, the launch asks for them, audio first.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(quick).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is put on the shadow first, then the result is delivered by hand with request
        // code 22 as the system would after the dialog; the activity then asks consent with 777.
        quick.onRequestPermissionsResult(22, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(777, shadowOf(quick).getNextStartedActivityForResult().requestCode);

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Activity refused = Robolectric.buildActivity(JAKVID_TmpActivity.class).setup().get();
        // With audio refused, the result handler closes the screen instead of asking for consent.
        refused.onRequestPermissionsResult(22, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
    }

    @Test
    public void resolutionAndAudioChosenInTheSettingsReachTheRecorder() {
        // Rows follow the resolution spinner positions 0 to 4; for example position 1 must give
        // 1920 by 1080. Even positions also check audio, so the source alternates between MIC and
        // 0, meaning none set.
        int[][] sizes = {{1280, 720}, {1920, 1080}, {426, 240}, {640, 360}, {854, 480}};
        for (int i = 0; i < sizes.length; i++) {
            ActivityController<JAKVID_ScreenRecordingActivity> settings = Robolectric.buildActivity(JAKVID_ScreenRecordingActivity.class).setup();
            ((Spinner) settings.get().findViewById(R.id.resolution)).setSelection(i);
            ((CheckBox) settings.get().findViewById(R.id.audio_check_box)).setChecked(i % 2 == 0);
            // Paused before the launch, as a user leaving the settings would be, so the quick
            // recorder sees this round's choices.
            settings.pause();
            launchAndAllow();
            RecorderHost.LastMediaRecorder recorder = RecorderHost.LastMediaRecorder.last;
            assertEquals(sizes[i][0], recorder.getVideoWidth());
            assertEquals(sizes[i][1], recorder.getVideoHeight());
            assertEquals(i % 2 == 0 ? MediaRecorder.AudioSource.MIC : 0, recorder.getAudioSource());
            // Stopped inside the loop, because a launch while busy would stop this recording
            // instead of preparing a new recorder.
            JAKVID_Constants.hbRecorder.stopScreenRecording();
        }
    }
}
