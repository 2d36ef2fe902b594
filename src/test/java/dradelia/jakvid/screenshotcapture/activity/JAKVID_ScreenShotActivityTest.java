/*
 * Tests the screenshot settings screen under Robolectric. The start button asks for screen-capture
 * consent, then starts or stops the floating bubble service, keeping its state in the "ss"
 * preferences and JAKVID_Constants.isServiceOn. The popup settings store icon size, image format
 * and quality, and size and overlay visibility must reach a running JAKVID_ScreenShotService's
 * floating view. My Creation must open the image gallery with or without an interstitial unit.
 * setUp clears HelperResizer.interstitialAd and builds a fresh screen; tearDown puts back the
 * ad-unit static that the last test changes.
 */
package dradelia.jakvid.screenshotcapture.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import dradelia.jakvid.screenshotcapture.Host;
import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.service.JAKVID_ScreenShotService;
import dradelia.jakvid.screenshotcapture.service.SCREENTOUCH_ScreenShotFloatingService;
import dradelia.jakvid.screenshotcapture.utility.JAKVID_Constants;

@RunWith(RobolectricTestRunner.class)
public class JAKVID_ScreenShotActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the screen writes; each test reads it back to check what an action
     * stored.
     */
    private final SharedPreferences ss = app.getSharedPreferences("ss", Context.MODE_PRIVATE);
    private Activity settings;

    @Before
    public void setUp() {
        // Cleared so an interstitial kept by another test in the same process does not carry over
        // into this one.
        HelperResizer.interstitialAd = null;
        settings = Robolectric.buildActivity(JAKVID_ScreenShotActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Restores the ad-unit static the gallery test sets to "unit", so later tests start from
        // the same value.
        SplashActivity.screenshot_iamgeditsave_intertial = "11";
    }

    private int startButtonImage() {
        // Reads the resource id the button's drawable was created from, so on and off can be
        // compared by id.
        return shadowOf(((ImageView) settings.findViewById(R.id.start)).getDrawable()).getCreatedFromResId();
    }

    /** Opens the popup of a setting and taps the row with that choice. */
    private void pick(int setting, String choice) {
        settings.findViewById(setting).performClick();
        // Idling the main looper lets the popup finish showing before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog popup = ShadowDialog.getLatestDialog();
        RecyclerView rows = popup.findViewById(R.id.popupRecycler);
        // Only rows already laid out are children, so the choice must be visible in the popup's
        // list; with no match the popup stays open and the assertion below fails.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView row = rows.getChildAt(i).findViewById(R.id.item);
            if (row.getText().toString().equals(choice)) {
                row.performClick();
            }
        }
        assertFalse(popup.isShowing());
        assertEquals(choice, ((TextView) settings.findViewById(setting)).getText().toString());
    }

    @Test
    public void startButtonStartsTheBubbleAfterConsentAndStopsItOnTheNextTap() {
        settings.findViewById(R.id.start).performClick();
        // The consent intent is started through the application, so it is taken from the app's
        // shadow and fed back to the screen as an OK result.
        shadowOf(settings).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, Host.projectionGrant());
        Intent bubble = shadowOf(app).getNextStartedService();
        assertEquals(SCREENTOUCH_ScreenShotFloatingService.class.getName(), bubble.getComponent().getClassName());
        // The bubble service gets the consent result code and its data as the extras "resultcode"
        // and "intentdata".
        assertEquals(Activity.RESULT_OK, bubble.getIntExtra("resultcode", 0));
        assertNotNull(bubble.getParcelableExtra("intentdata"));
        assertEquals(R.drawable.on_button, startButtonImage());
        assertTrue(ss.getBoolean("isServiceOn", false));

        // A second tap while the bubble is on stops the service and clears both stored flags.
        settings.findViewById(R.id.start).performClick();
        assertEquals(SCREENTOUCH_ScreenShotFloatingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.off_button, startButtonImage());
        assertFalse(ss.getBoolean("isServiceOn", true));
        assertFalse(JAKVID_Constants.isServiceOn);
    }

    @Test
    public void consentRefusalStartsNothingAndTurnsTheButtonBackOff() {
        settings.findViewById(R.id.start).performClick();
        shadowOf(settings).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // null means no service was started at all after the refusal.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(R.drawable.off_button, startButtonImage());
        assertFalse(ss.getBoolean("isServiceOn", true));
        assertFalse(JAKVID_Constants.isServiceOn);
    }

    @Test
    public void popupsSaveTheChoicesAndSizeAndOverlayReachTheRunningButton() {
        // A device that lets the app draw over others, with the screenshot service running.
        Host.overlays();
        // A created service whose floatingView the assertions watch; the settings changes must
        // reach this same instance.
        JAKVID_ScreenShotService service = Robolectric.buildService(JAKVID_ScreenShotService.class).create().get();

        String[] sizes = {"Small", "Large", "Medium"};
        int[] pixels = {75, 150, 100};
        // Small, Large and Medium map to 75, 150 and 100 pixels; in this order each pick changes
        // the size from the one before, so a stale size would be caught.
        for (int i = 0; i < 3; i++) {
            pick(R.id.overlayIconSizeDetailTextView, sizes[i]);
            assertEquals(sizes[i], ss.getString("iconSize", null));
            assertEquals(pixels[i], service.floatingView.getLayoutParams().width);
            assertEquals(pixels[i], service.floatingView.getLayoutParams().height);
        }
        pick(R.id.imageFileFormatDetailTextView, "png");
        assertEquals("png", ss.getString("imageFormat", null));
        pick(R.id.imageFileQualityDetailTextView, "50%");
        assertEquals("50%", ss.getString("imageQuality", null));

        CheckBox overlay = settings.findViewById(R.id.showOverlayIconCheckBox);
        assertNotNull(service.floatingView.getParent());
        // Each click toggles showOverlay: unticking detaches the floating view from its parent,
        // ticking attaches it again.
        overlay.performClick();
        assertFalse(ss.getBoolean("showOverlay", true));
        assertNull(service.floatingView.getParent());
        overlay.performClick();
        assertTrue(ss.getBoolean("showOverlay", false));
        assertNotNull(service.floatingView.getParent());
    }

    @Test
    public void myCreationOpensTheGalleryWithOrWithoutAnAdUnit() {
        // Taps count once a second (the device has been up longer than that).
        Duration debounce = Duration.ofMillis(HelperResizer.MIN_CLICK_INTERVAL);
        // Idling past HelperResizer.MIN_CLICK_INTERVAL makes the first tap count, since a tap
        // within that interval of the last one is ignored.
        shadowOf(Looper.getMainLooper()).idleFor(debounce);
        settings.findViewById(R.id.myCreation).performClick();
        assertEquals(MyImageCreationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // With a unit set the interstitial is loaded on the spot; it answers "no ad".
        SplashActivity.screenshot_iamgeditsave_intertial = "unit";
        SplashActivity.ads_loading_flg = "1";
        shadowOf(Looper.getMainLooper()).idleFor(debounce);
        settings.findViewById(R.id.myCreation).performClick();
        // A double tap: the second falls inside the interval and must be ignored, which the final
        // null check confirms.
        settings.findViewById(R.id.myCreation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A progress dialog was shown while the ad loaded and is dismissed once the load answers.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(MyImageCreationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The double tap started exactly one gallery.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
