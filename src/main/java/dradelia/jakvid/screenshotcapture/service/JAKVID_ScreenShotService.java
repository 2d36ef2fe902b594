/*
 * Runs a foreground screenshot service that shows a draggable floating button as an overlay
 * window, or relies on a notification where overlays are not used, and turns a tap into a saved
 * screenshot. A tap calls captureScreen, which hides and detaches the button. takeScreenShot reads
 * the real display size and posts takeScreenShot1, which mirrors the screen into an ImageReader
 * through a MediaProjection virtual display. onImageAvailable copies the first frame into a
 * bitmap, re-attaches the button and hands the bitmap to saveScreenShot, which writes the file and
 * opens the cropper. onStartCommand receives the projection permission result keyed by the "for"
 * extra, and the static configChange lets other code resize or show and hide the button. A second
 * path reads raw pixels from a server on a localhost socket and writes them with writeImageFile.
 */
package dradelia.jakvid.screenshotcapture.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import dradelia.jakvid.screenshotcapture.JAKVID_HomeWatcher;
import dradelia.jakvid.screenshotcapture.JAKVID_OnHomePressedListener;
import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.activity.JAKVID_MainActivity;
import dradelia.jakvid.screenshotcapture.activity.myImageCropperView.CropImageActivity;
import dradelia.jakvid.screenshotcapture.activity.screenRecorderServiceActivity.MediaProjectionPermissionActivitySS;
import dradelia.jakvid.screenshotcapture.dialog.DrawOverlayNotSupported;
import dradelia.jakvid.screenshotcapture.newService.ScreenRecorderClicked;
import dradelia.jakvid.screenshotcapture.notification.CommonNotification;
import dradelia.jakvid.screenshotcapture.utility.JAKVID_Constants;
import dradelia.jakvid.screenshotcapture.utility.JAKVID_FileUtils;
import dradelia.jakvid.screenshotcapture.utility.Utils;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.InvalidParameterException;

/**
 * Frames from mImageReader are delivered to this service itself through onImageAvailable, because
 * the service is registered as the reader's listener in takeScreenShot1.
 */
public class JAKVID_ScreenShotService extends Service implements ImageReader.OnImageAvailableListener {
    public static final String EXTRA_RESULT_CODE = "extra_result";
    public static final String EXTRA_RESULT_INTENT = "extra_intent";
    /**
     * Localhost TCP port that isNativeRunning probes and retriveRawScreenshot reads pixel data
     * from.
     */
    private static final int PORT = 42380;
    /**
     * Set true in onCreate and false in onDestroy, and static so other components can check
     * whether an instance exists.
     */
    public static boolean serviceRunning;
    /**
     * Created in onCreate and nulled in onDestroy, so getConfigChange returns null whenever no
     * service instance is alive.
     */
    private static OnConfigChange configChange;
    /**
     * Notified after the user drags the button onto the close target and the button is detached,
     * so a screen can refresh its overlay toggle.
     */
    private static updateViewListener updateViewListemer;

    //UI
    public WindowManager windowManager;
    ImageView closeView;
    public Context context;
    public View floatingView;
    View hideFloatingLayout;
    ImageView takeScreenShot;

    /**
     * Set back to true by resetFlag four seconds after resetFlag is called.
     */
    boolean screenShotFlag = true;
    /**
     * True while the bottom close target is attached. addHideFloatingLayout adds the target only
     * while this is false, and ACTION_UP removes the target and clears the flag, so each drag adds
     * the target at most once.
     */
    boolean isHideFloatingAdded = false;

    //res
    public int mWidth;
    public int mHeight;
    private int mDesntiy;
    private MediaProjectionManager mMediaProjectManager;
    /**
     * Stored only from intents that have no action. resultCode falls back to 12344 when the extra
     * is absent.
     */
    private int resultCode;
    private Intent resultData;
    /**
     * Null means no projection has been granted yet, and captureScreen then launches the
     * permission activity instead of capturing.
     */
    private MediaProjection mMediaProjection;


    public ImageReader mImageReader;
    private DisplayMetrics metrics;
    public VirtualDisplay mVirtualDisplay;
    private Handler imageCaptureHandler;


    //UI2
    WindowManager.LayoutParams layoutParams, layoutParams2;
    public WindowManager.LayoutParams params, params2;
    View screenShotPreview;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    boolean isHomePressed = false;
    String imageFormat;
    NotificationManager notificationManager;
    File finalFile;
    private float initialTouchY, initialTouchX;
    private int initialX, initialY;
    private boolean removeView = false;

