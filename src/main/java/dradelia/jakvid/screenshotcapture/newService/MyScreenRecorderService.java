/*
 * Runs a long-lived service that floats a draggable recording control over other apps and keeps a
 * notification whose controls follow the recorder's state. onCreate picks an icon size from
 * preferences, inflates a drag-to-dismiss target, builds the overlay through setView, and
 * registers a callback on ScreenRecorderClicked. That callback redraws the overlay, collapses its
 * menus and rebuilds the notification when recording status, pause or resume changes, and opens a
 * player activity when a recording completes. The overlay's position lives in the static
 * recordingParams, which both touch listeners move and every updateViewLayout call reads. Every
 * window operation is gated by isDrawOverlaySupported, and the recordShowing and closeShowing
 * flags decide which views later updates and onDestroy touch.
 */
package dradelia.jakvid.screenshotcapture.newService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;

import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.activity.JAKVID_MainActivity;
import dradelia.jakvid.screenshotcapture.activity.JAKVID_ScreenRecordingActivity;
import dradelia.jakvid.screenshotcapture.activity.JAKVID_VideoViewActivity;
import dradelia.jakvid.screenshotcapture.dialog.DrawOverlayNotSupported;
import dradelia.jakvid.screenshotcapture.receiver.JAKVID_MyReceiver2;
import dradelia.jakvid.screenshotcapture.utility.Utils;

import java.io.File;

/**
 * Overrides getNotificationId and getNotification from EndlessService; the notification is rebuilt
 * from ScreenRecorderClicked's static recording and pause flags each time getNotification runs.
 */
public class MyScreenRecorderService extends EndlessService {

    /**
     * Drop target shown at the bottom centre while the head is dragged; inflated once in onCreate,
     * then added and removed around each drag.
     */
    private View closeView;
    /**
     * Replaced by a fresh inflation on every setView call; the button and timer fields below
     * always point into the latest one.
     */
    private View recordView;
    /**
     * Both param objects are static, built once when the class is loaded and shared by every
     * instance of the service, so a new instance starts with the values the last one left;
     * onCreate resets gravity and position each time.
     */
    private static WindowManager.LayoutParams closeParams;
    private static WindowManager.LayoutParams recordingParams;
    ImageView ivStart;
    ImageView ivStop;
    ImageView ivHome;
    ImageView ivPause;
    ImageView ivClose;
    ImageView ivSetting;
    ImageView fabHead;
    TextView tvTimer;
    private WindowManager windowManager;
    /**
     * True while either menu (the head's home/start/settings menu or the timer's pause/stop menu)
     * is expanded; while true, ACTION_MOVE is not consumed, so the expanded overlay cannot be
     * dragged.
     */
    private boolean recordSettingOpen = false;
    /**
     * Recomputed on each head move from whether ivClose overlaps fabHead; read on release to
     * choose between removing the overlay and snapping it to a side.
     */
    private boolean userWantToCloseOverlay = false;
    /**
     * Set by showCloseImage and cleared on release of the head; checked so closeView is neither
     * added twice nor removed when not shown.
     */
    private boolean closeShowing = false;
    /**
     * Set only when recordView is really added in setView and cleared when it is dropped on the
     * close target; closeRecordingOptions and onDestroy rely on it before touching the window.
     */
    private boolean recordShowing = false;
    private ScreenRecorderClicked screenRecorderClicked;
    /**
     * Side length in pixels for fabHead and tvTimer: 75, 100 or 150. The other buttons use
     * size-20, for example 80 for Medium.
     */
    private int size;
    private final static String TAG = "MY_ENDLESS_SERVICE";

