/*
 * Runs a foreground service that shows a draggable floating button over other apps and captures
 * the screen through MediaProjection when that button is tapped, a notification button is pressed,
 * or the device is shaken with shaking enabled in settings. onStartCommand stores the projection
 * result code and data intent, and clickScreenShot later needs both to build a projection and an
 * ImageReader. The captured frame is cropped by status and navigation bar row counts from
 * settings, then passed to saveScreenShot, which writes the file and opens the cropper activity.
 * Touch handling drags the button and shows a close target while a finger is down; releasing over
 * that target stops the service. Notification buttons send broadcasts to a receiver that onCreate
 * registers and onDestroy unregisters.
 */
package dradelia.jakvid.screenshotcapture.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.activity.JAKVID_ScreenShotActivity;
import dradelia.jakvid.screenshotcapture.activity.myImageCropperView.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Objects;

public class SCREENTOUCH_ScreenShotFloatingService extends Service {

    /**
     * Total acceleration, in multiples of gravity, that an accelerometer event must exceed to
     * count as a shake; a device at rest reads about 1.
     */
    private static final float SHAKE_THRESHOLD_GRAVITY = 5.7f;
    /**
     * A shake arriving within this many milliseconds of the last accepted one is ignored.
     */
    private static final int SHAKE_SLOP_TIME_MS = 500;
    /**
     * A shake arriving more than this many milliseconds after the last accepted one resets the
     * count and may trigger a capture.
     */
    private static final int SHAKE_COUNT_RESET_TIME_MS = 1000;
    private SensorManager mSensorManager;
    private float mAccel; // acceleration apart from gravity
    private float mAccelCurrent; // current acceleration including gravity
    private float mAccelLast; // last acceleration including gravity
    int requestCode;
    /**
     * Set from the start intent's "resultcode" extra; clickScreenShot captures only when it equals
     * Activity.RESULT_OK.
     */
    int resultCode;
    /**
     * Projection permission result from the start intent, passed with resultCode to
     * getMediaProjection on every capture.
     */
    Intent data;
    /**
     * Time of the last accepted shake, compared against the slop and reset windows.
     */
    private long mShakeTimestamp;
    private int mShakeCount;
    WindowManager windowManager;
    View floatingView;
    SharedPreferences screenshotSettingValue;
    SharedPreferences sharedPref;
    SharedPreferences servicePref;
    String TAG = "ImagePath";
    SharedPreferences saveImage;
    View collapsedView;
    /**
     * Raw finger position recorded on ACTION_DOWN; ACTION_MOVE measures finger displacement from
     * it.
     */
    float TouchX;
    float TouchY;
    /**
     * Floating window position recorded on ACTION_DOWN, the base to which finger displacement is
     * added.
     */
    int X_Axis;
    int Y_Axis;
    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    /**
     * Real screen size in pixels, including system bar areas, set in onCreate and used for the
     * close zone and edge snapping.
     */
    private static int DISPLAY_WIDTH;
    private static int DISPLAY_HEIGHT;
    SharedPreferences.Editor editor;
    SharedPreferences preferences;
    WindowManager.LayoutParams params, closeParams;
    /**
     * Close target window, inflated anew on each ACTION_DOWN and removed on ACTION_UP.
     */
    public View closeView;
    ImageView mMainCloseView;
    MediaPlayer mp;
    // Double Click Detect
    public static long lastClickTime = 0;
    public static long MIN_CLICK_INTERVAL = 1000;
    View notificationView;
    /**
     * Taken from the "ss" preferences on each save; "png" selects PNG and any other value selects
     * JPEG, while the raw value is still used as the file extension.
     */
    String imageFormat;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, never bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // "SETTINGCODE" holds the floating button toggle, the shake toggle and the status and
        // navigation bar row counts used to crop captures.
        screenshotSettingValue = getApplicationContext().getSharedPreferences("SETTINGCODE", Context.MODE_PRIVATE);


        // "ss" holds the image format and quality read in saveScreenShot.
        preferences = getSharedPreferences("ss", Context.MODE_PRIVATE);
        editor = preferences.edit();

        //shake
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Registers the shake listener on the accelerometer; onDestroy unregisters it.
        Objects.requireNonNull(mSensorManager).registerListener(mSensorListener, mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        mAccel = 10f;
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;


        //Initialize Notification Service Layout
        RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.screentouch_screenshot_notification_view);

