package dradelia.jakvid.screenshotcapture.activity;

import android.content.Context;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class HelperResizer {
    /**
     * Taps closer together than this many milliseconds count once.
     */
    public static final int MIN_CLICK_INTERVAL = 1000;
    /**
     * The preloaded interstitial, or null when none is loaded.
     */
    public static InterstitialAd interstitialAd;

    /**
     * Preloads the screenshot_iamgeditsave_intertial unit when fullscreen_preload is "1" and the
     * unit is set (not "11").
     */
    public static void loadInterstitial(Context context) {
        if (!SplashActivity.fullscreen_preload.equals("1") || SplashActivity.screenshot_iamgeditsave_intertial.equalsIgnoreCase("11")) {
            return;
        }
        InterstitialAd.load(context, SplashActivity.screenshot_iamgeditsave_intertial, ConsentSDK.getAdRequest(context), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                interstitialAd = null;
            }
        });
    }
}
