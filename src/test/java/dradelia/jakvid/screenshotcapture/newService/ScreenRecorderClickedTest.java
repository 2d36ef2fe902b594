/*
 * Checks recorder sizing and cleanup on a 321×471 dp mdpi screen. Recording is granted through
 * RecorderHost and the last MediaRecorder shadow is inspected. The Utils percent helpers are
 * compared with the system display metrics under a German locale.
 */
package dradelia.jakvid.screenshotcapture.newService;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.util.Locale;

import dradelia.jakvid.screenshotcapture.RecorderHost;
import dradelia.jakvid.screenshotcapture.utility.Utils;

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
        // 321 becomes 320 and 471 becomes 470, so the recorder is always given even dimensions.
        assertEquals(320, RecorderHost.LastMediaRecorder.last.getVideoWidth());
        assertEquals(470, RecorderHost.LastMediaRecorder.last.getVideoHeight());
    }

    @Test
    public void aStoppedRecordingReleasesItsRecorder() {
        RecorderHost.grantRecording();
        RecorderHost.LastMediaRecorder recorder = RecorderHost.LastMediaRecorder.last;
        RecorderHost.stopRecording();
        // The recorder captured before the stop must end released, not merely stopped.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }

    /** The control's and the capture's sizes are shares of the screen, in any language. */
    @Test
    public void screenSharesHoldWhereTheDecimalSeparatorIsAComma() {
        Locale before = Locale.getDefault();
        // Germany writes decimals with a comma; the shares must still come out as plain
        // multiplications.
        Locale.setDefault(Locale.GERMANY);
        try {
            DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
            assertEquals((int) (screen.widthPixels * 0.15f), Utils.getDisplayWidthPercent(15));
            // 37.5 percent is expected as 0.38 of the height, so the share is rounded to two
            // decimals before the int cast truncates. A height of 471 gives 178.98, which becomes
            // 178.
            assertEquals((int) (screen.heightPixels * 0.38f), Utils.getDisplayHeightPercent(37.5f));
        } finally {
            // The default locale is process-wide, so it is restored even when an assertion fails.
            Locale.setDefault(before);
        }
    }
}