        //Screen shot Notification Service
        createNotificationChannel();

        // Each notification button gets its own broadcast action and request code; setPackage
        // limits delivery to this app, matching the non-exported receiver below.
        Intent CloseIntent = new Intent("SCREENSHOT_SERVICE_CLOSE");
        CloseIntent.setPackage(getPackageName());
        CloseIntent.putExtra("toastMessage", "close_service");
        PendingIntent PCloseIntent = PendingIntent.getBroadcast(this, 0, CloseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationLayout.setOnClickPendingIntent(R.id.close_ss_notification_service, PCloseIntent);

        Intent screenshotIntent = new Intent("SCREEN_SHOT_SERVICE");
        screenshotIntent.setPackage(getPackageName());
        screenshotIntent.putExtra("toastMessage", "screenshot_service");
        PendingIntent PscreenshotIntent = PendingIntent
                .getBroadcast(this, 1, screenshotIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationLayout.setOnClickPendingIntent(R.id.screen_shot_notification, PscreenshotIntent);

        Intent Settingintent = new Intent("SCREENSHOT_SETTING_SERVICE");
        Settingintent.setPackage(getPackageName());
        Settingintent.putExtra("toastMessage", "setting_service");
        PendingIntent PSettingIntent = PendingIntent
                .getBroadcast(this, 2, Settingintent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationLayout.setOnClickPendingIntent(R.id.setting_notification, PSettingIntent);

        // The notification shows the custom RemoteViews layout with the three buttons; on O and
        // later CHANNEL_ID must already exist, so createNotificationChannel runs first.
        Notification ssNotification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContent(notificationLayout)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .build();
        // Promotes the service to the foreground with notification id 1.
        startForeground(1, ssNotification);

        //Open Floating Interface
        floatingView = LayoutInflater.from(this).inflate(R.layout.screentouch_floating_widget_screenshot,
                null);

        // The receiver handles the three notification actions; RECEIVER_NOT_EXPORTED keeps other
        // apps' broadcasts out.
        IntentFilter filter = new IntentFilter();
        filter.addAction("SCREENSHOT_SERVICE_CLOSE");
        filter.addAction("SCREEN_SHOT_SERVICE");
        filter.addAction("SCREENSHOT_SETTING_SERVICE");
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        mSensorManager.registerListener(mSensorListener, mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);


        sharedPref = getApplicationContext().getSharedPreferences("XY", Context.MODE_PRIVATE);
        servicePref = getApplicationContext()
                .getSharedPreferences("SERVICECODE", Context.MODE_PRIVATE);
        saveImage = getApplicationContext().getSharedPreferences("SAVEIMAGE", Context.MODE_PRIVATE);

        //Add the view to the window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // O and later require TYPE_APPLICATION_OVERLAY for windows over other apps, older
            // releases use TYPE_PHONE; FLAG_NOT_FOCUSABLE sends key input to the app underneath.
            params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        //Specify the view position
        params.gravity = Gravity.TOP | Gravity.LEFT;        //Initially view will be added to top-left corner
        // With top-left gravity, x and y are pixel offsets from the left and top edges.
        params.x = 0;
        params.y = 100;

        //Add the view to the window
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(floatingView, params);

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        // getRealSize includes the system bar areas, so sizes match the full captured frame.
        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        DISPLAY_WIDTH = size.x;
        DISPLAY_HEIGHT = size.y;

        //Drag and move floating view using user's touch action.
        collapsedView = floatingView.findViewById(R.id.Layout_Collapsed);
        // One touch listener on the root layout handles dragging, releasing over the close target,
        // edge snapping and taps.
        final View parent_relative_layout = floatingView
                .findViewById(R.id.MainParentRelativeLayout);
        parent_relative_layout.setOnTouchListener(new View.OnTouchListener() {

            // A release within 100 ms of the press counts as a tap and triggers a capture,
            // whatever distance the finger moved.
            private static final int MAX_CLICK_DURATION = 100;
            private long startClickTime;


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:

                        // New position is the window's position at press time plus finger
                        // displacement; a window at x 0 pressed at raw x 50 and dragged to raw x
                        // 250 moves to x 200.
                        params.x = X_Axis + (int) (event.getRawX() - TouchX);
                        params.y = Y_Axis + (int) (event.getRawY() - TouchY);

                        // Close zone: x from half the width minus 60 to half the width plus 20, y
                        // from the height minus 350 to the height minus 30 plus the close view's
                        // height. On a 1080 by 2340 screen that is x 480 to 560 and y from 1990.
                        // Every move event inside it vibrates for 100 ms.
                        if (params.x >= DISPLAY_WIDTH / 2 - 60 && params.x <=
                                DISPLAY_WIDTH / 2 + 20) {
                            if (params.y >= DISPLAY_HEIGHT - 350 && params.y
                                    <= (DISPLAY_HEIGHT - 110 + closeView.getHeight() + 80)) {
                                Vibrator vibrator = (Vibrator) getSystemService(
                                        Context.VIBRATOR_SERVICE);
                                vibrator.vibrate(100);

                            }
                        }

                        windowManager.updateViewLayout(floatingView, params);
                        return true;

                    case MotionEvent.ACTION_UP:
                        // Time since ACTION_DOWN, compared with MAX_CLICK_DURATION below.
                        long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;


                        // Releasing inside the same zone removes both windows and stops the
                        // service; floatingView is nulled so onDestroy does not remove it again.
                        if (params.x >= DISPLAY_WIDTH / 2 - 60 && params.x <=
                                DISPLAY_WIDTH / 2 + 20) {
                            if (params.y >= DISPLAY_HEIGHT - 350 && params.y
                                    <= (DISPLAY_HEIGHT - 110 + closeView.getHeight() + 80)) {
                                windowManager.removeView(floatingView);
                                windowManager.removeView(closeView);
                                floatingView = null;

                                stopSelf();
                                return true;
                            }
                        }

                        // Snaps to the nearer side: past the midpoint, x becomes the screen width;
                        // otherwise x becomes 0.
                        if (params.x > DISPLAY_WIDTH / 2) { //Shift to right
                            params.x = DISPLAY_WIDTH;
                            params.y = params.y;

                            windowManager.updateViewLayout(floatingView, params);

                        } else { //Shift to left
                            params.x = params.x - (params.x);
                            params.y = params.y;

                            windowManager.updateViewLayout(floatingView, params);
                        }

                        // Removal of the close target is posted to the main looper, so it runs
                        // after this touch event has been handled.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {

                                windowManager.removeView(closeView);
                            }
                        });

                        // A short press captures the screen; IOException is only logged.
                        if (clickDuration < MAX_CLICK_DURATION) {

                            try {


                                clickScreenShot();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }


                        }


                        break;

                    case MotionEvent.ACTION_DOWN:

                        // Each press records its time and the window and finger positions, and
                        // adds a fresh close target that the matching release removes.
                        startClickTime = Calendar.getInstance().getTimeInMillis();

                        X_Axis = params.x;
                        Y_Axis = params.y;

                        createClosingWindow();

                        //TouchX and TouchY for detect finger movements
                        TouchX = event.getRawX();
                        TouchY = event.getRawY();
                        return true;
                }

                // Other actions, such as ACTION_CANCEL, are not consumed.
                return false;
            }

        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // Each start command replaces the stored projection result, so a later start with a new
        // permission grant takes effect on the next capture.
        resultCode = intent.getIntExtra("resultcode", -1);
        data = intent.getParcelableExtra("intentdata");

