/*
 * Checks, under Robolectric, that each of the main screen's four buttons opens its own screen: the
 * activity is built once, then every click's started intent is read back from its shadow before
 * the next click.
 */
package dradelia.jakvid.screenshotcapture.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dradelia.jakvid.screenshotcapture.R;

@RunWith(RobolectricTestRunner.class)
public class JAKVID_MainActivityTest {

    @Test
    public void eachButtonOpensItsScreen() {
        Activity main = Robolectric.buildActivity(JAKVID_MainActivity.class).setup().get();
        int[] buttons = {R.id.screenShot, R.id.screenRecorder, R.id.myCreation, R.id.privacyPolicy};
        Class<?>[] screens = {JAKVID_ScreenShotActivity.class, JAKVID_ScreenRecordingActivity.class, JAKVID_MyCreationActivity.class, PrivacyPolicyActivity.class};
        // buttons and screens are parallel arrays, so index i of one must pair with index i of the
        // other; reordering or adding to only one breaks the match.
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
