/*
 * Turns the system's close-system-dialogs broadcast into home-key callbacks. A caller builds the
 * watcher with a context, sets a listener, and then calls startWatch, which registers an anonymous
 * receiver on that context. The listener can be set or replaced after startWatch, because the
 * receiver reads mListener again on each broadcast.
 */
package dradelia.jakvid.screenshotcapture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/**
 * Tells the listener when the home key is pressed ("homekey") or held for recent apps
 * ("recentapps"); the system reports both as the reason of ACTION_CLOSE_SYSTEM_DIALOGS.
 */
public class JAKVID_HomeWatcher {
    private final Context mContext;
    private JAKVID_OnHomePressedListener mListener;

    public JAKVID_HomeWatcher(Context context) {
        mContext = context;
    }

    public void setOnHomePressedListener(JAKVID_OnHomePressedListener listener) {
        mListener = listener;
    }

    public void startWatch() {
        // Each call registers another receiver, so calling startWatch twice delivers every event
        // twice.
        ContextCompat.registerReceiver(mContext, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String reason = intent.getStringExtra("reason");
                // Broadcasts without a reason, and those that arrive before a listener is set, are
                // dropped. Reasons other than the two checked below are ignored.
                if (reason == null || mListener == null) {
                    return;
                }
                if (reason.equals("homekey")) {
                    mListener.onHomePressed();
                } else if (reason.equals("recentapps")) {
                    mListener.onHomeLongPressed();
                }
            }
        }, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS), ContextCompat.RECEIVER_EXPORTED);
    }
}
