/*
 * Toggles pause and resume of the active recording when this broadcast arrives, and does nothing
 * when no recording is running. A new ScreenRecorderClicked works here because the recorder state
 * it acts on is static.
 */
package dradelia.jakvid.screenshotcapture.newService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnNotificationPauseClicked extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ScreenRecorderClicked.isRecordingScreen()) {
            ScreenRecorderClicked clicked = new ScreenRecorderClicked();
            if (ScreenRecorderClicked.isPause()) {
                clicked.resumeRecording();
            } else {
                clicked.pauseRecording();
            }
        }
    }
}
