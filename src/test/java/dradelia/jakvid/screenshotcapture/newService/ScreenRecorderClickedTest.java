package dradelia.jakvid.screenshotcapture.newService;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import dradelia.jakvid.screenshotcapture.RecorderHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecorderHost.LastMediaRecorder.class, qualifiers = "w321dp-h471dp-mdpi")
public class ScreenRecorderClickedTest {

    @Before
    public void device() {
        RecorderHost.device();
    }

    @After
    public void stopRecording() {
        RecorderHost.stopRecording();
    }

    @Test
    public void oddDisplaySizesAreRoundedDownToEven() {
        RecorderHost.grantRecording();
        assertEquals(320, RecorderHost.LastMediaRecorder.last.getVideoWidth());
        assertEquals(470, RecorderHost.LastMediaRecorder.last.getVideoHeight());
    }
}