        // DisplayFloatingValue defaults to true; when false, only the button is hidden, and
        // notification and shake captures still work.
        if (screenshotSettingValue.getBoolean("DisplayFloatingValue", true) == false) {
            floatingView.setVisibility(View.GONE);
        } else {
            floatingView.setVisibility(View.VISIBLE);
        }

        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // floatingView is null when releasing over the close target already removed it.
        if (floatingView != null) {
            windowManager.removeView(floatingView);
        }

        unregisterReceiver(receiver);
        mSensorManager.unregisterListener(mSensorListener);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Close stops the service, which runs onDestroy and its cleanup.
            if (action.equals("SCREENSHOT_SERVICE_CLOSE")) {
                stopSelf();
            } else if (action.equals("SCREEN_SHOT_SERVICE")) {

                // Collapses the notification shade, then waits 700 ms before capturing so the
                // shade is out of the frame.
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                // Handler() binds to the current thread's looper; this receiver runs on the main
                // thread, so the delayed work does too.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {


                            clickScreenShot();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }


                    }
                }, 700);
            } else if (action.equals("SCREENSHOT_SETTING_SERVICE")) {
                context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                        // context.
                        Intent intent = new Intent(getApplicationContext(), JAKVID_ScreenShotActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }, 700);
            }
        }
    };


    /**
     * Hides the collapsed button at once so it is absent from the frame, captures after 400 ms,
     * and shows the button again at 1000 ms whether or not a frame was saved.
     */
    public void clickScreenShot() throws IOException {

        Handler handler = new Handler();
        collapsedView.setVisibility(View.GONE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Without an OK result nothing is captured, and only the delayed re-show below
                // runs.
                if (resultCode == Activity.RESULT_OK) {
                    // A new projection and virtual display are created for every capture and
                    // stopped once a frame arrives.
                    MediaProjection mProjection = ((MediaProjectionManager) getSystemService
                            (Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection
                            (resultCode, data);

                    Point size = new Point();
                    int width, height;

                    WindowManager mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

                    mWindowManager.getDefaultDisplay().getRealSize(size);

                    width = size.x;
                    height = size.y;

                    // Up to two images can be held at once; the lint suppression covers passing a
                    // PixelFormat constant where an ImageFormat constant is expected.
                    @SuppressLint("WrongConstant") ImageReader mImageReader = ImageReader.newInstance(width, height,
                            PixelFormat.RGBA_8888, 2);

                    // Mirrors the whole screen, at its real size and density, into the reader's
                    // surface.
                    mProjection
                            .createVirtualDisplay("screen-mirror", width, height,
                                    getResources().getDisplayMetrics().densityDpi,
                                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
                                            | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                                    mImageReader.getSurface(), null, null);

                    mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                        @Override
                        public void onImageAvailable(ImageReader reader) {
                            // acquireLatestImage skips older queued frames and returns null if
                            // none is ready.
                            Image image = reader.acquireLatestImage();

                            if (image != null) {

                                // Only the first non-null frame is used. The listener is detached,
                                // the projection stopped and, after the copy, the reader closed,
                                // so each capture saves one image.
                                mImageReader.setOnImageAvailableListener(null, null);

                                mProjection.stop();

                                // setup bitmap

                                Image.Plane[] planes = image.getPlanes();
                                final ByteBuffer buffer = planes[0].getBuffer();
                                int pixelStride = planes[0].getPixelStride();
                                int rowStride = planes[0].getRowStride();
                                // Bytes each row carries beyond its pixels; width 1080, pixel
                                // stride 4 and row stride 4352 give 32 bytes, so the bitmap is
                                // made 1080 + 32 / 4 = 1088 wide to match the buffer's layout.
                                int rowPadding = rowStride - pixelStride * width;

                                // Subtracting NavigationBarValue makes the bitmap shorter, so the
                                // copy fills only the top rows and drops the bottom ones.
                                Bitmap b = Bitmap.createBitmap(width + (rowPadding
                                        / pixelStride), height - screenshotSettingValue
                                        .getInt
                                                ("NavigationBarValue", 0), Bitmap.Config.ARGB_8888);

                                // The copy must finish before image.close(), because the buffer
                                // belongs to the image.
                                b.copyPixelsFromBuffer(buffer);
                                image.close();
                                mImageReader.close();

                                // This drops StatusBarValue rows from the top. For example, a
                                // height of 2340 with a status value of 63 leaves 2277 rows. The
                                // padding columns are cropped away, leaving the screen's width.
                                Bitmap bitmap = Bitmap.createBitmap(b, 0, screenshotSettingValue.getInt
                                                ("StatusBarValue", 0), width,
                                        b.getHeight() - screenshotSettingValue.getInt("StatusBarValue",
                                                0));


                                // The cropped bitmap goes to saveScreenShot, which names, writes
                                // and opens the file.
                                saveScreenShot(bitmap);


                            }
                        }
                    }, null);
                }
            }
        }, 400);

        // Shows the button again 1000 ms after the capture starts, after the 400 ms capture delay
        // has run.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                collapsedView.setVisibility(View.VISIBLE);
            }
        }, 1000);

    }


    //save the screenshot and open it in the cropper
    public void saveScreenShot(Bitmap bitmap) {

        // Format is re-read on each save, so a settings change applies to the next capture.
        imageFormat = preferences.getString("imageFormat", "jpeg");




        long mills = System.currentTimeMillis();
        // Names the file "Image-" plus the current time in milliseconds and the format, for
        // example Image-1700000000000.jpeg.
        String fileName = new StringBuilder().append("Image-").append(mills)
                .append("." + imageFormat).toString();
        // Files go under the public Pictures directory, in the R.string.path folder and its
        // ScreenShot subfolder, created when missing.
        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + getString(R.string.path),"ScreenShot");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File file = new File(directory, fileName);
        // Deleting an existing file of the same name gives a fresh write.
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream outputStream = null;
        String imageQuality = preferences.getString("imageQuality","100%");
        // Stripping non-alphanumeric characters turns "100%" into "100"; a value that still fails
        // parseInt throws inside the try, shows the "Fail1" toast and skips the scan and cropper.
        imageQuality = imageQuality.replaceAll("[^a-zA-Z0-9]", "");
        try {
            outputStream = new FileOutputStream(file);
            // PNG is lossless and ignores the quality value; JPEG uses it from 0 to 100.
            bitmap.compress(imageFormat.equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, Integer.parseInt(imageQuality), outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            Toast.makeText(SCREENTOUCH_ScreenShotFloatingService.this, "Fail1", Toast.LENGTH_SHORT).show();
            Log.e("Exception", String.valueOf(e));
            return;
        }
        // The media scan broadcast lets the gallery index the new file.
        Intent mediaScanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
        Bundle b = new Bundle();
        // The cropper gets a FileProvider URI under the package name plus ".provider" authority,
        // inside the bundle, with "fromSS" set in the bundle and on the intent.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        b.putParcelable("CROP_IMAGE_EXTRA_SOURCE", uri);
        b.putBoolean("fromSS", true);
        startActivity(new Intent(getApplicationContext(), CropImageActivity.class).putExtra(
                "CROP_IMAGE_EXTRA_BUNDLE", b).putExtra("fromSS", true).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

    }

    /**
     * Channels exist only on O and later; creating one with an existing ID leaves that channel in
     * place.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Formats a millisecond timestamp with the given SimpleDateFormat pattern in the default
     * locale.
     */
    public static String gettimestring(long milliSeconds, String dateFormat) {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        return formatter.format(milliSeconds);

    }

    private final SensorEventListener mSensorListener = new SensorEventListener() {

        public void onSensorChanged(SensorEvent se) {
            // Readings are in m/s²; dividing by standard gravity expresses each axis in multiples
            // of g.
            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];
            float gX = x / SensorManager.GRAVITY_EARTH;
            float gY = y / SensorManager.GRAVITY_EARTH;
            float gZ = z / SensorManager.GRAVITY_EARTH;

            // gForce will be close to 1 when there is no movement.
            float gForce = (float) Math.sqrt(gX * gX + gY * gY + gZ * gZ);
            // For example, readings of 0, 0 and 60 give about 6.1 g, which exceeds the 5.7
            // threshold.
            if (gForce > SHAKE_THRESHOLD_GRAVITY) {
                final long now = System.currentTimeMillis();
                // ignore shake events too close to each other (500ms)
                if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
                    return;
                }

                // reset the shake count after 1 second of no shakes
                if (mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
                    mShakeCount = 0;
                    try {
                        // The shake toggle is read on every qualifying shake, so changing it takes
                        // effect without restarting the service.
                        if (getApplicationContext().getSharedPreferences("SETTINGCODE", Context.MODE_PRIVATE).getBoolean("ShakeScreenShotValue", false)) {


                            clickScreenShot();

                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                }

                // Every shake that passes the slop check updates the timestamp, so the reset
                // window runs from the latest accepted shake.
                mShakeTimestamp = now;
                mShakeCount++;
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Inflates a new close target for each press and adds it as a separate overlay window, which
     * the release handler removes.
     */
    public void createClosingWindow() {
        closeView = LayoutInflater.from(this).inflate(R.layout.screentouch_floating_close_layout, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            closeParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            closeParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }

        // The target sits at the bottom center with no offset, matching the zone checked in the
        // touch listener.
        closeParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        closeParams.x = 0;
        closeParams.y = 0;

        windowManager.addView(closeView, closeParams);
    }


}
