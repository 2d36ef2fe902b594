/*
 * Small working replacement for the outside screen-recorder library (no registry here serves it),
 * written from the app's callers. From a granted screen-capture result it sets up a MediaRecorder
 * (audio when enabled, H.264 video at the set size), mirrors the screen into it through a virtual
 * display and writes an .mp4 named by time into the output folder. It records in the app's own
 * process rather than in a foreground service of its own.
 *
 * There is one screen, so the running recording belongs to the process: every HBRecorder sees,
 * pauses and stops it. Its file path and its completion belong to the HBRecorder that started it.
 */
package dradelia.hbisoft.hbrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HBRecorder {
    private static final int ERROR_SETUP = 100;
    private static final int ERROR_STOP = 101;
    private static final int VIDEO_BIT_RATE = 8000000;
    private static final int VIDEO_FRAME_RATE = 30;

    private static MediaProjection mediaProjection;
    private static MediaRecorder mediaRecorder;
    private static VirtualDisplay virtualDisplay;
    private static HBRecorder recording;
    private static boolean paused;

    private final Context context;
    private final HBRecorderListener listener;
    private String outputPath;
    private String filePath;
    private int audioBitrate = 128000;
    private int audioSamplingRate = 44100;
    private boolean audioEnabled = true;
    // 0 means the screen's own size.
    private int width;
    private int height;

    public HBRecorder(Context context, HBRecorderListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void setOutputPath(String path) {
        outputPath = path;
    }

    public void setAudioBitrate(int bitrate) {
        audioBitrate = bitrate;
    }

    public void setAudioSamplingRate(int samplingRate) {
        audioSamplingRate = samplingRate;
    }

    public void isAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    public void setScreenDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The values given to the setters are always the ones recorded with. */
    public void enableCustomSettings() {
    }

    public boolean isBusyRecording() {
        return mediaRecorder != null;
    }

    public boolean isRecordingPaused() {
        return paused;
    }

    public String getFilePath() {
        return filePath;
    }

    public void startScreenRecording(Intent data, int resultCode, Activity activity) {
        if (isBusyRecording()) {
            return;
        }
        try {
            MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mediaProjection = manager.getMediaProjection(resultCode, data);
            if (mediaProjection == null) {
                throw new IllegalStateException("Screen capture was not granted.");
            }
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int videoWidth = width > 0 ? width : metrics.widthPixels;
            int videoHeight = height > 0 ? height : metrics.heightPixels;
            File folder = new File(outputPath);
            if (!folder.exists() && !folder.mkdirs()) {
                throw new IllegalStateException("Cannot make " + outputPath);
            }
            String name = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date()) + ".mp4";
            filePath = new File(folder, name).getAbsolutePath();

            mediaRecorder = new MediaRecorder();
            if (audioEnabled) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(filePath);
            mediaRecorder.setVideoSize(videoWidth, videoHeight);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
            mediaRecorder.setVideoFrameRate(VIDEO_FRAME_RATE);
            if (audioEnabled) {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                mediaRecorder.setAudioEncodingBitRate(audioBitrate);
                mediaRecorder.setAudioSamplingRate(audioSamplingRate);
            }
            mediaRecorder.prepare();
            virtualDisplay = mediaProjection.createVirtualDisplay("HBRecorder", videoWidth, videoHeight,
                    metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mediaRecorder.getSurface(), null, null);
            mediaRecorder.start();
            recording = this;
            paused = false;
            listener.HBRecorderOnStart();
        } catch (Exception e) {
            release();
            listener.HBRecorderOnError(ERROR_SETUP, String.valueOf(e.getMessage()));
        }
    }

    public void pauseScreenRecording() {
        if (isBusyRecording() && !paused && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mediaRecorder.pause();
            paused = true;
        }
    }

    public void resumeScreenRecording() {
        if (isBusyRecording() && paused && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mediaRecorder.resume();
            paused = false;
        }
    }

    public void stopScreenRecording() {
        if (!isBusyRecording()) {
            return;
        }
        HBRecorder owner = recording;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no frame reached the file: it is not a playable video.
            release();
            new File(owner.filePath).delete();
            owner.listener.HBRecorderOnError(ERROR_STOP, "Nothing was recorded.");
            return;
        }
        release();
        owner.listener.HBRecorderOnComplete();
    }

    private static void release() {
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
        }
        mediaRecorder = null;
        virtualDisplay = null;
        mediaProjection = null;
        paused = false;
    }
}
