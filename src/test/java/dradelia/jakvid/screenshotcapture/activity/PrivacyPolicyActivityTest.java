/*
 * Robolectric test of the privacy policy screen. It builds the activity and checks that the web
 * view was asked to load the policy address while the progress bar shows. It then fires the
 * page-finished callback by hand and expects the bar to be gone. Last, it clicks back and expects
 * the activity to finish.
 */
package dradelia.jakvid.screenshotcapture.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dradelia.jakvid.screenshotcapture.R;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    @Test
    public void loadsThePolicyHidesTheProgressWhenLoadedAndBackCloses() {
        Activity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.wv_privacy_policy);
        View progress = activity.findViewById(R.id.progress_bar);
        assertEquals("https://privacy.example/policy", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, progress.getVisibility());

        // The test calls the callback directly through the client the activity installed on the
        // web view, so it runs without any page having loaded.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://privacy.example/policy");
        assertEquals(View.GONE, progress.getVisibility());

        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }
}
