/*
 * Shows a small draggable panel over other apps whose buttons pause, resume or stop the screen
 * recorder held in JAKVID_Constants.hbRecorder. The first start command inflates the panel, adds
 * it to the window manager at (0, 100), measures the display and installs the touch and click
 * listeners. While a finger is down, expandWindow swaps in fresh 251x126 params. On release, the
 * panel snaps to the left or right edge and shrinkWindow restores 250x125. onDestroy removes the
 * panel only if it is still attached.
 */
package dradelia.jakvid.screenshotcapture.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.activity.JAKVID_MainActivity;
import dradelia.jakvid.screenshotcapture.utility.JAKVID_Constants;

public class JAKVID_ScreenRecorderNotificationService extends Service {

    public static int NOTIFICATION_ID = 456;
    public static String NOTIFICATION_CHANNEL_ID = "456";
    public static String NOTIFICATION_CHANNEL_NAME = "Click";

    Handler handler = new Handler();
    NotificationManager mNotificationManager;
    /**
     * Params last handed to the window manager; expandWindow replaces the object and shrinkWindow
     * edits it in place, so listeners must read this field, not a local copy.
     */
    public WindowManager.LayoutParams params;
    WindowManager.LayoutParams layoutParams;
    public WindowManager windowManager;
    public View floatingView;
    /**
     * Window position and raw touch point captured on ACTION_DOWN; each MOVE and UP offsets from
     * these anchors rather than from the previous event.
     */
    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;
    /**
     * Display size in pixels from getSize; mWidth decides which edge the panel snaps to.
     */
    public int mWidth;
    public int mHeight;
    private int mDesntiy;
    private DisplayMetrics metrics;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A further start command keeps the panel already on screen.
        if (floatingView != null) {
            return START_STICKY;
        }
        Intent notificationIntent = new Intent(getApplicationContext(), JAKVID_MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
        // Inflated with no parent, so the panel's size and position come only from the window
        // params below.
        floatingView = LayoutInflater.from(this).inflate(R.layout.jakvid_layout_floating_screen_recording, null);

        // TYPE_APPLICATION_OVERLAY is the overlay type from O onward, TYPE_PHONE before it;
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath. Sizes are in pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams = new WindowManager.LayoutParams(250, 125, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(250, 125, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }
        params = layoutParams;
        //Specify the view position
        params.gravity = Gravity.TOP | Gravity.LEFT;

        //Initially view will be added to top-left corner, you change x-y coordinates according to your need
        params.x = 0;
        params.y = 100;

        //Add the view to the window
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Needs the draw-over-other-apps permission to have been granted already, or the window
        // manager rejects the view.
        windowManager.addView(floatingView, params);
        WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display mDisplay = mWindowManager.getDefaultDisplay();
        metrics = new DisplayMetrics();
        mDisplay.getMetrics(metrics);
        Point size = new Point();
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
                        // Anchors are read before expandWindow runs; expandWindow copies x and y
                        // into its new params, so the saved values stay valid.
                        initialY = params.y;

                        //get the touch location
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        expandWindow(params.x, params.y);
                        return true;
                    case MotionEvent.ACTION_UP:
                        Log.e("onClick", "up");
                        float Xdiff = event.getRawX() - initialTouchX;
                        float Ydiff = event.getRawY() - initialTouchY;

                        if (Math.abs(Xdiff) < 5 && Math.abs(Ydiff) < 5) {
                        }

                        // snap to the nearest horizontal screen edge
                        if (event.getRawX() > mWidth / 2) {
                            params.x = mWidth;
                        } else {
                            params.x = 0;
                        }
                        // The edge x is applied with the y left by the last MOVE; y is then
                        // recomputed from the release point and laid out a second time.
                        shrinkWindow(params.x, params.y);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(floatingView, params);
                        return true;

                    case MotionEvent.ACTION_MOVE:

                        // New position is start plus finger offset: initialX 0, down at raw x 40
                        // and now at 140 gives x = 100.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);

                        //Update the layout with new X & Y coordinate
                        windowManager.updateViewLayout(floatingView, params);
                        return true;
                }
                // Actions other than down, up and move, such as cancel, are not consumed.
                return false;
            }
        });

        ImageView playPause = floatingView.findViewById(R.id.playPause);
        ImageView stopView = floatingView.findViewById(R.id.stop);

        //hide play pause button if sdk version below api level 24 ( required api level for pause recording)
        playPause.setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? View.INVISIBLE : View.VISIBLE);

        playPause.setOnClickListener
                (new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The icon shows what the next tap will do: pausing shows play and
                        // resuming shows pause. Recorder calls are guarded again by API level
                        // because pausing needs N.
                        if (!JAKVID_Constants.hbRecorder.isRecordingPaused()) {
                            playPause.setImageResource(R.drawable.play);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                JAKVID_Constants.hbRecorder.pauseScreenRecording();
                            }
                        } else {
                            playPause.setImageResource(R.drawable.pause);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                JAKVID_Constants.hbRecorder.resumeScreenRecording();
                            }
                        }

                    }
                });

        stopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the recorder is stopped; the panel and this service stay up.
                JAKVID_Constants.hbRecorder.stopScreenRecording();

            }
        });

        // START_STICKY lets the system restart the service. Only the first start command inflates
        // and adds the overlay view.
        return START_STICKY;
    }
    /**
     * Restores the resting 250x125 size by editing the current params in place, then applies the
     * given position.
     */
    private void shrinkWindow(int x, int y) {
        if (windowManager != null) {
            params.width = 250;
            params.height = 125;
            params.x = x;
            params.y = y;
            windowManager.updateViewLayout(floatingView, params);
        }
    }

    /**
     * Builds a new params object one pixel larger than the resting size and makes it current.
     * Gravity is set again because a new object does not carry over the old top-left gravity, and
     * without it x and y would be measured differently.
     */
    private void expandWindow(int x, int y) {
        if (windowManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParams = new WindowManager.LayoutParams(251, 126, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            } else {
                layoutParams = new WindowManager.LayoutParams(251, 126, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            }

            params = layoutParams;

            params.gravity = Gravity.TOP | Gravity.LEFT;
            params.x = x;
            params.y = y;
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            windowManager.updateViewLayout(floatingView, params);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A window token exists only while the view is attached, so an already removed panel is
        // skipped; any error while removing it is ignored.
        try {
            if (floatingView != null) {
                if (floatingView.getWindowToken() != null) {
                    windowManager.removeView(floatingView);
                }
            }
        } catch (Exception e) {
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
