/*
 * Starts and stops screen recording from a broadcast: each receipt either opens the projection
 * permission screen, starts a recording or stops the running one. All session state is static
 * (projection, MediaRecorder, virtual display, flags and output file), so separate receiver
 * instances, the pause receiver and MyTimer all see the same session. Starting configures a
 * MediaRecorder from SharedPreferences, feeds it from a virtual display of the projection and
 * tells the registered listener. Stopping releases everything and clears the projection, so the
 * next start needs permission again and setMediaProjection must be called first.
 */
package dradelia.jakvid.screenshotcapture.newService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.activity.screenRecorderServiceActivity.MediaProjectionPermissionActivity;
import dradelia.jakvid.screenshotcapture.utility.JAKVID_Constants;
import dradelia.jakvid.screenshotcapture.utility.Utils;

import java.io.File;
import java.io.IOException;

public class ScreenRecorderClicked extends BroadcastReceiver {
    private static final String TAG = "SCREEN_RECORDER";
    private static VirtualDisplay virtualDisplay;
    private static MediaProjection mediaProjection;
    private static MediaRecorder mediaRecorder;
    /**
     * Set only after mediaRecorder.start() succeeds and cleared in the full stop path; other
     * receivers read it to decide whether pausing or stopping the service is allowed.
     */
    private static boolean recordingScreen = false;
    /**
     * True between pauseRecording and resumeRecording; stopScreenRecording checks it so a paused
     * recorder is resumed before stop().
     */
    private static boolean pause = false;
    private static int resultCode;
    private static Intent data;
    /**
     * Per instance and loaded lazily on the first onReceive, unlike the static recorder state.
     */
    SharedPreferences sharedpreferences;
    private static File file;
    /**
     * Single listener for start, stop, pause and resume events; the start and stop notifications
     * skip it when it is null.
     */
    private static OnRecorderConfigChange configChange;

    public static int getSrResultCode() {
        return resultCode;
    }

    public static void setSrResultCode(int resultCode) {
        ScreenRecorderClicked.resultCode = resultCode;
    }
    public static Intent getData() {
        return data;
    }

    public static void setData(Intent data) {
        ScreenRecorderClicked.data = data;
    }

    public static boolean isRecordingScreen() {
        return recordingScreen;
    }

    public static boolean isPause() {
        return pause;
    }

    /**
     * Until a projection is supplied here, each broadcast opens the permission activity instead of
     * recording.
     */
    public static void setMediaProjection(MediaProjection mediaProjection) {
        ScreenRecorderClicked.mediaProjection = mediaProjection;
    }

    private WindowManager windowManager;
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if (sharedpreferences == null) {
         sharedpreferences = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        }
        // Closes open system dialogs, such as the notification shade, before the permission screen
        // or the recording starts.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        // Refreshed from JAKVID_Constants on every broadcast, overwriting any value given to
        // setSrResultCode.
        resultCode =JAKVID_Constants.resultCode;

