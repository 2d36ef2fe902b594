package dradelia.jakvid.screenshotcapture.activity.screenRecorderServiceActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import dradelia.jakvid.screenshotcapture.service.JAKVID_ScreenShotService;

/**
 * Asks for screen-capture consent for the screenshot service and hands the grant back to it: with
 * "screenShot" (capture now) when asked from the notification, else "main" (keep it for the next
 * tap). It finishes either way.
 */
public class MediaProjectionPermissionActivitySS extends Activity {
    private static final int REQUEST_CODE = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            String action = "fromNotification".equals(getIntent().getAction()) ? "screenShot" : "main";
            startService(new Intent(this, JAKVID_ScreenShotService.class).putExtra("for", action).putExtra("data", data));
        }
        finish();
    }
}
