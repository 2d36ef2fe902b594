/*
 * Runs only to get the system's capture consent. onCreate launches the consent screen at once.
 * onActivityResult stores the grant both in JAKVID_Constants and in ScreenRecorderClicked before
 * broadcasting to it.
 */
package dradelia.jakvid.screenshotcapture.activity.screenRecorderServiceActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import dradelia.jakvid.screenshotcapture.newService.ScreenRecorderClicked;
import dradelia.jakvid.screenshotcapture.utility.JAKVID_Constants;

/**
 * Asks for screen-capture consent for the recorder. On OK the grant and its projection are handed
 * to ScreenRecorderClicked, and a broadcast to it starts the recording. It finishes either way.
 */
public class MediaProjectionPermissionActivity extends Activity {
    private static final int REQUEST_CODE = 1001;
    private MediaProjectionManager mediaProjectionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel, or any other request code, stores nothing and sends no broadcast, so state
        // from an earlier grant is left as it was.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            JAKVID_Constants.resultCode = resultCode;
            JAKVID_Constants.dataIntent = data;
            ScreenRecorderClicked.setSrResultCode(resultCode);
            ScreenRecorderClicked.setData(data);
            // The projection is built here from the same result code and Intent before the
            // broadcast is sent, so the receiver finds it already set.
            ScreenRecorderClicked.setMediaProjection(mediaProjectionManager.getMediaProjection(resultCode, data));
            sendBroadcast(new Intent(this, ScreenRecorderClicked.class));
        }
        // Finishing on every result means no screen of this activity is left after the consent
        // dialog closes.
        finish();
    }
}
