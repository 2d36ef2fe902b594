/*
 * Stops MyScreenRecorderService when this broadcast arrives, unless a recording is running, in
 * which case it only shows a toast. After stopping the service it calls JAKVID_MyReceiver2
 * directly with a "stopService" value in the whichAction extra.
 */
package dradelia.jakvid.screenshotcapture.newService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import dradelia.jakvid.screenshotcapture.receiver.JAKVID_MyReceiver2;

public class StopServiceClicked extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ScreenRecorderClicked.isRecordingScreen()) {
            Toast.makeText(context, "Please stop screen recording first.", Toast.LENGTH_SHORT).show();
        } else {
            context.stopService(new Intent(context, MyScreenRecorderService.class));
            new JAKVID_MyReceiver2().onReceive(context, new Intent().putExtra("whichAction", "stopService"));
        }
    }
}