    static{
        // Close target is a square whose sides both use Utils.getDisplayWidthPercent(15), computed
        // once at class load. TYPE_APPLICATION_OVERLAY is the overlay type from API 26 (O) and
        // TYPE_PHONE is used below it; FLAG_NOT_FOCUSABLE leaves key input with the app
        // underneath.
        closeParams = new WindowManager.LayoutParams(
                Utils.getDisplayWidthPercent(15),
                Utils.getDisplayWidthPercent(15),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // The recorder window wraps its content, so showing or hiding buttons and then calling
        // updateViewLayout resizes the window to fit.
        recordingParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
    }

    //Provide a listener to update/hide/disable the overlay
    private static updateViewListener updateViewListener;
    /**
     * Static, so the listener outlives any single service instance; it is only called when the
     * user drops the head onto the close target.
     */
    public static void setUpdateListener(updateViewListener updateViewListener){
        MyScreenRecorderService.updateViewListener = updateViewListener;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences preferences = getSharedPreferences("ss", Context.MODE_PRIVATE);

        // size must be set before setView runs, since setView sizes every control from it. An
        // unset key gives Medium, and because default shares the Medium branch, any unrecognised
        // stored value also gives 100.
        String selectedSize = preferences.getString("iconSize","Medium");
        if(selectedSize!=null){
            switch(selectedSize){
                default:
                case "Medium":
                    size = 100;
                    break;
                case "Small":
                    size = 75;
                    break;
                case "Large":
                    size = 150;
                    break;
            }
        }else{
            size = 100;
        }

        // Gravity and offset are set here on every create because recordingParams is static and
        // may still hold a previous instance's drag position.
        closeParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        recordingParams.gravity =  Gravity.START;
        recordingParams.x = 0;
        recordingParams.y = 0;

        // Must be assigned before setView, which skips all child binding and listeners when
        // windowManager is null.
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        initCloseOverlayLayout();
        // This instance only serves direct calls from the overlay buttons; status callbacks arrive
        // through the static setOnRecorderConfigChange registration below.
        screenRecorderClicked = new ScreenRecorderClicked();
        setView();
        ScreenRecorderClicked.setOnRecorderConfigChange(new ScreenRecorderClicked.OnRecorderConfigChange() {
            @Override
            public void recordingStatus(boolean isRecording) {
                // After the overlay was dropped on the close target, the next status change
                // rebuilds and re-adds it here.
                if(!recordShowing){
                    setView();
                }
                // Not recording: restore the start icon and the head, hide the timer, reset the
                // pause icon, and collapse any open menu.
                if(!isRecording){
                    if(recordView!=null){
                        Glide.with(getApplicationContext()).load(R.drawable.start_record_button).into(ivStart);
                        fabHead.setVisibility(View.VISIBLE);
                        tvTimer.setVisibility(View.INVISIBLE);
                        Glide.with(getApplicationContext()).load(R.drawable.fab_pause).into(ivPause);
                        if(windowManager!=null){
                            if(isDrawOverlaySupported()){
                                windowManager.updateViewLayout(recordView,recordingParams);
                            }
                        }
                    }
                    closeRecordingOptions();
                }
                // This block runs for both values of isRecording; the static isRecordingScreen
                // flag, not the argument, decides the final look. While recording the head is
                // hidden, the timer takes its place, and the start button shows the stop selector.
                if(recordView!=null){
                    if(ScreenRecorderClicked.isRecordingScreen()){
                        Glide.with(getApplicationContext()).load(R.drawable.fab_stop_icon_selector).into(ivStart);
                        fabHead.setVisibility(View.INVISIBLE);
                        tvTimer.setVisibility(View.VISIBLE);
                        if(windowManager!=null){
                            if(isDrawOverlaySupported()){
                                windowManager.updateViewLayout(recordView,recordingParams);
                            }
                        }
                        // A new timer starts each time a recording status arrives. It gets the
                        // current time as its starting point and runs on the main thread, which
                        // alone may touch tvTimer.
                        new Handler(Looper.getMainLooper()).post(new MyTimer(System.currentTimeMillis(),tvTimer));
                    }else{
                        Glide.with(getApplicationContext()).load(R.drawable.start_record_button).into(ivStart);
                        fabHead.setVisibility(View.VISIBLE);
                        tvTimer.setVisibility(View.INVISIBLE);
                        if(windowManager!=null){
                            if(isDrawOverlaySupported()){
                                windowManager.updateViewLayout(recordView,recordingParams);
                            }
                        }
                    }
                    closeRecordingOptions();
                }
                // Rebuilding the notification after every change lets getNotification pick the
                // start, stop, pause or resume entries from the new state.
                showNotification();
            }

            @Override
            public void recordingCompleted(File file) {
                Bundle bundle = new Bundle();
                // The finished file's absolute path is passed as a String extra under the key
                // path.
                bundle.putSerializable("path", file.getAbsolutePath());
                JAKVID_ScreenRecordingActivity.showAds = 0;
                Intent videoView = new Intent(getApplicationContext(), JAKVID_VideoViewActivity.class);
                // A service has no activity task of its own, so starting an activity from its
                // context requires FLAG_ACTIVITY_NEW_TASK.
                videoView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                videoView.putExtras(bundle);
                startActivity(videoView);
            }

            @Override
            public void onPause() {
                // While paused, the pause button shows the start-record image; onResume below puts
                // fab_pause back. Both also collapse the menus and rebuild the notification so its
                // pause and resume entries swap.
                if(recordView!=null&&ivPause!=null){
                    Glide.with(getApplicationContext()).load(R.drawable.start_record_button).into(ivPause);
                }
                closeRecordingOptions();
                showNotification();
            }

            @Override
            public void onResume() {
                if(recordView!=null&&ivPause!=null){
                    Glide.with(getApplicationContext()).load(R.drawable.fab_pause).into(ivPause);
                }
                closeRecordingOptions();
                showNotification();
            }

        });
    }

    private void initCloseOverlayLayout(){
        // Inflated with no parent, so closeView stays detached until showCloseImage adds it to the
        // window.
        LayoutInflater inflater = LayoutInflater.from(this);
        closeView = inflater.inflate(R.layout.close_overlay_layout, null, false);
        ivClose = closeView.findViewById(R.id.closeHead);
    }

    private boolean isDrawOverlaySupported(){
        // True only on API 23 (M) or later, with overlay permission granted and
        // DrawOverlayNotSupported.isNotificationSupported returning false; on older versions the
        // first test fails, so no overlay window is added there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this) && !DrawOverlayNotSupported.isNotificationSupported(this);
    }

    /**
     * Inflates the floating recorder overlay and wires up its controls.
     */
    private void setView(){
        // Each call inflates a new view and rebinds every child field without removing any earlier
        // view, so both callers invoke it only while recordShowing is false.
        recordView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.record_screen_layout,null,false);
        if(windowManager!=null){
            // Set only when the view is added: without permission, a later status change tries
            // again, and nothing updates or removes a view that was never added.
            if(isDrawOverlaySupported()){
                windowManager.addView(recordView, recordingParams);
                this.recordShowing = true;
            }
            // Child lookups and listeners run even when the view was not added, so the fields are
            // bound whenever windowManager is non-null.
            ivStart = recordView.findViewById(R.id.iv_start);
            ivStop = recordView.findViewById(R.id.iv_stop);
            ivHome = recordView.findViewById(R.id.iv_home);
            ivPause = recordView.findViewById(R.id.iv_pause);
            ivSetting = recordView.findViewById(R.id.iv_setting);
            fabHead = recordView.findViewById(R.id.fabHead);
            tvTimer = recordView.findViewById(R.id.tv_timer);
            ivSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each menu button first collapses the menus, so the overlay is back to its
                    // small form before the next screen appears.
                    closeRecordingOptions();
                    Intent settings = new Intent(getApplicationContext(), JAKVID_ScreenRecordingActivity.class);
                    settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(settings);
                }
            });
            // Menu buttons are size-20 pixels square: 55, 80 or 130 for Small, Medium and Large.
            ivSetting.getLayoutParams().height = size-20;
            ivSetting.getLayoutParams().width = size-20;
            ivHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeRecordingOptions();
                    Intent home = new Intent(getApplicationContext(), JAKVID_MainActivity.class);
                    home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(home);
                }
            });
            ivHome.getLayoutParams().height = size-20;
            ivHome.getLayoutParams().width = size-20;
            // Start and stop make the same call, onReceive with a null intent; the overlay itself
            // does not tell starting from stopping.
            ivStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeRecordingOptions();
                    if(screenRecorderClicked!=null){
                        screenRecorderClicked.onReceive(getApplicationContext(),null);
                    }
                }
            });
            ivStart.getLayoutParams().height = size-20;
            ivStart.getLayoutParams().width = size-20;
            ivPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeRecordingOptions();
                    if(screenRecorderClicked!=null){
                        // Chooses pause or resume from ScreenRecorderClicked's static pause flag
                        // at the moment of the tap.
                        if(!ScreenRecorderClicked.isPause()){
                            screenRecorderClicked.pauseRecording();
                        }else{
                            screenRecorderClicked.resumeRecording();
                        }
                    }
                }
            });
            ivPause.getLayoutParams().height = size-20;
            ivPause.getLayoutParams().width = size-20;
            ivStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeRecordingOptions();
                    if(screenRecorderClicked!=null){
                        screenRecorderClicked.onReceive(getApplicationContext(),null);
                    }
                }
            });
            ivStop.getLayoutParams().height = size-20;
            ivStop.getLayoutParams().width = size-20;
            // Timer listener: the timer is shown in the recording branch above; dragging it moves
            // the overlay and tapping it toggles the pause/stop menu.
            tvTimer.setOnTouchListener(new View.OnTouchListener() {
                private float initialX = 0f;
                private float initialY = 0f;
                private float initialTouchX = 0f;
                private float initialTouchY = 0f;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // Returning true on ACTION_DOWN is what makes the view receive the
                        // following MOVE and UP events; the window offset and raw screen point are
                        // saved as the drag origin.
                        case MotionEvent.ACTION_DOWN:
                            initialX = recordingParams.x;
                            initialY = recordingParams.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            return true;
                        case MotionEvent.ACTION_UP:
                            // A touch counts as a drag if raw X or raw Y differs from the down
                            // position. Only a release at the down position is a tap.
                            if(initialTouchX!=event.getRawX()||initialTouchY!=event.getRawY()){
                                // After a drag the overlay snaps to a side: past
                                // getDisplayWidthPercent(50) it goes to
                                // getDisplayWidthPercent(100) minus the head's width, otherwise to
                                // 0. If those return 540 and 1080 and the head is 100 wide, x=600
                                // snaps to 980 and x=300 to 0.
                                if(recordingParams.x>Utils.getDisplayWidthPercent(50)){
                                    recordingParams.x = Utils.getDisplayWidthPercent(100)-fabHead.getWidth();
                                }else{
                                    recordingParams.x = 0;
                                }
                                if(windowManager!=null){
                                    if(isDrawOverlaySupported()){
                                        windowManager.updateViewLayout(recordView,recordingParams);
                                    }
                                }
                                return true;
                            }else{
                                // A tap toggles the pause/stop menu; both states reset the window
                                // to WRAP_CONTENT so the next layout update sizes it to the
                                // visible buttons.
                                if(recordSettingOpen){
                                    recordSettingOpen = false;
                                    ivPause.setVisibility(View.GONE);
                                    ivStop.setVisibility(View.GONE);
                                    recordingParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                    recordingParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                                }else{
                                    recordSettingOpen = true;
                                    // The pause button is only revealed from API 24 (N); on older
                                    // versions the menu opens with stop alone.
                                    if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.N) {
                                        ivPause.setVisibility(View.VISIBLE);
                                    }
                                    ivStop.setVisibility(View.VISIBLE);
                                    recordingParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                    recordingParams.width = WindowManager.LayoutParams.WRAP_CONTENT;

                                    ConstraintLayout.LayoutParams pauseParams = (ConstraintLayout.LayoutParams)ivPause.getLayoutParams();
                                    ConstraintLayout.LayoutParams stopParams = (ConstraintLayout.LayoutParams)ivStop.getLayoutParams();
                                    ConstraintLayout.LayoutParams fabHeadParams = (ConstraintLayout.LayoutParams)fabHead.getLayoutParams();

                                    // On the right half, the buttons are chained to the left of
                                    // the timer so they stay on screen.
                                    if(recordingParams.x>Utils.getDisplayWidthPercent(50)){
                                        pauseParams.leftToRight = ConstraintLayout.LayoutParams.UNSET;
                                        pauseParams.rightToLeft = tvTimer.getId();
                                        stopParams.leftToRight = ConstraintLayout.LayoutParams.UNSET;
                                        stopParams.rightToLeft = tvTimer.getId();
                                        fabHeadParams.leftToLeft = ConstraintLayout.LayoutParams.UNSET;
                                        fabHeadParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                                    }else{
                                        pauseParams.rightToLeft = ConstraintLayout.LayoutParams.UNSET;
                                        pauseParams.leftToRight = tvTimer.getId();
                                        stopParams.rightToLeft = ConstraintLayout.LayoutParams.UNSET;
                                        stopParams.leftToRight = tvTimer.getId();
                                        fabHeadParams.rightToRight = ConstraintLayout.LayoutParams.UNSET;
                                        fabHeadParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                                    }
                                }
                                // Both branches return, so ACTION_UP never falls through into
                                // ACTION_MOVE.
                                if(windowManager!=null){
                                    if(isDrawOverlaySupported()){
                                        windowManager.updateViewLayout(recordView,recordingParams);
                                    }
                                }
                                return true;
                            }
                        case MotionEvent.ACTION_MOVE:
                            // A MOVE is not consumed while a menu is open or while the finger is
                            // still exactly at the down point.
                            if(recordSettingOpen){
                                return false;
                            }
                            if(initialTouchX==event.getRawX()&&initialTouchY==event.getRawY()){
                                return false;
                            }
                            // The new offset is the saved offset plus the finger's raw
                            // displacement: a down at raw (200,500) with offset (0,300) and a move
                            // to (260,540) gives offset (60,340). Raw coordinates are used because
                            // the view moves under the finger.
                            int Xdiff = (int) (event.getRawX() - initialTouchX);
                            int Ydiff = (int) (event.getRawY() - initialTouchY);
                            recordingParams.x = (int) (initialX+Xdiff); // Allow X movement
                            recordingParams.y = (int) (initialY + Ydiff); // Allow Y movement
                            if(isDrawOverlaySupported()){
                                windowManager.updateViewLayout(recordView,recordingParams);
                            }
                            return true;
                    }
                    return false;
                }
            });

            tvTimer.getLayoutParams().height = size;
            tvTimer.getLayoutParams().width = size;
            // Timer text is 20 px for Small and 40 px for Large; only a size of exactly 100
            // (Medium) is neither below nor above 100, so it gets 25 px.
            tvTimer.setTextSize(TypedValue.COMPLEX_UNIT_PX,size<100?20:(size>100?40:25));

            fabHead.getLayoutParams().width = size;
            fabHead.getLayoutParams().height = size;

            // Head listener: a drag moves the overlay and shows the close target, a release over
            // the target removes the overlay, and a tap toggles the home/start/settings menu.
            fabHead.setOnTouchListener(new View.OnTouchListener() {

                private float initialX = 0f;
                private float initialY = 0f;
                private float initialTouchX = 0f;
                private float initialTouchY = 0f;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            initialX = recordingParams.x;
                            initialY = recordingParams.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            return true;
                        case MotionEvent.ACTION_UP:
                            // The close target is taken away on every release, tap or drag, before
                            // the release is classified.
                            if(closeView!=null&&closeShowing){
                                if(isDrawOverlaySupported()){
                                    windowManager.removeView(closeView);
                                }
                                closeShowing = false;
                            }
                            // A release away from the down point on either axis is a drag.
                            if(initialTouchX!=event.getRawX()||initialTouchY!=event.getRawY()){
                                // Dropped on the target: the overlay leaves the window and the
                                // static listener is told. recordShowing becomes false, so the
                                // next status change re-creates the overlay through setView.
                                if(userWantToCloseOverlay){
                                    if(recordView!=null){
                                        if(isDrawOverlaySupported()){
                                            windowManager.removeView(recordView);
                                        }
                                        recordShowing = false;
                                        if(MyScreenRecorderService.updateViewListener!=null){
                                            MyScreenRecorderService.updateViewListener.update();
                                        }
                                    }
                                }else{
                                    // Same side snap as the timer drag, using the head's width for
                                    // the right edge.
                                    if(recordingParams.x>Utils.getDisplayWidthPercent(50)&&recordView!=null){
                                        recordingParams.x = Utils.getDisplayWidthPercent(100)-fabHead.getWidth();
                                    }else{
                                        recordingParams.x = 0;
                                    }
                                    if(isDrawOverlaySupported()){
                                        windowManager.updateViewLayout(recordView,recordingParams);
                                    }
                                }
                                return true;
                            }else{
                                // Opening swaps the head image to fab_close_button and reveals
                                // three buttons; closing restores fab_video_icon_selector, the
                                // same image closeRecordingOptions sets.
                                if(recordSettingOpen){
                                    recordSettingOpen = false;
                                    Glide.with(getApplicationContext()).load(R.drawable.fab_video_icon_selector).into(fabHead);
                                    ivHome.setVisibility(View.GONE);
                                    ivStart.setVisibility(View.GONE);
                                    ivSetting.setVisibility(View.GONE);
                                    recordingParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                    recordingParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                                }else{
                                    recordSettingOpen = true;
                                    Glide.with(getApplicationContext()).load(R.drawable.fab_close_button).into(fabHead);
                                    ivHome.setVisibility(View.VISIBLE);
                                    ivStart.setVisibility(View.VISIBLE);
                                    ivSetting.setVisibility(View.VISIBLE);
                                    recordingParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                    recordingParams.width = WindowManager.LayoutParams.WRAP_CONTENT;

                                    ConstraintLayout.LayoutParams homeParams = (ConstraintLayout.LayoutParams)ivHome.getLayoutParams();
                                    ConstraintLayout.LayoutParams fabHeadParams = (ConstraintLayout.LayoutParams)fabHead.getLayoutParams();

                                    // On the right half home is chained to the head's left and the
                                    // head pinned to the parent's right edge; otherwise the mirror
                                    // image, so the menu opens toward the screen's centre.
                                    if(recordingParams.x>Utils.getDisplayWidthPercent(50)){
                                        homeParams.leftToRight = ConstraintLayout.LayoutParams.UNSET;
                                        homeParams.rightToLeft = fabHead.getId();
                                        fabHeadParams.leftToLeft = ConstraintLayout.LayoutParams.UNSET;
                                        fabHeadParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                                    }else{
                                        homeParams.rightToLeft = ConstraintLayout.LayoutParams.UNSET;
                                        homeParams.leftToRight = fabHead.getId();
                                        fabHeadParams.rightToRight = ConstraintLayout.LayoutParams.UNSET;
                                        fabHeadParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                                    }
                                }
                                if(windowManager!=null){
                                    if(isDrawOverlaySupported()){
                                        windowManager.updateViewLayout(recordView,recordingParams);
                                    }
                                }
                                return true;
                            }
                        case MotionEvent.ACTION_MOVE:
                            if(recordSettingOpen){
                                return false;
                            }
                            if(initialTouchX==event.getRawX()&&initialTouchY==event.getRawY()){
                                return false;
                            }
                            // Called on every real move, but showCloseImage returns early once
                            // closeShowing is set, so the target is added once per drag.
                            showCloseImage();
                            int Xdiff = (int) (event.getRawX() - initialTouchX);
                            int Ydiff = (int) (event.getRawY() - initialTouchY);
                            recordingParams.x = (int) (initialX+Xdiff); // Allow X movement
                            recordingParams.y = (int) (initialY + Ydiff); // Allow Y movement
                            if(windowManager!=null){
                                if(isDrawOverlaySupported()){
                                    windowManager.updateViewLayout(recordView,recordingParams);
                                }
                            }
                            if(closeView!=null&&ivClose!=null){
                                // Overlap is recomputed after every move, so the position at the
                                // last MOVE before release decides whether the overlay closes.
                                userWantToCloseOverlay = Utils.isViewOverlapping(ivClose,fabHead);
                            }
                            return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Shows close option while moving the overlay.
     */
    private void showCloseImage(){
        // Keeps closeView from being added twice, which WindowManager rejects with an exception.
        if(closeShowing){
            return;
        }
        if(isDrawOverlaySupported()){
            windowManager.addView(closeView, closeParams);
        }
        closeShowing = true;
    }

    /**
     * Closes all the screen recording options
     */
    private void closeRecordingOptions(){
        recordSettingOpen = false;
        // A non-null recordView means setView ran with a window manager, so every button field it
        // uses here has been looked up.
        if(recordView!=null){
            ivHome.setVisibility(View.GONE);
            ivStart.setVisibility(View.GONE);
            ivStop.setVisibility(View.GONE);
            ivSetting.setVisibility(View.GONE);
            ivPause.setVisibility(View.GONE);
            Glide.with(this).load(R.drawable.fab_video_icon_selector).into(fabHead);
            recordingParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            recordingParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            if(windowManager!=null) {
                // updateViewLayout throws IllegalArgumentException for a view not attached to the
                // window manager, so the call needs both recordShowing and the permission check.
                if (recordShowing && isDrawOverlaySupported()) {
                    windowManager.updateViewLayout(recordView, recordingParams);
                }
            }
        }
    }

    @Override
    public int getNotificationId() {
        // A fixed id; a notification posted under the same id replaces the earlier one instead of
        // adding another.
        return 1;
    }

    @Override
    public Notification getNotification() {
        String NOTIFICATION_CHANNEL_ID = "ENDLESS SERVICE CHANNEL";
        Log.d(TAG, "getNotification: Creating notification.");

        // Channels exist from API 26 (O); calling createNotificationChannel again with the same id
        // on each rebuild re-registers the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = "Touch Lock";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Endless Service channel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent mainIntent = new Intent(this, JAKVID_MainActivity.class);
        // Tapping the notification body opens the main activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);

        Intent killIntent = new Intent(this, StopServiceClicked.class);
        // Each broadcast uses its own request code with FLAG_CANCEL_CURRENT, which cancels a
        // matching earlier PendingIntent before creating a new one, so buttons on a replaced
        // notification stop firing.
        PendingIntent pendingKill = PendingIntent.getBroadcast(this, 1, killIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent recordIntent = new Intent(this, ScreenRecorderClicked.class);
        PendingIntent pendingRecord = PendingIntent.getBroadcast(this, 2, recordIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setContentTitle("Battery Charging Photo");
        builder.setContentText("Active");
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setTicker("Ticker Text");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }
        // Plain action buttons are added only below API 24: API 23 uses Icon-based actions and
        // older versions the int-icon addAction. From API 24 the custom view below carries all
        // controls instead.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&Build.VERSION.SDK_INT<Build.VERSION_CODES.N){
            Notification.Action recordAction = new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.stop_recording), "Stop Service", pendingKill).build();
            builder.addAction(recordAction);

            Notification.Action recordAction2 = new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_record), "Start/Stop Record", pendingRecord).build();
            builder.addAction(recordAction2);
        }else if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
            builder.addAction(R.drawable.stop_recording, "Stop Service", pendingKill);
            builder.addAction(R.drawable.start_recording, "Start/Stop Record", pendingRecord);
        }

        Intent myReceiver = new Intent(getApplicationContext(), JAKVID_MyReceiver2.class).putExtra("whichAction","screenShot");
        PendingIntent pendingReceiver;
        pendingReceiver = PendingIntent.getBroadcast(getApplicationContext(),0,myReceiver,0);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            Intent pause = new Intent(this, OnNotificationPauseClicked.class);
            PendingIntent pendingPause = PendingIntent.getBroadcast(this, 4, pause, PendingIntent.FLAG_CANCEL_CURRENT);
            // DecoratedCustomViewStyle keeps the system header and icon around the custom layout.
            builder.setStyle(new Notification.DecoratedCustomViewStyle());
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.custom_notification_view);
            remoteViews.setOnClickPendingIntent(R.id.ll_screenshot,pendingReceiver);
            // Start and stop share pendingRecord, and pause and resume share pendingPause; only
            // the visibility set below shows which one a tap means.
            remoteViews.setOnClickPendingIntent(R.id.ll_start_record,pendingRecord);
            remoteViews.setOnClickPendingIntent(R.id.ll_stop_record,pendingRecord);
            remoteViews.setOnClickPendingIntent(R.id.ll_exit,pendingKill);
            remoteViews.setOnClickPendingIntent(R.id.ll_pause,pendingPause);
            remoteViews.setOnClickPendingIntent(R.id.ll_resume,pendingPause);

            // While recording, start and exit are hidden and stop shown, with pause or resume
            // chosen by the pause flag; otherwise start and exit are shown and stop, pause and
            // resume hidden.
            if(ScreenRecorderClicked.isRecordingScreen()){
                remoteViews.setViewVisibility(R.id.ll_start_record,View.GONE);
                remoteViews.setViewVisibility(R.id.view_start_record,View.GONE);
                remoteViews.setViewVisibility(R.id.ll_exit,View.GONE);
                remoteViews.setViewVisibility(R.id.ll_stop_record,View.VISIBLE);
                remoteViews.setViewVisibility(R.id.view_stop_record,View.VISIBLE);
                if(ScreenRecorderClicked.isPause()){
                    remoteViews.setViewVisibility(R.id.ll_resume,View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.view_resume,View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.ll_pause,View.GONE);
                    remoteViews.setViewVisibility(R.id.view_pause,View.GONE);
                }else{
                    remoteViews.setViewVisibility(R.id.ll_pause,View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.view_pause,View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.ll_resume,View.GONE);
                    remoteViews.setViewVisibility(R.id.view_resume,View.GONE);
                }
            }else{
                remoteViews.setViewVisibility(R.id.ll_start_record,View.VISIBLE);
                remoteViews.setViewVisibility(R.id.view_start_record,View.VISIBLE);
                remoteViews.setViewVisibility(R.id.ll_exit,View.VISIBLE);
                remoteViews.setViewVisibility(R.id.ll_stop_record,View.GONE);
                remoteViews.setViewVisibility(R.id.view_stop_record,View.GONE);
                remoteViews.setViewVisibility(R.id.ll_pause,View.GONE);
                remoteViews.setViewVisibility(R.id.view_pause,View.GONE);
                remoteViews.setViewVisibility(R.id.ll_resume,View.GONE);
                remoteViews.setViewVisibility(R.id.view_resume,View.GONE);
            }
            builder.setCustomContentView(remoteViews);
        }

        Notification notification = builder.build();
        Log.d(TAG, "getNotification: Notification Created.");
        return notification;
    }

    @Override
    public void onDestroy() {
        // Views are removed before super.onDestroy and only under the same permission check used
        // to add them; recordView goes through removeViewImmediate, which detaches it at once
        // rather than on a later frame.
        if(windowManager!=null) {
            if (isDrawOverlaySupported()) {
                if (closeView != null && closeShowing) {
                    windowManager.removeView(closeView);
                }
                if (recordView != null && recordShowing) {
                    windowManager.removeViewImmediate(recordView);
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Single callback, fired from the head's release handler after the overlay is removed from the
     * window.
     */
    public interface updateViewListener{
        void update();
    }
}
