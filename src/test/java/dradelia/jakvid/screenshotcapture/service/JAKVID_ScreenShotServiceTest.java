/*
 * Drives the screenshot service under Robolectric from each of its entry points and checks the
 * saved image, the crop screen it opens and its overlay windows. The entry points are the recorder
 * notification's receiver, taps on the floating button, the "main2" command carrying the
 * recorder's grant, and a raw screen read over a local socket. The tests share static state
 * (JAKVID_Constants flags, the update listener, the recorder's running state,
 * Host.ShadowVirtualDisplay.last), so setUp resets it before each one. A test builds the service
 * with start, hands it the intents the app itself started through deliverNext, and answers consent
 * screens with answerConsent. ScreenFrame then posts the frame that ends a capture and reads the
 * saved file back.
 */
package dradelia.jakvid.screenshotcapture.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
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
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;

import dradelia.jakvid.screenshotcapture.Host;
import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.activity.JAKVID_ScreenShotActivity;
import dradelia.jakvid.screenshotcapture.activity.screenRecorderServiceActivity.MediaProjectionPermissionActivity;
import dradelia.jakvid.screenshotcapture.activity.screenRecorderServiceActivity.MediaProjectionPermissionActivitySS;
import dradelia.jakvid.screenshotcapture.newService.ScreenRecorderClicked;
import dradelia.jakvid.screenshotcapture.receiver.JAKVID_MyReceiver2;
import dradelia.jakvid.screenshotcapture.utility.JAKVID_Constants;
import dradelia.jakvid.screenshotcapture.utility.JAKVID_FileUtils;