    /**
     * Tracks whether floatingView is attached to windowManager. The add paths check it so the view
     * is never added twice, and the remove paths clear it.
     */
    private boolean viewAdded = false;
    /**
     * Recomputed on every drag move from whether the button overlaps the close target, and read on
     * release to decide between closing and snapping.
     */
    private boolean userWantToCloseOverlay = false;

    /**
     * Callers must handle null, which is returned before onCreate runs and after onDestroy.
     */
    public static OnConfigChange getConfigChange() {
        return configChange;
    }

    public static void setUpdateListener(updateViewListener updateViewListener) {
        updateViewListemer = updateViewListener;
    }

    /**
     * Dispatches on the "for" string extra, which every non-null intent must carry. "screenShot"
     * ensures a projection exists and captures, "stopService" stops the service, "main" replaces
     * the projection and "main2" builds one from the stored intent. START_STICKY lets the system
     * restart the service with a null intent, and that intent is skipped by the null check.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // Fetched lazily, so the first non-null intent sets it up for every branch below.
            if (this.mMediaProjectManager == null) {
                this.mMediaProjectManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            }
            // Only action-less intents carry a result code, so intents with an action leave
            // resultCode and resultData untouched.
            if (intent.getAction() == null) {
                this.resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 12344);
                this.resultData = intent.getParcelableExtra(EXTRA_RESULT_INTENT);
            }
            // Example: a notification button sends "screenShot" with a "data" intent while nothing
            // is recording and no projection is held. The projection is created and
            // captureScreen(true) runs. While recording, captureScreen returns at once, so nothing
            // is captured.
            if (intent.getStringExtra("for").equals("screenShot")) {
                if (!ScreenRecorderClicked.isRecordingScreen() && this.mMediaProjection == null) {
                    // The projection is only created here when none is held.
                    this.mMediaProjection = this.mMediaProjectManager.getMediaProjection(Activity.RESULT_OK, intent.getParcelableExtra("data"));
                }
                captureScreen(true);
            }

            // Clears both the in-memory flag and the persisted "isServiceOn" before stopping.
            // onDestroy writes the preference again as it runs.
            if (intent.getStringExtra("for").equals("stopService")) {
                JAKVID_Constants.isServiceOn = false;
                editor.putBoolean("isServiceOn", false);
                editor.apply();
                stopSelf();
            }
            if (intent.getStringExtra("for").equals("main")) {
                intent.getExtras();
                // "main" always replaces the held projection, which is stopped first. "main2"
                // builds one from the intent kept in JAKVID_Constants.dataIntent.
                if (this.mMediaProjection != null) {
                    this.mMediaProjection.stop();
                }
                this.mMediaProjection = this.mMediaProjectManager.getMediaProjection(Activity.RESULT_OK, intent.getParcelableExtra("data"));
            }
            // Unlike "main", this branch does not stop a projection that is already held before
            // replacing the reference.
            if (intent.getStringExtra("for").equals("main2")) { this.mMediaProjection = this.mMediaProjectManager.getMediaProjection(Activity.RESULT_OK, JAKVID_Constants.dataIntent);
            }

        }
        return START_STICKY;

    }


    /**
     * new Handler() binds to the calling thread's looper, so this must be called on a looper
     * thread. The flag flips back four seconds after the call.
     */
    void resetFlag() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                screenShotFlag = true;
            }
        }, 4000);
    }

    /**
     * Builds a "{width,height}" string from the default display's metrics. In this class the
     * result is only logged or discarded.
     */
    private static String getScreenResolution(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return "{" + displayMetrics.widthPixels + "," + displayMetrics.heightPixels + "}";
    }

    /**
     * Returns true only on API 23 and above, when the overlay permission is granted and the device
     * is not in notification mode. Below API 23 it always returns false, so most overlay window
     * calls guarded by it are skipped there.
     */
    private boolean isDrawOverlaySupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(JAKVID_ScreenShotService.this) && !DrawOverlayNotSupported.isNotificationSupported(JAKVID_ScreenShotService.this)) {
                return true;
            } else
                return false;

        }
        return false;
    }


    /**
     * Promotes the service to the foreground first, then loads preferences, inflates and positions
     * the button, measures the display, installs the touch and home listeners, and publishes
     * configChange.
     */
    public void onCreate() {
        super.onCreate();
        // In notification mode (no overlay on this device) the common notification's buttons stand
        // in for the floating button.
        if (!DrawOverlayNotSupported.isNotificationSupported(JAKVID_ScreenShotService.this)) {
            setForeground();
        } else {
            startForeground(12, new CommonNotification(this).get());
        }
        serviceRunning = true;
        context = this;


        // The returned string is discarded.
        getScreenResolution(getApplicationContext());

        preferences = getSharedPreferences("ss", MODE_PRIVATE);
        editor = preferences.edit();
        // Maps the "iconSize" preference to pixels: Small 75, Medium 100, Large 150. Any other
        // value keeps 100. setSize and expandWindow repeat the same mapping.
        String ss = preferences.getString("iconSize", "Medium");
        int smallSize = 100;
        if (ss.equals("Small")) {
            smallSize = 75;
        }
        if (ss.equals("Medium")) {
            smallSize = 100;
        }
        if (ss.equals("Large")) {
            smallSize = 150;
        }


        floatingView = LayoutInflater.from(this).inflate(R.layout.jakvid_layout_floating_view, null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams = new WindowManager.LayoutParams(smallSize,  smallSize, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(smallSize,  smallSize, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }
        params = layoutParams;
        // The button starts at the left edge with y set to 60 percent of the display height from
        // Utils, and a drag-to-close resets it to that same spot.
        params.gravity = Gravity.TOP | Gravity.LEFT;        //Initially view will be added to top-left corner
        params.x = 0;
        params.y = Utils.getDisplayHeightPercent(60);
        params.width = smallSize;
        params.height = smallSize;
        //Add the view to the window
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);


        // Attached only when overlays are supported and the "showOverlay" preference, which
        // defaults to true, is on. The view is still inflated otherwise, so setOverLayMode can
        // attach it later.
        if (isDrawOverlaySupported() && preferences.getBoolean("showOverlay", true) && !viewAdded) {
            windowManager.addView(floatingView, params);
            viewAdded = true;

        }
        // Looked up even when the button is not attached, so captureScreen and takeScreenShot1 can
        // always toggle its visibility.
        takeScreenShot = floatingView.findViewById(R.id.takeScreenShot);

        // Inflated once and reused, so every drag adds and removes the same close-target view.
        hideFloatingLayout = LayoutInflater.from(this).inflate(R.layout.jakvid_hide_floating_layout, null);
        closeView = hideFloatingLayout.findViewById(R.id.hideFloatingLayout);


        //For Getting Values for Screen Resolution for MediaProjection
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display windowManagerDefaultDisplay = wm.getDefaultDisplay();
        metrics = new DisplayMetrics();
        windowManagerDefaultDisplay.getMetrics(metrics);
        Point size2 = new Point();
        // getSize gives the app-usable area. takeScreenShot replaces these values with getRealSize
        // before each capture.
        windowManagerDefaultDisplay.getSize(size2);
        mWidth = size2.x;
        mHeight = size2.y;
        mDesntiy = metrics.densityDpi;
        // Read once per service start with a default of "jpeg". It chooses both the file extension
        // and the compression in saveScreenShot and writeImageFile.
        imageFormat = preferences.getString("imageFormat", "jpeg");

        // Down records the start point. Move drags the button and shows the close target. Up
        // either closes the button, snaps it to the nearer side, or, when the pointer never moved,
        // captures a screenshot.
        floatingView.findViewById(R.id.main_container).setOnTouchListener(new View.OnTouchListener() {
            // These locals shadow the service fields of the same names, so drag state stays inside
            // this listener.
            private float initialX = 0f;
            private float initialY = 0f;
            private float initialTouchX = 0f;
            private float initialTouchY = 0f;

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:

                        // A move event at exactly the down coordinates is not treated as a drag,
                        // so it neither shows the close target nor moves the window.
                        if (initialTouchX == event.getRawX() && initialTouchY == event.getRawY()) {
                            return false;
                        }

                        addHideFloatingLayout();
                        // The new position is the start position plus the raw pointer delta.
                        // Example: down at raw (500,800) with params at (0,1200), then a move to
                        // (530,790), gives params (30,1190).
                        int x = (int) (event.getRawX() - initialTouchX);
                        int y = (int) (event.getRawY() - initialTouchY);

                        params.x = (int) (initialX + x);
                        params.y = (int) (initialY + y);
                        if (isDrawOverlaySupported()) {
                            if (windowManager != null) {
                                windowManager.updateViewLayout(floatingView, params);
                            }
                            if (hideFloatingLayout != null) {
                                // Rechecked on each move, so only the overlap at the last move
                                // before release decides whether the button closes.
                                userWantToCloseOverlay = Utils.isViewOverlapping(closeView, floatingView.findViewById(R.id.main_container));
                            }
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                        if (hideFloatingLayout != null && isHideFloatingAdded) {
                            if (isDrawOverlaySupported()) {
                                windowManager.removeView(hideFloatingLayout);
                            }
                            isHideFloatingAdded = false;
                        }
                        // A release counts as a drag when raw X or raw Y differs from the down
                        // point. Only a release at the down point falls through to a capture.
                        if (initialTouchX != event.getRawX() || initialTouchY != event.getRawY()) {
                            // Dropping on the close target detaches the button and notifies the
                            // listener. The position is reset so a later re-attach starts at the
                            // default spot.
                            if (userWantToCloseOverlay) {

                                if (floatingView != null) {
                                    if (isDrawOverlaySupported()) {
                                        windowManager.removeView(floatingView);

                                    }
                                    viewAdded = false;
                                    if (updateViewListemer != null)
                                        updateViewListemer.update();
                                }
                                params.x = 0;
                                params.y = Utils.getDisplayHeightPercent(60);

                            } else {
                                // Snaps to the nearer side. Example: if getDisplayWidthPercent(50)
                                // is 540, getDisplayWidthPercent(100) is 1080 and the container is
                                // 100 wide, a release at x 600 moves to 980 and a release at x 300
                                // moves to 0.
                                if (params.x > Utils.getDisplayWidthPercent(50) && floatingView != null) {
                                    params.x = Utils.getDisplayWidthPercent(100) - floatingView.findViewById(R.id.main_container).getWidth();
                                } else {
                                    params.x = 0;
                                }

                                if (isDrawOverlaySupported()) {
                                    windowManager.updateViewLayout(floatingView, params);
                                }
                            }
                            return true;
                        } else {
                            // A tap starts a capture from the overlay. The layout update
                            // re-applies params to the button window.
                            captureScreen(false);
                            if (windowManager != null) {
                                if (isDrawOverlaySupported())
                                    windowManager.updateViewLayout(floatingView, params);
                            }

                            return true;
                        }
                    default:
                        break;
                }
                // Actions other than down, move and up are not consumed.
                return false;
            }
        });

        // Each Home press marks isHomePressed for four seconds, through a delayed post on this
        // thread's looper.
        JAKVID_HomeWatcher mHomeWatcher = new JAKVID_HomeWatcher(this);
        mHomeWatcher.setOnHomePressedListener(new JAKVID_OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                isHomePressed = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isHomePressed = false;
                    }
                }, 4000);

            }

            @Override
            public void onHomeLongPressed() {
            }
        });
        mHomeWatcher.startWatch();


        // setSize re-reads "iconSize" and applies it only while the button is attached.
        // setOverLayMode attaches or detaches the button to match "showOverlay". Both do nothing
        // where overlays are not supported.
        configChange = new OnConfigChange() {
            @Override
            public void setSize() {
                String ss = preferences.getString("iconSize", "Medium");
                int smallSize = 100;
                if (ss.equals("Small")) {
                    smallSize = 75;
                }
                if (ss.equals("Medium")) {
                    smallSize = 100;
                }
                if (ss.equals("Large")) {
                    smallSize = 150;
                }
                params.width = smallSize;
                params.height = smallSize;
                if (isDrawOverlaySupported()) {
                    if (viewAdded) {
                        windowManager.updateViewLayout(floatingView, params);
                    }

                }
            }

            @Override
            public void setOverLayMode() {
                if (isDrawOverlaySupported()) {
                    boolean showOverlay = preferences.getBoolean("showOverlay", true);
                    if (showOverlay) {
                        if (viewAdded) {
                            return;
                        }
                        windowManager.addView(floatingView, params);
                        viewAdded = true;

                    } else {
                        if (viewAdded) {
                            windowManager.removeView(floatingView);
                            viewAdded = false;
                        }
                    }
                }

            }
        };

    }

    /**
     * Tests whether two views' rectangles intersect, using screen positions and sizes measured
     * with unspecified specs. r and l are the second view's right and bottom edges. Example:
     * 100x100 views at (0,0) and (50,50) overlap. Views at (0,0) and (100,0) only touch, and 100 >
     * 100 fails, so they do not overlap.
     */
    private boolean isViewOverlapping(View firstView, View secondView) {
        int[] firstPosition = new int[2];
        int[] secondPosition = new int[2];
        firstView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        firstView.getLocationOnScreen(firstPosition);
        secondView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        secondView.getLocationOnScreen(secondPosition);
        int r = secondPosition[0] + secondView.getMeasuredWidth();
        int l = secondPosition[1] + secondView.getMeasuredHeight();
        return firstPosition[0] < r && firstPosition[0] + firstView.getMeasuredWidth() > secondPosition[0] && firstPosition[1] < l && firstPosition[1] + firstView.getMeasuredHeight() > secondPosition[1];

    }


    /**
     * Shows a 100x100 close target at the bottom centre. The flag is set even when the window is
     * not added, so later moves in the same drag do not retry.
     */
    private void addHideFloatingLayout() {

        if (windowManager != null && !isHideFloatingAdded) {

            WindowManager.LayoutParams hideFloatingParams;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                hideFloatingParams = new WindowManager.LayoutParams(100, 100, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            } else {
                hideFloatingParams = new WindowManager.LayoutParams(100, 100, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            }

            hideFloatingParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;  // Bottom center of the screen
            if (isDrawOverlaySupported()) {
                windowManager.addView(hideFloatingLayout, hideFloatingParams);
            }
            isHideFloatingAdded = true;
        }
    }

    /**
     * Exceptions are swallowed, such as the IllegalArgumentException that removeView throws for a
     * view that is not attached.
     */
    private void removeHideFloatingLayout() {
        try {


            if (hideFloatingLayout != null) {
                windowManager.removeView(hideFloatingLayout);
                isHideFloatingAdded = false;
            }
        } catch (Exception ignored) {

        }
    }


    /**
     * Forces a 75-pixel square at (x, y) and applies it to the window at once.
     */
    private void shrinkWindow(int x, int y) {
        if (windowManager != null) {
            int size = 75;
            params.width = size;
            params.height = size;
            params.x = x;
            params.y = y;

            windowManager.updateViewLayout(floatingView, params);
        }
    }

    /**
     * Sizes from "iconSize", with 50 for an unmatched value, and sets the position. It does not
     * call updateViewLayout, so the change reaches the window on the next layout update or
     * addView.
     */
    private void expandWindow(int x, int y) {
        if (windowManager != null) {
            int size = 50;
            String ss = preferences.getString("iconSize", "Medium");
            if (ss == null)
                ss = "Medium";
            if (ss.equals("Small")) {
                size = 75;
            }
            if (ss.equals("Medium")) {
                size = 100;
            }
            if (ss.equals("Large")) {
                size = 150;
            }

            params.width = size;
            params.height = size;
            params = layoutParams;
            params.x = x;
            params.y = y;
        }
    }

    /**
     * Clears the static hook, stops the projection, persists "isServiceOn" as false and detaches
     * the button. A non-null window token means the view is still attached.
     */
    public void onDestroy() {
        configChange = null;
        if (mMediaProjection != null) {
            mMediaProjection.stop();
        }
        editor.putBoolean("isServiceOn", false);
        editor.apply();
        serviceRunning = false;
        super.onDestroy();
        if (floatingView.getWindowToken() != null && viewAdded) {
            if (isDrawOverlaySupported()) {
                windowManager.removeView(floatingView);
            }
            viewAdded = false;
        }
        stopSelf();
    }

    /**
     * Posts an ongoing notification whose tap opens the main activity. On API 26 and above it
     * first creates channel "noni" with high importance, because a channel is required there.
     * setFlags on the next line replaces the flags set by addFlags, leaving CLEAR_TOP and
     * SINGLE_TOP.
     */
    private void setForeground() {
        Intent notificationIntent = new Intent(getApplicationContext(), JAKVID_MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("noni", "system", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            startForeground(11,
                    new Notification.Builder(this, notificationChannel.getId()).setOngoing(true)
                            .setContentTitle(getResources().getString(R.string.app_name)).setContentText("Screenshot service running.").setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.ic_notifications_black_24dp).build());
            return;
        }

        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        builder.setContentTitle(getResources().getString(R.string.app_name)).setContentIntent(pendingIntent).setOngoing(true)
                .setSmallIcon(R.drawable.ic_notifications_black_24dp).setContentText("Screenshot service running.");


        startForeground(11, builder.build());

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * fromNotification only chooses the action given to the permission activity when no projection
     * is held. With a projection, the button is hidden and detached so it is not in the frame,
     * then the capture starts.
     */
    public void captureScreen(boolean fromNotification) {
        if (ScreenRecorderClicked.isRecordingScreen())
            return;


        if (mMediaProjection == null) {
            Intent intent = new Intent(this, MediaProjectionPermissionActivitySS.class);
            if (fromNotification) {
                intent.setAction("fromNotification");
            } else intent.setAction(null);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            return;
        }
        // The button is hidden and the overlay detached before the capture starts. It is
        // re-attached once the frame is taken (or the capture fails) when "showOverlay" is on.
        // takeScreenShot1 makes the button visible again.
        takeScreenShot.setVisibility(View.GONE);
        if (isDrawOverlaySupported()) {
            {
                if (floatingView.getWindowToken() != null && viewAdded) {
                    windowManager.removeView(floatingView);
                    viewAdded = false;
                }
            }
        }
        // A 120 ms vibration confirms the tap.
        vibrate(120);

        takeScreenShot();

    }

    public void vibrate(int millis) {
        ((Vibrator) this.getSystemService(VIBRATOR_SERVICE)).vibrate(millis);
    }

    /**
     * Creates a new MediaActionSound for each call and plays the shutter click.
     */
    private void playShutterSound() {
        MediaActionSound media = new MediaActionSound();
        media.play(MediaActionSound.SHUTTER_CLICK);
    }

    /**
     * Alternative capture through the localhost server. The file name follows saveScreenShot's
     * pattern but goes into JAKVID_FileUtils.myFile. If retrieval fails, the toast shows, pixels
     * stays null and writeImageFile throws IllegalArgumentException.
     */
    public void takeScreenShotNew() {
        long l = System.currentTimeMillis();
        String name = "Image-" + l + "." + this.imageFormat;
        File file2 = new File(JAKVID_FileUtils.myFile, name);
        if (file2.exists()) {
            file2.delete();
        }
        Screenshot pixels = null;
        this.isNativeRunning();

        try {
            pixels = this.retriveRawScreenshot();
        } catch (Exception exception) {
            Toast.makeText(JAKVID_ScreenShotService.this, "Fail2", Toast.LENGTH_SHORT).show();
            exception.printStackTrace();
        }
        this.writeImageFile(pixels, file2.getPath());
    }

    /**
     * Uses getRealSize so system bars are included. takeScreenShot1 is posted to this thread's
     * looper, so it runs in a later message than the overlay removal done in captureScreen.
     */
    public void takeScreenShot() {
        WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        Point point = new Point();
        // The whole screen, system bars included, in the current orientation.
        display.getRealSize(point);
        mWidth = point.x;
        mHeight = point.y;
        mDesntiy = metrics.densityDpi;
        Log.d("mWidth", String.valueOf(mWidth));
        Log.d("mWidth123", String.valueOf(mHeight));
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                takeScreenShot1();
            }
        });
        Log.d("SR123", getScreenResolution(getApplicationContext()));
        Log.d("SR123", String.valueOf(getHeightOfSoftKey(getApplicationContext())));
    }

    /**
     * Reads the platform "navigation_bar_height" dimension and returns 0 when the resource id is
     * not found. The value is only logged.
     */
    public int getHeightOfSoftKey(Context context){
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Each capture builds a fresh two-buffer RGBA_8888 ImageReader and a virtual display that
     * mirrors the screen into the reader's surface. A null listener handler makes callbacks arrive
     * on this thread's looper. onImageAvailable closes the reader and releases the display after
     * one frame.
     */
    private void takeScreenShot1() {
        try {
            mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
            imageCaptureHandler = new Handler();
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("screenshot", mWidth, mHeight, mDesntiy, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY, mImageReader.getSurface(), null, null);
            mImageReader.setOnImageAvailableListener(this, null);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 1000);
            // The button view is made visible here, but its window stays detached until
            // onImageAvailable re-attaches it.
            takeScreenShot.setVisibility(View.VISIBLE);
        }
        catch (Exception e) {
            if (isDrawOverlaySupported() && preferences.getBoolean("showOverlay", true) && !viewAdded) {
                windowManager.addView(floatingView, params);
                viewAdded = true;
            }
            startActivity(new Intent(this, MediaProjectionPermissionActivitySS.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        // acquireLatestImage drops any older frames and returns the newest one.
        Image image = imageReader.acquireLatestImage();
        // No new frame yet: the next callback brings one.
        if (image == null) {
            return;
        }
        final Image.Plane[] planes = image.getPlanes();
        final ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Rows may be longer than width times pixel size. Example: width 1080, pixelStride 4 and
        // rowStride 4352 give a padding of 32 bytes, so the bitmap is 1080+8=1088 pixels wide and
        // copyPixelsFromBuffer reads each padded row whole.
        int rowPadding = rowStride - pixelStride * mWidth;
        Bitmap bmp = Bitmap.createBitmap(mWidth + rowPadding / pixelStride, mHeight, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buffer);
        image.close();
        // Closing the reader after the first frame means each capture yields exactly one image.
        imageReader.close();
        // The frame is taken, so the button comes back.
        if (isDrawOverlaySupported() && preferences.getBoolean("showOverlay", true) && !viewAdded) {
            windowManager.addView(floatingView, params);
            viewAdded = true;
        }
        // Keeps the leftmost metrics.widthPixels columns at full height, which drops the padding
        // columns added above.
        Bitmap finalBitmap = Bitmap.createBitmap(bmp, 0, 0,metrics.widthPixels, bmp.getHeight());
        bmp.recycle();
        saveScreenShot(finalBitmap);
        // The virtual display is released only after the file is saved and the cropper started.
        mVirtualDisplay.release();
    }

    /**
     * Saves to Pictures/<R.string.path>/ScreenShot as "Image-<millis>.<imageFormat>": PNG data for
     * "png", else JPEG at quality 90. The file is then opened in the cropper; a failed write only
     * shows "Fail1".
     */
    public void saveScreenShot(Bitmap bmp) {
        long l = System.currentTimeMillis();
        String fileName = "Image-" + l + "." + imageFormat;
        // Created on demand, including parent folders.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + getString(R.string.path), "ScreenShot");
        if (!file.exists()) {
            file.mkdirs();
        }

        final File file2 = new File(file, fileName);
        // A name can only repeat within the same millisecond, and the older file is then deleted
        // first.
        if (file2.exists()) {
            file2.delete();
        }
        try {
            final FileOutputStream out = new FileOutputStream(file2);
            bmp.compress(imageFormat.equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            Toast.makeText(this, "Fail1", Toast.LENGTH_SHORT).show();
            Log.e("Exception", String.valueOf(e));
            return;
        }
        // The scanner broadcast makes the new file visible to media apps.
        final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        final Uri uri = Uri.fromFile(file2);
        intent.setData(uri);
        sendBroadcast(intent);
        Bundle bundle = new Bundle();
        // The cropper receives a FileProvider content URI under the authority
        // "<package>.provider", plus the "fromSS" flag both in the bundle and on the intent.
        bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", FileProvider.getUriForFile(this, (this.getPackageName() + ".provider"), file2));
        bundle.putBoolean("fromSS", true);
        startActivity(new Intent(getApplicationContext(), CropImageActivity.class).putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle).putExtra("fromSS", true).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Shows the bitmap in a centred 540x960 overlay and removes it after two seconds. The window
     * is added without checking overlay support.
     */
    private void addPreviewWindow(Bitmap bitmap) {
        screenShotPreview = LayoutInflater.from(this).inflate(R.layout.jakvid_screenshot_preview, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams2 = new WindowManager.LayoutParams(540, 960, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        } else {
            layoutParams2 = new WindowManager.LayoutParams(540, 960, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        }
        params2 = layoutParams2;
        params2.gravity = Gravity.CENTER;
        params2.x = 0;
        params2.y = 0;


        ImageView imageView = screenShotPreview.findViewById(R.id.screenShotPreview);
        imageView.setImageBitmap(bitmap);
        windowManager.addView(screenShotPreview, params2);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (screenShotPreview != null) {
                    windowManager.removeView(screenShotPreview);
                }
            }
        }, 2000);
    }


    /**
     * Returns true only if a TCP connection to localhost on PORT opens within 10 ms, and the
     * socket is closed straight away.
     */
    private boolean isNativeRunning() {
        //Socket Connection
        try {
            Socket socket = new Socket();
            InetSocketAddress socketAddress = new InetSocketAddress("localhost", PORT);
            socket.connect(socketAddress, 10);
            socket.close();
        } catch (Exception connection) {
            return false;
        }
        return true;
    }


    /**
     * Protocol: send "SCREEN", then read a 10-byte ASCII header "width height bpp", skip one byte,
     * and read width*height*bpp/8 bytes of pixels. The channel is non-blocking, so each loop spins
     * until its buffer is full, or fails when the peer closes first. The channel is closed at the
     * end.
     */
    private Screenshot retriveRawScreenshot() throws Exception {
        SocketChannel socketChannel = null;
        try {
            socketChannel = SocketChannel.open(new InetSocketAddress("localhost", PORT));
            socketChannel.configureBlocking(false);
            String command = "SCREEN";
            socketChannel.write(ByteBuffer.wrap(command.getBytes("ASCII")));
            ByteBuffer header = ByteBuffer.wrap(new byte[10]);
            while (header.position() != header.limit()) {
                if (socketChannel.read(header) < 0) {
                    throw new EOFException();
                }
            }
            // Discards the byte that follows the header.
            socketChannel.read(ByteBuffer.wrap(new byte[1]));
            header.position(0);
            StringBuffer sb = new StringBuffer();
            // Example: the header "480 800 16" splits into width 480, height 800 and bpp 16,
            // giving a buffer of 480*800*16/8 = 768000 bytes.
            for (int i = 0; i < 10; ++i) {
                sb.append((char) header.get());
            }
            String info = sb.toString();
            String infos[] = info.split(" ");
            // A header with fewer than three space-separated fields yields null, which
            // writeImageFile rejects.
            if (infos.length >= 3) {
                Screenshot screenshot = new Screenshot();
                screenshot.width = Integer.parseInt(infos[0]);
                screenshot.height = Integer.parseInt(infos[1]);
                screenshot.bpp = Integer.parseInt(infos[2]);
                ByteBuffer buffer = ByteBuffer.allocate(screenshot.width * screenshot.height * screenshot.bpp / 8);
                while (buffer.position() != buffer.limit()) {
                    if (socketChannel.read(buffer) < 0) {
                        throw new EOFException();
                    }
                }
                buffer.position(0);
                screenshot.pixels = buffer;
                return screenshot;
            } else {
                return null;
            }
        } catch (Exception e) {
            // Any failure, including EOFException, is rethrown wrapped in a plain Exception. The
            // finally block still closes the channel.
            throw new Exception(e);
        } finally {
            if (socketChannel != null) {
                socketChannel.close();
            }
        }
    }


    /**
     * Rejects invalid data or a null or empty path. It decodes 16 bpp as RGB_565 and any other
     * depth as ARGB_8888, undoes the screen rotation, and writes the file at quality 100.
     */
    private void writeImageFile(Screenshot screenshot, String path) {
        if (screenshot == null || !screenshot.isValid()) {
            throw new IllegalArgumentException();
        }
        if (path == null || path.length() == 0) {
            throw new IllegalArgumentException();
        }

        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        switch (screenshot.bpp) {
            case 16:
                config = Bitmap.Config.RGB_565;
                break;
            case 32:
                config = Bitmap.Config.ARGB_8888;
                break;
            default:
                config = Bitmap.Config.ARGB_8888;
        }
        Bitmap result = Bitmap.createBitmap(screenshot.width, screenshot.height, config);
        // copyPixelsFromBuffer reads from the buffer's current position, which
        // retriveRawScreenshot reset to 0.
        result.copyPixelsFromBuffer(screenshot.pixels);

        int rotation = getScreenRotation();
        // Rotates by the negative angle. Example: a rotation of 90 turns the bitmap 90 degrees
        // counter-clockwise, and the rotated copy replaces result.
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(-rotation);
            result = Bitmap.createBitmap(result, 0, 0, result.getWidth(),
                    result.getHeight(), matrix, true);
        }
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            // A path that cannot be opened is reported as InvalidParameterException.
            throw new InvalidParameterException();
        }
        // The data matches the name's format, as in saveScreenShot.
        result.compress(imageFormat.equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, fout);
        try {
            fout.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Gets Display.getRotation by reflection and maps the Surface constants to 0, 90, 180 or 270
     * degrees. If the method is missing, it derives an orientation and returns 0 for portrait and
     * 90 otherwise. Any other exception gives 0.
     */
    private int getScreenRotation() {
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int rotation = 0;
        try {
            Method method = display.getClass().getMethod("getRotation");
            rotation = ((Integer) method.invoke(display)).intValue();
        } catch (NoSuchMethodException e) {
            int orientation = display.getOrientation();
            // An orientation of 0 falls back to the configuration, and then to comparing width
            // with height, where equal sides mean square.
            if (orientation == 0) {
                orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_UNDEFINED) {
                    if (display.getWidth() == display.getHeight()) {
                        orientation = Configuration.ORIENTATION_SQUARE;
                    } else {
                        if (display.getWidth() < display.getHeight()) {
                            orientation = Configuration.ORIENTATION_PORTRAIT;
                        } else {
                            orientation = Configuration.ORIENTATION_LANDSCAPE;
                        }
                    }
                }
            }
            return orientation == Configuration.ORIENTATION_PORTRAIT ? 0 : 90;
        } catch (Exception e) {
            return 0;
        }

        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }

        return 0;
    }




    /**
     * Carries one raw frame from retriveRawScreenshot to writeImageFile: its dimensions, bits per
     * pixel and a pixel buffer positioned at 0.
     */
    static final class Screenshot {
        public int bpp;
        public int height;
        public Buffer pixels;
        public int width;

        /**
         * False for null or empty pixels, or for a non-positive width or height. bpp is not
         * checked, and writeImageFile treats unknown values as 32-bit.
         */
        public boolean isValid() {
            return (this.pixels == null || this.pixels.capacity() == 0 ||
                    this.pixels.limit() == 0 || this.width <= 0 || this.height <= 0) ? false : true;
        }
    }

    /**
     * Implemented by callers registered through setUpdateListener. update() runs after a
     * drag-to-close detaches the button.
     */
    public interface updateViewListener {
        void update();
    }

    /**
     * The service implements this in onCreate. Callers reach it through getConfigChange after
     * changing "iconSize" or "showOverlay".
     */
    public interface OnConfigChange {
        void setSize();

        void setOverLayMode();
    }
}
