/*
 * Checks that the video screen plays the file its intent names: the "path" extra must become the
 * VideoView's path, and the view must be started.
 */
package dradelia.jakvid.screenshotcapture.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import dradelia.jakvid.screenshotcapture.R;

@RunWith(RobolectricTestRunner.class)
public class JAKVID_VideoViewActivityTest {

    @Test
    public void playsTheFileNamedByPath() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), JAKVID_VideoViewActivity.class).putExtra("path", "/sdcard/Movies/Video-1.mp4");
        VideoView video = Robolectric.buildActivity(JAKVID_VideoViewActivity.class, open).setup().get().findViewById(R.id.videoView);
        // Both values come from the VideoView shadow; START means start() was called on the view.
        assertEquals("/sdcard/Movies/Video-1.mp4", shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }
}
