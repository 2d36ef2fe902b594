/*
 * Plays a single video. The controller is anchored to the VideoView so its controls appear over
 * it, and playback starts as soon as the path is set.
 */
package dradelia.jakvid.screenshotcapture.activity;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import dradelia.jakvid.screenshotcapture.R;

/**
 * Plays the video file named by the "path" extra, with playback controls.
 */
public class JAKVID_VideoViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jakvid_activity_video_view);
        VideoView videoView = findViewById(R.id.videoView);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // The recordings list passes the file's absolute path in this extra.
        videoView.setVideoPath(getIntent().getStringExtra("path"));
        videoView.start();
    }
}
