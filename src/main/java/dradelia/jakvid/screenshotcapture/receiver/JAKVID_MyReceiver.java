/*
 * Handles broadcasts that carry a "whichAction" extra. "screenShot" asks the screenshot service to
 * capture if its running flag is set; otherwise it shows a toast and opens the screenshot
 * activity. "stopService" tells the service to stop. The service learns its task from the "for"
 * extra.
 */
package dradelia.jakvid.screenshotcapture.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import dradelia.jakvid.screenshotcapture.activity.JAKVID_ScreenShotActivity;
import dradelia.jakvid.screenshotcapture.service.JAKVID_ScreenShotService;

public class JAKVID_MyReceiver extends BroadcastReceiver {

    /**
     * Overwritten on every onReceive, so it only ever holds the current broadcast's action.
     */
    String whichAction ;

    @Override
    public void onReceive(Context context, Intent intent) {

        whichAction = intent.getStringExtra("whichAction");

        Log.e("avyu","avyu1");

        // This check and the "stopService" check are separate ifs, but the strings differ, so at
        // most one branch runs.
        if (whichAction.equals("screenShot")) {

           Log.e("avyu","avyu2");
            // Dismisses open system dialogs, such as the notification shade, before the service is
            // started.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            if (JAKVID_ScreenShotService.serviceRunning){

                context.startService(new Intent(context, JAKVID_ScreenShotService.class).putExtra("for","screenShot"));

            }else {
                Toast.makeText(context, "Please start Screenshot service.", Toast.LENGTH_SHORT).show();
                // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                // activity.
                context.startActivity(new Intent(context, JAKVID_ScreenShotActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }

        }if (whichAction.equals("stopService")){
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            context.startService(new Intent(context, JAKVID_ScreenShotService.class).putExtra("for","stopService"));
        }
    }
}
