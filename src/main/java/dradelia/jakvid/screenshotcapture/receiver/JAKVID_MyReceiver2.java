/*
 * Handles "whichAction" broadcasts in the same way as the first receiver, with two differences.
 * "screenShot" skips any check that the service is running. It also starts the service with a
 * "screenShot" task only 500 ms after asking system dialogs to close.
 */
package dradelia.jakvid.screenshotcapture.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import dradelia.jakvid.screenshotcapture.service.JAKVID_ScreenShotService;

public class JAKVID_MyReceiver2 extends BroadcastReceiver {

    String whichAction ;

    @Override
    public void onReceive(final Context context, Intent intent) {

        whichAction = intent.getStringExtra("whichAction");

        Log.e("avyu","avyu1");

        if (whichAction.equals("screenShot")) {

           Log.e("avyu","avyu2");
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

            // The Handler posts to the calling thread's looper, which is the main thread for a
            // receiver. The capture request therefore reaches the service half a second after the
            // close request went out.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    context.startService(new Intent(context, JAKVID_ScreenShotService.class).putExtra("for","screenShot"));
                }
            },500);




        }if (whichAction.equals("stopService")){
            // Unlike the capture path, the stop request is sent at once, with no delay.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            context.startService(new Intent(context, JAKVID_ScreenShotService.class).putExtra("for","stopService"));
        }
    }
}
