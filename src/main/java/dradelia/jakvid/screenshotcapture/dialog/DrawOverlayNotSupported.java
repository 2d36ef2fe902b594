package dradelia.jakvid.screenshotcapture.dialog;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class DrawOverlayNotSupported {

    /**
     * True when this device has no screen where the user can allow drawing over other apps. The
     * services then work from their notification instead of a floating button.
     */
    public static boolean isNotificationSupported(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        return intent.resolveActivity(context.getPackageManager()) == null;
    }
}
