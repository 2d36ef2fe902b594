/*
 * Builds the notifications for a screenshot and screen-recording service, each wired to broadcasts
 * or a service start. getNotification registers a high-importance channel on API 26 and later,
 * then creates broadcasts for stop, record toggle, pause/resume and screenshot. Below API 24 these
 * become plain action buttons; from API 24 they sit in a custom RemoteViews layout whose visible
 * buttons follow ScreenRecorderClicked's static recording and pause flags. get builds a smaller
 * low-importance notification whose screenshot button goes through the nested ButtonReceiver. Each
 * built notification shows the recording state only as of its build call.
 */
package dradelia.jakvid.screenshotcapture.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.activity.JAKVID_MainActivity;
import dradelia.jakvid.screenshotcapture.newService.OnNotificationPauseClicked;
import dradelia.jakvid.screenshotcapture.newService.ScreenRecorderClicked;
import dradelia.jakvid.screenshotcapture.newService.StopServiceClicked;
import dradelia.jakvid.screenshotcapture.receiver.JAKVID_MyReceiver2;
import dradelia.jakvid.screenshotcapture.service.JAKVID_ScreenShotService;

public class CommonNotification
{
    private final Context context;
    /**
     * Assigned only by get; getNotification builds its own local RemoteViews instead of using this
     * field.
     */
    private RemoteViews remoteViews;

    public CommonNotification(Context context)
    {
        this.context = context;
    }

