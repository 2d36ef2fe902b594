package dradelia.jakvid.screenshotcapture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import dradelia.jakvid.screenshotcapture.activity.screenRecorderServiceActivity.MediaProjectionPermissionActivity;
import dradelia.jakvid.screenshotcapture.newService.ScreenRecorderClicked;


/** The device's part for the recorder tests: a back camera with profiles, overlays allowed, the last MediaRecorder. */
public class RecorderHost {

    /**
     * The recorder's device: the app targets API 30 (Host.appTargets30); a back camera whose 720p, 480p and high profiles
     * CamcorderProfile.get finds; and the recorder's statics as a fresh process has them.
     */
    public static void device() {
        ScreenRecorderClicked.setMediaProjection(null);
        ScreenRecorderClicked.setOnRecorderConfigChange(null);
        Host.appTargets30();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        for (int quality : new int[]{CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_720P}) {
            ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(30, quality, MediaRecorder.OutputFormat.MPEG_4,
                    MediaRecorder.VideoEncoder.H264, 3000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 2));
        }
    }

    /** The user answers OK on the consent screen MediaProjectionPermissionActivity asks for; the recording starts. */
    public static void grantRecording() {
        Activity consent = Robolectric.buildActivity(MediaProjectionPermissionActivity.class).setup().get();
        shadowOf(consent).receiveResult(shadowOf(consent).getNextStartedActivityForResult().intent, Activity.RESULT_OK, Host.projectionGrant());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends a recording a test left running, the way the notification's stop button does. */
    public static void stopRecording() {
        Application app = RuntimeEnvironment.getApplication();
        if (ScreenRecorderClicked.isRecordingScreen()) {
            app.sendBroadcast(new Intent(app, ScreenRecorderClicked.class));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }


    /** Robolectric's MediaRecorder, remembering the last one prepared (use with @Config(shadows = ...)). */
    @Implements(MediaRecorder.class)
    public static class LastMediaRecorder extends ShadowMediaRecorder {
        public static LastMediaRecorder last;

        @Implementation
        @Override
        protected void prepare() {
            last = this;
            super.prepare();
        }
    }
}
