package dradelia.jakvid.screenshotcapture.newService;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * A foreground service that keeps running: it goes foreground with the subclass's notification
 * when created, and is restarted by the system if killed.
 */
public abstract class EndlessService extends Service {

    public abstract int getNotificationId();

    public abstract Notification getNotification();

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(getNotificationId(), getNotification());
    }

    /**
     * Posts the notification again, so its buttons follow the current state.
     */
    public void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(getNotificationId(), getNotification());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
