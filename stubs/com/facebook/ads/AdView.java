/*
 * Stand-in for Facebook Audience Network's banner AdView: an empty view; loadAd shows nothing.
 * Like the real one it is a RelativeLayout, so with no ad it takes no height.
 */
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {
    }
}
