/*
 * Stand-in for Google Mobile Ads' FullScreenContentCallback. No stand-in ad is ever shown, so
 * nothing calls it; it only lets the app's code compile and run.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