        if (mediaProjection == null) {
            Log.d(TAG, "getScreenShot: Intent Data is null.");
            // A receiver context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to start
            // one from here.
            context.startActivity(new Intent(context, MediaProjectionPermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {

            // The same broadcast toggles: it starts a recording when none is running and stops it
            // otherwise.
            if (!recordingScreen) {

                Log.d(TAG, "onReceive: Receiver Received Call.");
                Log.d(TAG, "onReceive: Starting Screen Recording");
                mediaRecorder = new MediaRecorder();
                // audioPref defaults to 1, so audio is on unless another value is stored; the
                // audio encoder is gated by the same check so source and encoder stay in step.
                if(sharedpreferences.getInt("audioPref", 1) == 1)
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
                CamcorderProfile profile;
                // videoResolution 0 (the default) picks 720P, 2 or 3 pick 480P, and 1 or any other
                // value picks QUALITY_HIGH. Only the profile's audio codec is used as is; bit rate
                // and frame rate are overwritten below and the video size comes from the display.
                switch (sharedpreferences.getInt("videoResolution", 0)) {
                    case 0:
                        profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
                        break;
                    case 2:
                    case 3:
                        profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
                        break;
                    default:
                        profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                        break;
                }

                profile.fileFormat = MediaRecorder.OutputFormat.DEFAULT;

                // videoBitRate 1 (the default) to 6 map to 12, 8, 7, 5, 4 and 2 Mbps; any other
                // value gives 1 Mbps.
                switch (sharedpreferences.getInt("videoBitRate", 1)) {
                    case 1:
                        profile.videoBitRate = 12000000;
                        break;
                    case 2:
                        profile.videoBitRate = 8000000;
                        break;
                    case 3:
                        profile.videoBitRate = 7000000;
                        break;
                    case 4:
                        profile.videoBitRate = 5000000;
                        break;
                    case 5:
                        profile.videoBitRate = 4000000;
                        break;
                    case 6:
                        profile.videoBitRate = 2000000;
                        break;
                    default:
                        profile.videoBitRate = 1000000;
                        break;
                }

                // videoFps 0 (the default) or any unlisted value gives 60 fps; 1 to 5 give 50, 48,
                // 30, 25 and 24.
                switch (sharedpreferences.getInt("videoFps", 0)) {
                    case 1:
                        profile.videoFrameRate = 50;
                        break;
                    case 2:
                        profile.videoFrameRate = 48;
                        break;
                    case 3:
                        profile.videoFrameRate = 30;
                        break;
                    case 4:
                        profile.videoFrameRate = 25;
                        break;
                    case 5:
                        profile.videoFrameRate = 24;
                        break;
                    default:
                        profile.videoFrameRate = 60;
                        break;
                }

                // MediaRecorder needs its sources set before setOutputFormat, and the encoders,
                // bit rate, frame rate and size after it; calling them in another order throws
                // IllegalStateException.
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                if(sharedpreferences.getInt("audioPref", 1) == 1)
                mediaRecorder.setAudioEncoder(profile.audioCodec);
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
                mediaRecorder.setVideoFrameRate(profile.videoFrameRate);

                DisplayMetrics dm = new DisplayMetrics();
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                int height = dm.heightPixels;

                // The encoder needs even dimensions
                if(width % 2 != 0){
                    // Example: a 1081-pixel width becomes 1080.
                    --width;
                }
                if(height % 2 != 0){
                    --height;
                }

                Log.d(TAG, "onReceive: Width "+width+" | Height "+height);

                mediaRecorder.setVideoSize(width, height);

                // The current time in milliseconds makes each file name distinct per recording.
                String fileName = "Video-" + System.currentTimeMillis()
                        + ".mp4";
                // Recordings go under Movies, then the app's path string, then "Screen
                // Recordings", created when missing; the result of mkdirs is not checked.
                File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                        + File.separator + context.getString(R.string.path), "Screen Recordings");
                if (!folder.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    folder.mkdirs();
                }
                // Kept static so stopScreenRecording can hand the finished file to
                // recordingCompleted.
                file = new File(folder.getAbsolutePath() + File.separator + fileName);
                mediaRecorder.setOutputFile(folder.getAbsolutePath() + File.separator + fileName);
                try {
                    Log.d(TAG, "onReceive: Preparing Media Recorder");
                    // prepare() must come first because mediaRecorder.getSurface(), used for the
                    // virtual display below, is only valid after it.
                    mediaRecorder.prepare();
                    Log.d(TAG, "onReceive: Media Recorder Prepared");
                    //Setting media projection
                    Log.d(TAG, "onReceive: Setting Media Projection.");
                    if (mediaProjection == null) {
                        Toast.makeText(context, "Media Projection Intent data is null.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Log.d(TAG, "onReceive: Media Projection Set.");
                    //Setting Virtual Display
                    Log.d(TAG, "onReceive: Setting Virtual Display.");
                    // Mirrors the screen into the recorder's input surface; its size comes from
                    // Utils at 100 percent, separately from the even size given to the recorder.
                    virtualDisplay = mediaProjection
                            .createVirtualDisplay("Screenshot Touch Recording",
                                    Utils.getDisplayWidthPercent(100),
                                    Utils.getDisplayHeightPercent(100),
                                    Utils.getDisplayDensity(),
                                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                    mediaRecorder.getSurface(), null, null);

                    Log.d(TAG, "onReceive: Virtual Display Set.");
                    //Starting Recording
                    try {
                        Log.d(TAG, "onReceive: Starting Media recorder.");
                        // recordingScreen is set only after start succeeds, so a failed start
                        // leaves the session marked as not recording.
                        mediaRecorder.start();
                        recordingScreen = true;
                        Log.d(TAG, "onReceive:  Media recorder started.");
                        if (configChange != null)
                            configChange.recordingStatus(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d(TAG, "onReceive: Media Recorder Starting failed.");
                        // Here recorder, projection and display all exist, so the full stop path
                        // runs; its stop() throws and is caught, so no completed file is reported
                        // but the status listener gets false.
                        stopScreenRecording();
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // When prepare() fails the virtual display is still null, so this stops the
                    // projection, releases the recorder and clears the static references. Clearing
                    // mediaProjection makes the next broadcast ask for permission again.
                    stopScreenRecording();
                    Log.d(TAG, "onReceive: Something went wrong." + e.getMessage());
                    if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                        Log.d(TAG, "onReceive: " + e.getMessage());
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "Something went wrong.", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // A second broadcast while recording ends the session.
                stopScreenRecording();
            }
        }
    }

    /**
     * Stops the recording only when recorder, projection and virtual display all exist; otherwise
     * a held projection is just stopped. The recorder is always released and the references
     * cleared afterwards, so the next start goes through the permission screen again.
     */
    private void stopScreenRecording() {
        Log.d(TAG, "onReceive: Stopping Screen Recording.");
        Log.d(TAG, "onReceive: Stopping Media Recorder.");
        if (mediaRecorder != null && mediaProjection != null && virtualDisplay != null) {
            // resumeRecording also resumes MyTimer and notifies the listener, so a paused session
            // is stopped in the same state as a running one.
            if (pause) {
                resumeRecording();
            }
            pause = false;
            boolean stopped = false;
            try {
                // stop() throws a RuntimeException when no valid data was recorded, for example
                // right after start. It is caught so the projection and display are still
                // released, and no completed recording is reported.
                mediaRecorder.stop();
                stopped = true;
                Log.d(TAG, "onReceive: Media Recorder Stopped.");
                Log.d(TAG, "onReceive: Screen Recording Stopped.");
            } catch (RuntimeException e) {
                Log.d(TAG, "onReceive: Could not stop screen recording.");
                Log.d(TAG, "onReceive: Could not stop Media recorder.");
                e.printStackTrace();
            }

            // The projection and virtual display are released only on Lollipop and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.d(TAG, "onReceive: Stopping Media Projection.");
                mediaProjection.stop();
                Log.d(TAG, "onReceive: Media Projection Stopped.");
                Log.d(TAG, "onReceive: Releasing Virtual display.");
                virtualDisplay.release();
                Log.d(TAG, "onReceive: Virtual display released.");
            }
            // recordingCompleted fires only when stop() succeeded, so a failed stop never reports
            // a file.
            if (configChange != null && stopped)
                configChange.recordingCompleted(file);

            recordingScreen = false;
            if (configChange != null)
                configChange.recordingStatus(false);
            file = null;
        } else if (mediaProjection != null) {
            mediaProjection.stop();
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        // Clearing all three references sends the next broadcast back through the permission
        // activity.
        mediaRecorder=null;
        mediaProjection=null;
        virtualDisplay=null;
    }

    /**
     * MediaRecorder.pause exists from Android N, so on older versions this does nothing. Setting
     * the MyTimer flag makes the running timer bank its elapsed time on its next tick.
     */
    public void pauseRecording() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d(TAG, "onReceive: Pausing Screen Recording.");
            Log.d(TAG, "onReceive: Pausing Media Recorder.");
            mediaRecorder.pause();
            Log.d(TAG, "onReceive: Media Recorder Paused.");
            Log.d(TAG, "onReceive: Screen Recording Paused.");
            MyTimer.pause();
            ScreenRecorderClicked.pause = true;
            configChange.onPause();
        }
    }

    /**
     * Mirrors pauseRecording: only acts on Android N and later, and the MyTimer flag makes the
     * timer restart its start time on its next tick.
     */
    public void resumeRecording() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d(TAG, "onReceive: Resuming Screen Recording.");
            Log.d(TAG, "onReceive: Resuming Media Recorder.");
            mediaRecorder.resume();
            Log.d(TAG, "onReceive: Media recorder resumed.");
            Log.d(TAG, "onReceive: Screen recording resumed.");
            MyTimer.resume();
            pause = false;
            configChange.onResume();
        }
    }

    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    public static void setOnRecorderConfigChange(OnRecorderConfigChange configChange) {
        ScreenRecorderClicked.configChange = configChange;
    }

    /**
     * recordingCompleted receives the output file after a successful stop; recordingStatus gets
     * true after start and false after a full stop; onPause and onResume follow the pause and
     * resume calls.
     */
    public interface OnRecorderConfigChange {
        void recordingCompleted(File file);

        void recordingStatus(boolean isRunning);

        void onPause();

        void onResume();
    }
}
