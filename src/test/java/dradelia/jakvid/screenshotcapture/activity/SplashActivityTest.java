/*
 * Drives the splash screen through its branches and checks that each one starts the main activity
 * and finishes the splash. The branch is chosen by two strings the test writes into the "bdcPref"
 * preferences before each launch. The first test runs with no active network. The second lets a
 * settings refresh fail, then checks that the cached values survive both in the activity's static
 * fields and in the preferences.
 */
package dradelia.jakvid.screenshotcapture.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This is the same preferences file whose values the splash branches on, so what is
        // written here is seen by the next launch.
        prefs = app.getSharedPreferences("bdcPref", Context.MODE_PRIVATE);
    }

    private Activity splash(String interstitialSplash, String appOpenSplash) {
        // commit() writes synchronously, so both values are in place before the activity is built.
        prefs.edit().putString("isShowInterestialSplash", interstitialSplash).putString("appopenSplash", appOpenSplash).commit();
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private void assertMainOpenedBy(Activity splash) {
        // getNextStartedActivity consumes the intent it returns, so successive calls within one
        // test each see the next launch in turn.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(JAKVID_MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void everyCachedBranchReachesTheMainScreen() {
        // Clearing the active network leaves all three launches below without a connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // "0" with "11": straight on, no app-open wait.
        Activity splash = splash("0", "11");
        shadowOf(Looper.getMainLooper()).idle();
        assertMainOpenedBy(splash);
        // "0" with an app-open unit: the wait ends on the first check that finds no network.
        splash = splash("0", "unit");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertMainOpenedBy(splash);
        // Anything else: the interstitial, which answers "no ad".
        splash = splash("1", "11");
        shadowOf(Looper.getMainLooper()).idle();
        assertMainOpenedBy(splash);
    }

    @Test
    public void failedRefreshKeepsTheCachedSettingsAndWaitsOutTheAppOpenAd() throws InterruptedException {
        prefs.edit().putString("pubid", "pub-cached").putString("appopen", "open-cached").commit();
        Activity splash = splash("0", "unit");
        // The refresh really goes out and fails (no network here); the 30 s app-open wait follows.
        for (int i = 0; i < 600 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertMainOpenedBy(splash);
        // The static fields still hold the cached values, so the failed refresh replaced nothing.
        assertEquals("pub-cached", SplashActivity.pubid);
        assertEquals("open-cached", SplashActivity.appopen);
        assertEquals("unit", SplashActivity.appopenSplash);
        assertEquals("pub-cached", prefs.getString("pubid", null));
    }
}
