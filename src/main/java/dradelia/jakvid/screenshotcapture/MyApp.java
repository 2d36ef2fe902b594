/*
 * Keeps one app-open ad for the whole process. The Application creates an AppOpenAdManager, and
 * callers go through showAdIfAvailable, which either shows the loaded ad or reports completion at
 * once and starts a load. The manager's three fields work as a small state machine: loadAd
 * requests only when nothing is loading or loaded, and a dismissal clears the ad so that the next
 * load can run. The ad unit comes from SplashActivity.appopen and the request from ConsentSDK.
 */
package dradelia.jakvid.screenshotcapture;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import dradelia.jakvid.screenshotcapture.activity.SplashActivity;

/**
 * Holds the app-open ad for the splash screen. needToShow is true while a full-screen ad is up.
 */
public class MyApp extends Application {

    public static boolean needToShow = false;
    public AppOpenAdManager appOpenAdManager;

    @Override
    public void onCreate() {
        super.onCreate();
        appOpenAdManager = new AppOpenAdManager();
    }

    /**
     * Shows a loaded app-open ad and calls the listener when it closes. With none loaded the
     * listener is called at once and a new ad is requested.
     */
    public void showAdIfAvailable(Activity activity, OnShowAdCompleteListener listener) {
        appOpenAdManager.showAdIfAvailable(activity, listener);
    }

    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }

    /**
     * isLoadingAd stops overlapping requests, and isShowingAd stops a second show while one ad is
     * on screen.
     */
    public class AppOpenAdManager {
        private AppOpenAd appOpenAd;
        private boolean isLoadingAd = false;
        private boolean isShowingAd = false;

        public boolean isAdAvailable() {
            return appOpenAd != null;
        }

        /**
         * Requests an ad for the unit in SplashActivity.appopen, unless one is loading or loaded.
         */
        public void loadAd(Context context) {
            if (isLoadingAd || isAdAvailable()) {
                return;
            }
            isLoadingAd = true;
            // isLoadingAd is cleared in both callbacks, so a failed load leaves the manager ready
            // to try again on the next call.
            AppOpenAd.load(context, SplashActivity.appopen, ConsentSDK.getAdRequest(context), new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdLoaded(AppOpenAd ad) {
                    appOpenAd = ad;
                    isLoadingAd = false;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    isLoadingAd = false;
                }
            });
        }

        private void showAdIfAvailable(final Activity activity, final OnShowAdCompleteListener listener) {
            // A call made while an ad is up returns without calling its own listener.
            if (isShowingAd) {
                return;
            }
            if (!isAdAvailable()) {
                // The listener runs before the load starts, so the caller moves on at once; an ad
                // that loads later waits for a later call.
                listener.onShowAdComplete();
                loadAd(activity);
                return;
            }
            appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Clearing the ad before calling loadAd lets the isAdAvailable check in loadAd
                    // pass, so a fresh ad is requested.
                    appOpenAd = null;
                    isShowingAd = false;
                    listener.onShowAdComplete();
                    loadAd(activity);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // A failed show is handled like a dismissal, so the caller still gets its
                    // completion callback and a new ad is requested.
                    onAdDismissedFullScreenContent();
                }
            });
            // Set before show, so a call that arrives while the ad is opening is turned away by
            // the check above.
            isShowingAd = true;
            appOpenAd.show(activity);
        }
    }
}