    public Notification getNotification()
    {
        // Creating a channel whose id already exists does not fail, so repeating this on every
        // build is harmless, but its importance cannot be changed afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "ENDLESS SERVICE CHANNEL";
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    "Touch Lock", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Endless Service channel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent notificationIntent = new Intent(context, JAKVID_MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, notificationIntent, 0);

        Intent intent=new Intent(context, StopServiceClicked.class);
        // Request codes 1, 2 and 4 keep the broadcasts apart, since extras do not make
        // PendingIntents distinct. FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the
        // same code and component, so buttons in older notifications using it stop responding.
        PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent intent2=new Intent(context, ScreenRecorderClicked.class);
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 2, intent2, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Builder notification;
        // The channel id must match the one registered above, or the notification is not shown on
        // API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this.context,
                    "ENDLESS SERVICE CHANNEL");
        }
        else {
            notification = new Notification.Builder(this.context);
        }
        notification.setContentTitle("Battery Charging Photo")
                .setContentText("Active")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker("Ticker Text");
        // Below API 26 the priority decides; from 26 the channel's importance does.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notification.setPriority(Notification.PRIORITY_HIGH);
        }
        // This branch covers only API 23, where the Icon-based Action.Builder is available. API 22
        // and below use the older int-icon addAction. From API 24 no actions are added, and the
        // custom view below takes their place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Notification.Action action1 = new Notification.Action.Builder(Icon.createWithResource(this.context, R.drawable.stop_recording), "Stop Service", pendingIntent1).build();
            notification.addAction(action1);
            Notification.Action action2 = new Notification.Action.Builder(Icon.createWithResource(this.context, R.drawable.ic_record), "Start/Stop Record", pendingIntent2).build();
            notification.addAction(action2);
        }
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            notification.addAction(R.drawable.stop_recording, "Stop Service", pendingIntent1);
            notification.addAction(R.drawable.start_recording, "Start/Stop Record", pendingIntent2);
        }

        Intent intent3 = new Intent(context, JAKVID_MyReceiver2.class)
                .putExtra("whichAction","screenShot");
        // Flag 0 reuses any existing broadcast with code 0 for this component, keeping its
        // original extras rather than the whichAction extra given here.
        PendingIntent pSSIntent = PendingIntent.getBroadcast(context, 0, intent3, 0);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            Intent intent4 = new Intent(context, OnNotificationPauseClicked.class);
            PendingIntent pendingIntentPause = PendingIntent.getBroadcast(context, 4, intent4, PendingIntent.FLAG_CANCEL_CURRENT);

            // The decorated style keeps the system header and icon around the custom layout.
            notification.setStyle(new Notification.DecoratedCustomViewStyle());

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification_view);
            remoteViews.setOnClickPendingIntent(R.id.ll_screenshot,pSSIntent);
            // Start and stop send the same broadcast, so ScreenRecorderClicked toggles recording;
            // only visibility decides which button the user sees. Pause and resume share one
            // broadcast in the same way.
            remoteViews.setOnClickPendingIntent(R.id.ll_start_record,pendingIntent2);
            remoteViews.setOnClickPendingIntent(R.id.ll_stop_record,pendingIntent2);
            remoteViews.setOnClickPendingIntent(R.id.ll_exit,pendingIntent1);
            remoteViews.setOnClickPendingIntent(R.id.ll_pause,pendingIntentPause);
            remoteViews.setOnClickPendingIntent(R.id.ll_resume,pendingIntentPause);

            // Three layouts result. When not recording, start and exit are shown. While recording
            // and paused, stop and resume are shown. While recording and not paused, stop and
            // pause are shown. Each ll_ button is hidden or shown together with its paired view_
            // element.
            if (ScreenRecorderClicked.isRecordingScreen())
            {
                remoteViews.setViewVisibility(R.id.ll_start_record, View.GONE);
                remoteViews.setViewVisibility(R.id.view_start_record, View.GONE);

                // Exit is hidden while recording, so the service cannot be stopped from here
                // mid-recording.
                remoteViews.setViewVisibility(R.id.ll_exit, View.GONE);

                remoteViews.setViewVisibility(R.id.ll_stop_record, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.view_stop_record, View.VISIBLE);
                if (ScreenRecorderClicked.isPause())
                {
                    remoteViews.setViewVisibility(R.id.ll_resume, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.view_resume, View.VISIBLE);

                    remoteViews.setViewVisibility(R.id.ll_pause, View.GONE);
                    remoteViews.setViewVisibility(R.id.view_pause, View.GONE);
                }
                else {
                    remoteViews.setViewVisibility(R.id.ll_pause, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.view_pause, View.VISIBLE);

                    remoteViews.setViewVisibility(R.id.ll_resume, View.GONE);
                    remoteViews.setViewVisibility(R.id.view_resume, View.GONE);
                }
            }
            else
            {
                remoteViews.setViewVisibility(R.id.ll_start_record, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.view_start_record, View.VISIBLE);

                remoteViews.setViewVisibility(R.id.ll_exit, View.VISIBLE);

                remoteViews.setViewVisibility(R.id.ll_stop_record, View.GONE);
                remoteViews.setViewVisibility(R.id.view_stop_record, View.GONE);

                remoteViews.setViewVisibility(R.id.ll_pause, View.GONE);
                remoteViews.setViewVisibility(R.id.view_pause, View.GONE);

                remoteViews.setViewVisibility(R.id.ll_resume, View.GONE);
                remoteViews.setViewVisibility(R.id.view_resume, View.GONE);
            }
            // Without this call, API 24 and later would show the bare title and text with no
            // buttons, since no actions were added for those versions.
            notification.setCustomContentView(remoteViews);
        }


        return notification.build();
    }



    public  Notification get()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mngr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Low importance makes the notification appear without sound, and lights and vibration
            // are also turned off.
            NotificationChannel chan = new NotificationChannel("com.screenshot.common.channel", "Notification Service", NotificationManager.IMPORTANCE_LOW);
            chan.enableLights(false);
            chan.enableVibration(false);
            mngr.createNotificationChannel(chan);
        }

        //action for screen recording
        Intent intent2=new Intent(context, ScreenRecorderClicked.class);
        // This uses the same component and request code as getNotification's record toggle.
        // Building either notification therefore cancels that button in the other one.
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 2, intent2, PendingIntent.FLAG_CANCEL_CURRENT);


        // The layout is stored in the field so the object keeps a reference to the latest view
        // built by get.
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.common_notification);
        // The action "SS" is the only one ButtonReceiver acts on; code 0 combined with this
        // component and action does not collide with getNotification's code-0 screenshot
        // broadcast, which targets a different receiver.
        remoteViews.setOnClickPendingIntent(R.id.ivScreenShot,getPendingIntent(getIntent("SS"),0));
        remoteViews.setOnClickPendingIntent(R.id.ivScreenRecording,pendingIntent2);

        return new NotificationCompat.Builder(context, "com.screenshot.common.channel")
                .setCustomContentView(remoteViews).setSmallIcon(R.mipmap.ic_launcher).build();

    }

    private Intent getIntent(String action) {
        Intent i = new Intent(context, ButtonReceiver.class);
        i.setAction(action);
        return i;
    }

    /**
     * Flag 0 returns any existing matching PendingIntent unchanged instead of replacing it.
     */
    private PendingIntent getPendingIntent(Intent intent, int i) {
        return PendingIntent.getBroadcast(context, i, intent, 0);
    }



    /**
     * Declared static so the framework can create it without an enclosing CommonNotification
     * instance.
     */
    public static class ButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // This collapses the notification shade before the screenshot service starts.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

            // Intents built by getIntent always carry an action. Any action other than "SS" does
            // nothing beyond closing the shade.
            if (action.equals("SS")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 a service started from the background must be started this way,
                    // and it must then call startForeground within the system's time limit.
                    context.startForegroundService(new Intent(context, JAKVID_ScreenShotService.class).putExtra("for","screenShot"));
                } else {
                    context.startService(new Intent(context, JAKVID_ScreenShotService.class).putExtra("for","screenShot"));
                }
            }
        }
    }

}
