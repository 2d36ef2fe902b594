/*
 * Tests the floating bubble service as the settings screen starts it: a tap capture, the
 * notification's buttons, drag snapping, the close target, and the shake capture. startBubble
 * clicks the settings start button, answers the consent with a grant, and builds the service from
 * the intent the activity started. touch sends events without idling, so each test idles the
 * looper itself; idle moves the looper clock so delayed posts run. ScreenFrame posts the frame and
 * checks the saved file.
 */
package dradelia.jakvid.screenshotcapture.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;

import dradelia.jakvid.screenshotcapture.Host;
import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.activity.JAKVID_ScreenShotActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.ShadowVirtualDisplay.class, ScreenFrame.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SCREENTOUCH_ScreenShotFloatingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SCREENTOUCH_ScreenShotFloatingService service;
    // The inner layout that takes the bubble's touches.
    private View bubble;

    @Before
    public void setUp() {
        ScreenFrame.setUpDevice();
    }

    @After
    public void tearDown() {
        ScreenFrame.tearDownDevice();
    }

    /** Starts the bubble as the settings screen's start button does, the consent granted. */
    private void startBubble() {
        Activity settings = Robolectric.buildActivity(JAKVID_ScreenShotActivity.class).setup().get();
        settings.findViewById(R.id.start).performClick();
        // Answers the consent request the start button made, with RESULT_OK and a grant.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, Host.projectionGrant());
        // The service is built from the intent the activity started and given start id 1.
        service = Robolectric.buildService(SCREENTOUCH_ScreenShotFloatingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        bubble = service.floatingView.findViewById(R.id.MainParentRelativeLayout);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The looper clock stays still between events, so both times are equal here.
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A press held past the 100 ms tap limit, dragged by (dx, dy). */
    private void drag(float dx, float dy) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        touch(MotionEvent.ACTION_MOVE, dx, dy);
        assertNotNull(service.closeView.getParent());
        // The sleep passes wall-clock time, which the looper clock the events' times come from
        // does not follow.
        Thread.sleep(150);
        touch(MotionEvent.ACTION_UP, dx, dy);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void tapSavesTheScreenAndOpensTheCrop() throws Exception {
        startBubble();
        // A press held past 100 ms only moves the bubble (it also warms up the close target's first inflation).
        drag(0, 0);
        idle(500);
        // The long press made no capture.
        assertNull(Host.ShadowVirtualDisplay.last);
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        touch(MotionEvent.ACTION_UP, 0, 0);
        // A tap hides the collapsed view at once and brings it back after the capture.
        assertEquals(View.GONE, service.collapsedView.getVisibility());
        idle(400);
        ScreenFrame.savedShot(320, 470, "jpeg");
        idle(1000);
        assertEquals(View.VISIBLE, service.collapsedView.getVisibility());
    }

    @Test
    public void notificationScreenshotSavesInTheChosenFormatAndQuality() throws Exception {
        startBubble();
        View buttons = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        byte[][] files = new byte[3][];
        String[][] choices = {{"png", "100%"}, {"jpeg", "100%"}, {"jpeg", "50%"}};
        // The preferences change before each click, and last is cleared so that each frame goes to
        // the display made by that click.
        for (int i = 0; i < 3; i++) {
            app.getSharedPreferences("ss", Context.MODE_PRIVATE).edit().putString("imageFormat", choices[i][0]).putString("imageQuality", choices[i][1]).commit();
            Host.ShadowVirtualDisplay.last = null;
            buttons.findViewById(R.id.screen_shot_notification).performClick();
            idle(1200);
            files[i] = ScreenFrame.savedShot(320, 470, choices[i][0]);
        }
        // The noisy frame makes quality matter: the 50% jpeg must be under half the size of the
        // 100% one.
        assertTrue(files[1].length + " / " + files[2].length, files[2].length * 2 < files[1].length);
    }

    @Test
    public void notificationSettingsAndCloseButtons() {
        startBubble();
        View buttons = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        buttons.findViewById(R.id.setting_notification).performClick();
        idle(700);
        assertEquals(JAKVID_ScreenShotActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The settings button opens the settings screen and keeps the service running; the close
        // button stops it.
        assertFalse(shadowOf(service).isStoppedBySelf());
        buttons.findViewById(R.id.close_ss_notification_service).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void dragSnapsToTheNearerSideAndDropOnTheCloseTargetStops() throws Exception {
        startBubble();
        // The screen is 320 x 470: past the middle the bubble goes to the right edge, else to the left.
        drag(200, 0);
        // The right edge puts the bubble's x at the full 320 px width.
        assertEquals(320, service.params.x);
        assertNull(service.closeView.getParent());
        drag(-200, 0);
        assertEquals(0, service.params.x);
        // The close target zone: x 100..180, y 120.. near the bottom.
        drag(140, 300 - service.params.y);
        assertNull(service.floatingView);
        assertNull(bubble.getParent());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(Host.ShadowVirtualDisplay.last);
    }

    @Test
    public void shakeCapturesOnlyWhenTheSettingIsOn() throws Exception {
        // The accelerometer is added before the bubble starts, so the service can find it when it
        // starts.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        startBubble();
        // A strong reading on all three axes, sent while the setting is still off.
        SensorEvent shake = SensorEventBuilder.newBuilder(accelerometer, new float[]{40, 40, 40}).build();
        shadowOf(sensors).sendSensorEventToListeners(shake);
        idle(500);
        assertNull(Host.ShadowVirtualDisplay.last);
        // The app has no screen for this key: the device's stored setting. Shakes count a second apart.
        app.getSharedPreferences("SETTINGCODE", Context.MODE_PRIVATE).edit().putBoolean("ShakeScreenShotValue", true).commit();
        // Waiting 1100 ms of wall-clock time puts this shake past the one-second gap.
        Thread.sleep(1100);
        shadowOf(sensors).sendSensorEventToListeners(shake);
        idle(400);
        ScreenFrame.savedShot(320, 470, "jpeg");
    }
}