/**
 * The two shadows stand in for the system's virtual display and image reader, and native graphics
 * lets the posted frame be drawn and the saved file be decoded into real bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.ShadowVirtualDisplay.class, ScreenFrame.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JAKVID_ScreenShotServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // The preferences the service reads: tests write imageFormat, iconSize and isServiceOn here
    // and then check the service's behaviour.
    private final SharedPreferences ss = app.getSharedPreferences("ss", Context.MODE_PRIVATE);
    private JAKVID_ScreenShotService service;

    @Before
    public void setUp() {
        ScreenFrame.setUpDevice();
        // Static flags outlive a test in the same JVM, so each one is put back before the next
        // test runs.
        JAKVID_Constants.isServiceOn = false;
        JAKVID_ScreenShotService.setUpdateListener(null);
        // A recording left running by an earlier test is stopped with the same broadcast that
        // noCaptureWhileARecordingRuns uses, and the looper is idled so the receiver has run
        // before the test starts.
        if (ScreenRecorderClicked.isRecordingScreen()) {
            app.sendBroadcast(new Intent(app, ScreenRecorderClicked.class));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void tearDown() {
        ScreenFrame.tearDownDevice();
    }


    /** The service created, and given the start command when there is one. */
    private void start(Intent intent) {
        // Only create runs through the controller; the start command is called directly with start
        // id 1, and later commands use 2 and 3. With a null intent the service is created but
        // never commanded, which is enough for the tests that check the mode chosen at creation.
        service = Robolectric.buildService(JAKVID_ScreenShotService.class, intent).create().get();
        if (intent != null) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    private Intent command(String what) {
        // The "for" extra selects which command the service runs.
        return new Intent(app, JAKVID_ScreenShotService.class).putExtra("for", what);
    }

    /** Sends the service the next intent the app started for it. */
    private void deliverNext(String what) {
        Intent next = shadowOf(app).getNextStartedService();
        // The intent is taken off the queue and its command checked before delivery, so a wrong or
        // missing start fails here rather than later.
        assertEquals(what, next.getStringExtra("for"));
        service.onStartCommand(next, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both times are equal and the coordinates are relative to main_container; idling after
        // each event runs whatever the handler posted, such as window moves.
        service.floatingView.findViewById(R.id.main_container).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The consent screen MediaProjectionPermissionActivitySS opens, answered. */
    private Activity answerConsent(String action, int result) throws Exception {
        Activity ask = Host.startNext();
        assertEquals(MediaProjectionPermissionActivitySS.class, ask.getClass());
        assertEquals(action, ask.getIntent().getAction());
        // Answers the request the consent screen started: RESULT_OK comes with a projection grant,
        // a cancel with no data.
        shadowOf(ask).receiveResult(shadowOf(app).getNextStartedActivity(), result, result == Activity.RESULT_OK ? Host.projectionGrant() : null);
        assertTrue(ask.isFinishing());
        return ask;
    }

    /** A capture started: a virtual display made, no consent asked. */
    private void assertCaptureStarted(boolean started) {
        // A new virtual display marks a capture, and an empty activity queue shows no consent was
        // asked. last is cleared so that the next check starts fresh.
        assertEquals(started, Host.ShadowVirtualDisplay.last != null);
        assertNull(shadowOf(app).peekNextStartedActivity());
        Host.ShadowVirtualDisplay.last = null;
    }

    @Test
    public void recorderNotificationScreenshotAsksConsentThenSavesAndOpensTheCrop() throws Exception {
        app.sendBroadcast(new Intent(app, JAKVID_MyReceiver2.class).putExtra("whichAction", "screenShot"));
        // The clock is moved 500 ms forward before the test looks for the service start the
        // receiver caused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent fromReceiver = shadowOf(app).getNextStartedService();
        assertEquals("screenShot", fromReceiver.getStringExtra("for"));
        start(fromReceiver);
        // After an OK, the consent screen starts the service again with "screenShot", which
        // deliverNext hands over.
        answerConsent("fromNotification", Activity.RESULT_OK);
        deliverNext("screenShot");
        // No imageFormat is set in this test, so a jpeg is expected.
        ScreenFrame.savedShot(service.mWidth, service.mHeight, "jpeg");
    }

    @Test
    public void floatingTapAsksConsentAndKeepsTheGrantForTheNextTap() throws Exception {
        // With Host.overlays the service shows the floating button that the taps below go to.
        Host.overlays();
        ss.edit().putString("imageFormat", "png").commit();
        start(null);
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
        // A cancel starts no service, so the next tap has to ask again.
        answerConsent(null, Activity.RESULT_CANCELED);
        assertNull(shadowOf(app).getNextStartedService());
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
        answerConsent(null, Activity.RESULT_OK);
        // The granted consent comes back as "main", and that command alone makes no capture.
        deliverNext("main");
        assertCaptureStarted(false);
        // The third tap captures at once with the kept grant, without asking.
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
        // Off the screen till the frame is taken, so the button is not in the picture.
        assertNull(service.floatingView.getParent());
        ScreenFrame.savedShot(service.mWidth, service.mHeight, "png");
        assertNotNull(service.floatingView.getParent());
    }

    @Test
    @Config(qualifiers = "land")
    public void aLandscapeCaptureIsTheScreensSize() {
        // dataIntent holds the recorder's grant, which "main2" takes, so no consent is needed.
        JAKVID_Constants.dataIntent = Host.projectionGrant();
        start(command("main2"));
        service.onStartCommand(command("screenShot"), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is 320 x 470 in portrait, so the landscape qualifier must give the sizes
        // swapped.
        assertEquals("470x320", service.mWidth + "x" + service.mHeight);
    }

    /** The local screen reader on the service's port: answers one probe, then "SCREEN" with a 2x1 header and the given pixel bytes. */
    private void rawScreen(int pixelBytes) throws Exception {
        // Built first so that the static JAKVID_FileUtils.myFile folder listed after the capture
        // is in place.
        new JAKVID_FileUtils(app);
        start(null);
        // The first connection the peer accepts is closed at once with no data. The second gets
        // the 11-byte header text padded by Arrays.copyOf with pixelBytes zero bytes: 2 x 1 pixels
        // at 32 bits need 8 bytes.
        try (ServerSocket server = new ServerSocket(42380)) {
            Thread peer = new Thread(() -> {
                try (Socket probe = server.accept(); Socket screen = server.accept()) {
                    screen.getInputStream().readNBytes(6);
                    screen.getOutputStream().write(Arrays.copyOf("2 1 32    \n".getBytes(), 11 + pixelBytes));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            peer.start();
            try {
                // The capture runs on the test thread and blocks on the socket. The join in
                // finally lets the peer end even when the capture throws, and closing the server
                // frees the port for the next call.
                service.takeScreenShotNew();
            } finally {
                peer.join();
            }
        }
    }

    // The timeout ends the test if a socket read blocks for good.
    @Test(timeout = 20000)
    public void aRawScreenIsSavedInTheCreationsFolderAndAShortOneFails() throws Exception {
        rawScreen(8);
        File[] saved = JAKVID_FileUtils.myFile.listFiles((dir, name) -> name.matches("Image-\\d+\\.jpeg"));
        assertEquals(1, saved.length);
        Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals("2x1", image.getWidth() + "x" + image.getHeight());
        // The reader closes after 4 of the 8 bytes: no picture.
        assertThrows(IllegalArgumentException.class, () -> rawScreen(4));
        assertEquals("Fail2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void main2TakesTheRecordersGrantAndStopServiceStops() {
        JAKVID_Constants.dataIntent = Host.projectionGrant();
        start(command("main2"));
        service.onStartCommand(command("screenShot"), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The grant from "main2" lets "screenShot" capture without a consent screen.
        assertCaptureStarted(true);
        // Both the static flag and the stored preference are set as if the service had been
        // switched on, so the checks below can see both cleared.
        JAKVID_Constants.isServiceOn = true;
        ss.edit().putBoolean("isServiceOn", true).commit();
        // The receiver turns "stopService" into a start command for the service, which deliverNext
        // passes on.
        app.sendBroadcast(new Intent(app, JAKVID_MyReceiver2.class).putExtra("whichAction", "stopService"));
        shadowOf(Looper.getMainLooper()).idle();
        deliverNext("stopService");
        assertFalse(JAKVID_Constants.isServiceOn);
        assertFalse(ss.getBoolean("isServiceOn", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void noCaptureWhileARecordingRuns() {
        // Gives the device a back camera with a 720p camcorder profile for the recorder to use.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_720P, 2, 2, 8000000, 30, 1280, 720, 3, 96000, 44100, 2));
        start(command("main").putExtra("data", Host.projectionGrant()));
        // The recorder's consent is answered OK, which starts a recording.
        Activity recorderConsent = Robolectric.buildActivity(MediaProjectionPermissionActivity.class).setup().get();
        shadowOf(recorderConsent).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, Host.projectionGrant());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ScreenRecorderClicked.isRecordingScreen());
        // The recording's own display is forgotten so that it is not counted as a screenshot
        // capture.
        Host.ShadowVirtualDisplay.last = null;
        service.onStartCommand(command("screenShot"), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertCaptureStarted(false);
        // The same broadcast stops the recording, after which a screenshot command captures again.
        app.sendBroadcast(new Intent(app, ScreenRecorderClicked.class));
        shadowOf(Looper.getMainLooper()).idle();
        service.onStartCommand(command("screenShot"), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertCaptureStarted(true);
    }

    @Test
    public void notificationModeShowsTheCommonNotificationOverlayModeTheSizedButton() {
        start(null);
        // Without overlays the service runs in notification mode: id 12 on that channel and no
        // floating view.
        assertEquals(12, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("com.screenshot.common.channel", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertNull(service.floatingView.getParent());
        // Its screenshot button goes through CommonNotification.ButtonReceiver ("SS").
        shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app)).findViewById(R.id.ivScreenShot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("screenShot", shadowOf(app).getNextStartedService().getStringExtra("for"));

        // With overlays and a "Large" icon size the service uses id 11 and adds a floating button
        // 150 px wide.
        Host.overlays();
        ss.edit().putString("iconSize", "Large").commit();
        start(null);
        assertEquals(11, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(service.floatingView.getParent());
        assertEquals(150, service.floatingView.getLayoutParams().width);
    }

    @Test
    public void dragSnapsToTheNearerSideAndDropOnTheCloseTargetResetsTheStartButton() {
        Host.overlays();
        ss.edit().putBoolean("isServiceOn", true).commit();
        // Setting up the activity fills its static start button, whose drawable is checked at the
        // end.
        Activity settings = Robolectric.buildActivity(JAKVID_ScreenShotActivity.class).setup().get();
        start(null);
        // 320 px wide, a 100 px button: past the middle it goes to 220, else to 0.
        float[][] drags = {{200, 10}, {-100, 10}};
        int[] snapped = {220, 0};
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, 0, 0);
            touch(MotionEvent.ACTION_MOVE, drags[i][0], drags[i][1]);
            assertNotNull(service.closeView.getParent());
            touch(MotionEvent.ACTION_UP, drags[i][0], drags[i][1]);
            assertEquals(snapped[i], service.params.x);
            assertNull(service.closeView.getParent());
        }
        // Snapping to a side leaves the service on.
        assertTrue(JAKVID_Constants.isServiceOn);
        // The window's position is kept because the touch coordinates are relative to the window,
        // while the target's location is on the screen.
        int x = service.params.x;
        int y = service.params.y;
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        // A small first move starts the drag and shows the close target, so that its location can
        // be read.
        touch(MotionEvent.ACTION_MOVE, 1, 1);
        int[] target = new int[2];
        service.closeView.getLocationOnScreen(target);
        // The overlap is read before the window moves: the finger's next move over the target tells.
        touch(MotionEvent.ACTION_MOVE, target[0] - x + 1, target[1] - y + 1);
        touch(MotionEvent.ACTION_MOVE, target[0] - x + 1, target[1] - y + 1);
        // Dropping on the target removes the button, clears the flag and the preference, sets the
        // start button to off_button and stops the service without making a capture.
        touch(MotionEvent.ACTION_UP, target[0] - x + 1, target[1] - y + 1);
        assertNull(service.floatingView.getParent());
        assertFalse(JAKVID_Constants.isServiceOn);
        assertFalse(ss.getBoolean("isServiceOn", true));
        assertEquals(R.drawable.off_button, shadowOf(JAKVID_ScreenShotActivity.start.getDrawable()).getCreatedFromResId());
        assertEquals(JAKVID_ScreenShotService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertCaptureStarted(false);
    }
}
