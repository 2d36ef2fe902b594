/*
 * Starts or stops a screen recording with the recorder shared in JAKVID_Constants.hbRecorder.
 * onCreate creates a new recorder when none is recording, reads the audio setting and checks
 * permissions; if a recording is running it stops it and finishes, otherwise it asks for
 * screen-capture consent. On RESULT_OK, onActivityResult sets audio and resolution, starts
 * recording, swaps the screenshot service for the notification service and finishes. When the
 * recorder reports completion, the services are swapped back and the video viewer opens with the
 * recorded file's path.
 */
package dradelia.jakvid.screenshotcapture.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import dradelia.hbisoft.hbrecorder.HBRecorder;
import dradelia.hbisoft.hbrecorder.HBRecorderListener;
import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.service.JAKVID_ScreenRecorderNotificationService;
import dradelia.jakvid.screenshotcapture.service.JAKVID_ScreenShotService;
import dradelia.jakvid.screenshotcapture.utility.JAKVID_Constants;

import java.io.File;

public class JAKVID_TmpActivity extends Activity implements HBRecorderListener {

    /**
     * Set from "audioPref" in MyPrefs: 1 or a missing key gives true, and any other int gives
     * false.
     */
    boolean isAudioEnabled = true;
    private boolean hasPermissions = false;
    SharedPreferences sharedpreferences;
    public static final String MyPREFERENCES = "MyPrefs";
    /**
     * The values 22 and 23 tag the two permission requests, and 777 tags the screen-capture
     * consent matched in onActivityResult.
     */
    private static final int PERMISSION_REQ_ID_RECORD_AUDIO = 22;
    private static final int PERMISSION_REQ_ID_WRITE_EXTERNAL_STORAGE = 23;
    private static final int SCREEN_RECORD_REQUEST_CODE = 777;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jakvid_activity_tmp);
        // hbRecorder is created only on API 21 and up. Below that, only a toast is shown and
        // nothing else in this class is reached. A recorder that is recording is kept, so a
        // second launch stops it and its file path stays known.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && (JAKVID_Constants.hbRecorder == null || !JAKVID_Constants.hbRecorder.isBusyRecording())) {
            // Creates the Pictures/<path string>/Screen Recorder folder, then gives the same
            // folder to the recorder as its output path.
            File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + getApplicationContext().getResources().getString(R.string.path) + "/Screen Recorder");
            if (!f.exists()) {
                f.mkdirs();
            }
            JAKVID_Constants.hbRecorder = new HBRecorder(getApplicationContext(), this);
            //Set output path
            JAKVID_Constants.hbRecorder.setOutputPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/" + getApplicationContext().getResources().getString(R.string.path) + "/Screen Recorder");
            //Set audio bitrate to 128 kbps
            JAKVID_Constants.hbRecorder.setAudioBitrate(128000);
            //Set audio sampling rate to 44100 Hz
            JAKVID_Constants.hbRecorder.setAudioSamplingRate(44100);
        }

        sharedpreferences = getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        if (sharedpreferences.getInt("audioPref", 1) == 1) {
            isAudioEnabled = true;
        } else {
            isAudioEnabled = false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // This is the private two-argument checkSelfPermission, which requests a missing
            // permission and returns false. Because && short-circuits, only audio is requested
            // first, and storage is requested only after audio is granted.
            hasPermissions = (checkSelfPermission(Manifest.permission.RECORD_AUDIO, PERMISSION_REQ_ID_RECORD_AUDIO) && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQ_ID_WRITE_EXTERNAL_STORAGE));
            if (hasPermissions) {
                // When hasPermissions is false, nothing more happens here, and the flow resumes in
                // onRequestPermissionsResult.
                if (JAKVID_Constants.hbRecorder.isBusyRecording()) {
                    JAKVID_Constants.hbRecorder.stopScreenRecording();
                    finish();
                } else {
                    startRecordingScreen();
                }
            }
        } else {
            showLongToast("This library requires API 21>");
        }
    }

    /**
     * Once the user has answered a permission request, the next missing permission is requested,
     * or recording starts when both are granted. A refusal closes this screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request asks for a single permission, so only grantResults[0] is checked. An empty
        // array, which comes from an interrupted request, also finishes the activity.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
        } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO, PERMISSION_REQ_ID_RECORD_AUDIO) && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_REQ_ID_WRITE_EXTERNAL_STORAGE)) {
            startRecordingScreen();
        }
    }

    public void stopRecording() {
        JAKVID_Constants.hbRecorder.stopScreenRecording();
        finish();
    }

    private void startRecordingScreen() {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(MEDIA_PROJECTION_SERVICE);
        Intent permissionIntent = mediaProjectionManager != null ? mediaProjectionManager.createScreenCaptureIntent() : null;
        startActivityForResult(permissionIntent, SCREEN_RECORD_REQUEST_CODE);
    }

    //Show toast
    private void showLongToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true if the permission is already granted. Otherwise it starts an asynchronous
     * request tagged with requestCode and returns false.
     */
    private boolean checkSelfPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCREEN_RECORD_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // The audio setting and resolution are applied before startScreenRecording, which
                // receives the consent intent and the result code.
                JAKVID_Constants.hbRecorder.isAudioEnabled(isAudioEnabled);
                setResolution();
                JAKVID_Constants.hbRecorder.startScreenRecording(data, resultCode, this);
                // Only on API 24 and up is the recording paused and then resumed right after it
                // starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    JAKVID_Constants.hbRecorder.pauseScreenRecording();
                    JAKVID_Constants.hbRecorder.resumeScreenRecording();
                }
                // The screenshot service is stopped while the notification service runs;
                // HBRecorderOnComplete reverses this swap.
                startService(new Intent(getApplicationContext(), JAKVID_ScreenRecorderNotificationService.class));
                stopService(new Intent(getApplicationContext(), JAKVID_ScreenShotService.class));
                finish();
            }
        }
    }


    /**
     * Reads "resolution" from the default shared preferences, not MyPrefs: 0 or a missing key
     * gives 1280x720, 1 gives 1920x1080, 2 gives 426x240, 3 gives 640x360 and 4 gives 854x480. Any
     * other value leaves the dimensions unchanged.
     */
    public void setResolution() {
        switch (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("resolution", 0)) {
            case 0:
                JAKVID_Constants.hbRecorder.setScreenDimensions(1280, 720);
                break;
            case 1:
                JAKVID_Constants.hbRecorder.setScreenDimensions(1920, 1080);
                break;
            case 2:
                JAKVID_Constants.hbRecorder.setScreenDimensions(426, 240);
                break;
            case 3:
                JAKVID_Constants.hbRecorder.setScreenDimensions(640, 360);
                break;
            case 4:
                JAKVID_Constants.hbRecorder.setScreenDimensions(854, 480);
                break;
        }
    }

    @Override
    public void HBRecorderOnStart() {
    }

    @Override
    public void HBRecorderOnComplete() {
        Log.e("ScreenRecorder", "Completed");
        Log.e("ScreenRecorder", JAKVID_Constants.hbRecorder.getFilePath());
        JAKVID_ScreenRecordingActivity.showAds = 0;
        stopService(new Intent(getApplicationContext(), JAKVID_ScreenRecorderNotificationService.class));
        // Restarts the screenshot service with the extra "for" set to "main2".
        startService(new Intent(getApplicationContext(), JAKVID_ScreenShotService.class).putExtra("for", "main2"));
        // FLAG_ACTIVITY_NEW_TASK is needed because the viewer is started from the application
        // context rather than from an activity.
        startActivity(new Intent(getApplicationContext(), JAKVID_VideoViewActivity.class).putExtra("path", JAKVID_Constants.hbRecorder.getFilePath()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void HBRecorderOnError(int errorCode, String reason) {
    }
}
