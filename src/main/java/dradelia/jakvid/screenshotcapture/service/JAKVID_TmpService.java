/*
 * Runs as a foreground service that keeps a draggable capture button over other apps and saves
 * screenshots through MediaProjection. onCreate goes foreground, adds the button, records display
 * size and density and wires dragging and tapping. onStartCommand stores the screen-capture
 * permission result and obtains a projection from it, so a capture can only work after a start
 * command. A tap removes the overlay and runs captureScreen then takeScreenShot, which point a
 * virtual display at an ImageReader. The first frame reaches onImageAvailable, which restores the
 * overlay, crops the bitmap and hands it to saveScreenShot.
 */
package dradelia.jakvid.screenshotcapture.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.activity.JAKVID_MainActivity;
import dradelia.jakvid.screenshotcapture.utility.JAKVID_FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * The service itself receives the ImageReader callback set in takeScreenShot.
 */
public class JAKVID_TmpService extends Service implements ImageReader.OnImageAvailableListener{
    /**
     * Extra keys a starting intent must use for the projection result code and data.
     */
    public static final String EXTRA_RESULT_CODE = "extra_result";
    public static final String EXTRA_RESULT_INTENT = "extra_intent";
    WindowManager.LayoutParams layoutParams;
    public WindowManager windowManager;
    public View floatingView;
    ImageView takeScreenShot;
    public WindowManager.LayoutParams params;
    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;
    /**
     * Null until the first start command; each start replaces it, and onDestroy stops it.
     */
    private MediaProjection mMediaProjection;
    NotificationManager notificationManager;
    public int mWidth;
    public int mHeight;
    /**
     * A new reader is made for each capture and closed after its first frame or on a failed
     * set-up.
     */
    public ImageReader mImageReader;
    private Handler imageCaptureHandler;
    private int mDesntiy;
    private DisplayMetrics metrics;
    /**
     * Kept across start commands so later starts without the extras can request a projection
     * again.
     */
    private int resultCode;
    private Intent resultData;
    private MediaProjectionManager mMediaProjectManager;
    public VirtualDisplay mVirtualDisplay;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only intents with no action carry the projection result. Other intents, and the null
        // intent of a sticky restart, reuse the code and data stored by an earlier start. A
        // missing code defaults to 12344.
        if (intent != null && intent.getAction() == null) {
            resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 12344);
            resultData = intent.getParcelableExtra(EXTRA_RESULT_INTENT);
        }

        mMediaProjectManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // A new projection is requested on every start command; the one it replaces is stopped.
        if (mMediaProjection != null) {
            mMediaProjection.stop();
        }
        // Built from whatever result code and data are stored, so a start with no earlier result
        // passes the default code and a null intent.
        mMediaProjection = mMediaProjectManager.getMediaProjection(resultCode, resultData);

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Foreground status is set before the overlay is shown; onCreate runs once, before the
        // first onStartCommand.
        setForeground();
        floatingView = LayoutInflater.from(this).inflate(R.layout.jakvid_layout_floating_view, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same overlay types and flags as elsewhere, with a 150x150 pixel square.
            layoutParams = new WindowManager.LayoutParams(150, 150, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(150, 150, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }
        params = layoutParams;
        //Specify the view position
        params.gravity = Gravity.TOP | Gravity.LEFT;

        //Initially view will be added to top-left corner, you change x-y coordinates according to your need
        params.x = 0;
        params.y = 100;

        //Add the view to the window
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // These params are reused whenever the button is added again after a capture, so it
        // returns where it was dragged.
        windowManager.addView(floatingView, params);

        takeScreenShot = floatingView.
                findViewById(R.id.takeScreenShot);
        takeScreenShot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                captureScreen();
            }
        });

        WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display mDisplay = mWindowManager.getDefaultDisplay();
        metrics = new DisplayMetrics();
        mDisplay.getMetrics(metrics);
        Point size = new Point();
        // mWidth and mHeight size the reader and virtual display, but onImageAvailable sizes and
        // crops the bitmap from metrics.widthPixels and heightPixels.
        mDisplay.getSize(size);
        mWidth = size.x;
        mHeight = size.y;
        mDesntiy = metrics.densityDpi;

        View floatingContainer = floatingView.findViewById(R.id.main_container);
        floatingContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        //remember the initial position.
                        initialX = params.x;
                        initialY = params.y;

                        //get the touch location
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        // Consuming ACTION_DOWN is what makes the view receive the MOVE events of
                        // the same gesture.
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Release is consumed with no snapping; the button stays where it was
                        // dropped.
                        return true;
                    case MotionEvent.ACTION_MOVE:


                        // Finger offset added to the start position: initialY 100, down at raw y
                        // 500 and now at 650 gives y = 250.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        //Update the layout with new X & Y coordinate
                        windowManager.updateViewLayout(floatingView, params);
                        return true;
                }
                return false;
            }
        });


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMediaProjection != null) {
            mMediaProjection.stop();
        }
        if (floatingView != null) {
            windowManager.removeView(floatingView);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Posts an ongoing notification that opens the main activity, with CLEAR_TOP and SINGLE_TOP so
     * an existing instance is reused, and makes the service foreground under id 11. From O onward
     * a high-importance channel is created first; repeating that creation for an existing channel
     * id does not add a second channel.
     */
    private void setForeground() {

        Intent notificationIntent = new Intent(getApplicationContext(), JAKVID_MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "noni";
            String channelName = "system";
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(chan);

            Notification.Builder builder = new Notification.Builder(this, chan.getId());
            Notification notification = builder.setOngoing(true)
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText("Click here to take screenshot")
                    .setContentIntent(intent)
                    .setSmallIcon(R.drawable.ic_notifications_black_24dp)
                    .build();

            startForeground(11, notification);
        } else {
            Notification.Builder builder = new Notification.Builder(getApplicationContext());
            builder.setContentTitle(getResources().getString(R.string.app_name))
                    .setContentIntent(intent)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notifications_black_24dp)
                    .setContentText("Click here to take screenshot");
            Notification notification = builder.build();
            startForeground(11, notification);
        }
    }

    /**
     * The overlay is detached and capture is set up. The frame arrives later in onImageAvailable,
     * which re-attaches the overlay with the same params; a failed set-up re-attaches it at once.
     */
    public void captureScreen(){
        // The button is hidden and the whole overlay removed so neither appears in the captured
        // frame.
        takeScreenShot.setVisibility(View.GONE);
        windowManager.removeView(floatingView);
        Toast.makeText(this, "captured", Toast.LENGTH_SHORT).show();
        // A 120 ms vibration, the shutter sound and a toast confirm the tap before the frame is
        // taken.
        vibrate(120);
        playShutterSound();
        takeScreenShot();
    }

    //vibrate the device
    public void vibrate(int time) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(time);
    }
    //play the shutter sound
    private void playShutterSound() {
        MediaActionSound sound = new MediaActionSound();
        sound.play(MediaActionSound.SHUTTER_CLICK);// play default shutter sound
    }

    public void takeScreenShot() {
        try {
            // Reader at the measured screen size in RGBA_8888, holding at most 2 images at once.
            mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
            // Handler on the service's main looper, so onImageAvailable runs on the UI thread and
            // can add views.
            imageCaptureHandler = new Handler();
            // The Handler is bound to the service's main looper, so onImageAvailable runs there.
            // Any failure here, such as no projection yet, ends the capture without notice: the
            // reader is closed and the button shown again.
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("screenshot",
                    mWidth, mHeight, mDesntiy,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                    mImageReader.getSurface(), null, null);

            // The listener is set after the display exists; frames queued before that are still
            // read, and acquireLatestImage takes the newest one.
            mImageReader.setOnImageAvailableListener(this, imageCaptureHandler);

        } catch (Exception e) {
            if (mImageReader != null) {
                mImageReader.close();
            }
            takeScreenShot.setVisibility(View.VISIBLE);
            windowManager.addView(floatingView, params);
            return;
        }
    }

    @Override
    public void onImageAvailable(final ImageReader reader) {
        // acquireLatestImage drops older buffered frames and keeps only the most recent.
        Image image = reader.acquireLatestImage();
        // No new frame yet: the next callback brings one.
        if (image == null) {
            return;
        }
        final Image.Plane[] planes = image.getPlanes();
        final ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Rows can be wider than the image: with width 1080, pixelStride 4 and rowStride 4352,
        // padding is 4352 - 4320 = 32 bytes, so the bitmap is 1080 + 8 = 1088 pixels wide and
        // copyPixelsFromBuffer reads each row's padding as extra pixels.
        int rowPadding = rowStride - pixelStride * metrics.widthPixels;
        // create bitmap
        Bitmap bmp = Bitmap.createBitmap(metrics.widthPixels + rowPadding / pixelStride, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buffer);

        image.close();
        // Closing the reader after this frame limits the set-up to one shot; the next tap builds a
        // new reader and display.
        reader.close();
        takeScreenShot.setVisibility(View.VISIBLE);
        windowManager.addView(floatingView, params);
        // crop away the row padding
        Bitmap croppedBitmap = Bitmap.createBitmap(bmp, 0, 0, metrics.widthPixels, bmp.getHeight());
        bmp.recycle();
        saveScreenShot(croppedBitmap);
        // The virtual display is released only after the file has been written, since the reader
        // is already closed.
        mVirtualDisplay.release();

    }


    public void saveScreenShot(Bitmap bmpToSave){
        // Names the file from the current milliseconds, giving a name such as Image-<millis>.jpg;
        // a file already there with that name is deleted and replaced.
        long millis=System.currentTimeMillis();
        File imageFile = new File(JAKVID_FileUtils.myFile, "Image-"+millis+".jpg");
        if (imageFile.exists()) {
            imageFile.delete();
        }
        try (FileOutputStream fout = new FileOutputStream(imageFile)) {
            // JPEG quality is 90. If writing fails, the stack trace is printed, the user told,
            // and no scan broadcast is sent.
            bmpToSave.compress(Bitmap.CompressFormat.JPEG,90,fout);
            fout.flush();
        }catch (Exception exception){
            exception.printStackTrace();
            Toast.makeText(this, "Fail1", Toast.LENGTH_SHORT).show();
            return;
        }
        // Asks the media scanner to index the new file so gallery apps can list it.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(imageFile);
        intent.setData(uri);
        sendBroadcast(intent);
    }
}
