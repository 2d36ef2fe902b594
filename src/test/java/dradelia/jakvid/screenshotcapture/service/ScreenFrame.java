package dradelia.jakvid.screenshotcapture.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.compat.Compatibility;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.HardwareRenderer;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Environment;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.util.Random;

import dradelia.jakvid.screenshotcapture.Host;
import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.activity.myImageCropperView.CropImageActivity;

/**
 * The system's part in a capture: one screen frame drawn into the surface of the last virtual
 * display and posted. Robolectric's native ImageReader hands out a buffer on every acquire, so
 * acquireLatestImage would never end; with this shadow a reader holds the one frame posted to it.
 * A frame drawn with Surface.lockCanvas never reaches the buffer here; the hardware renderer's does.
 */
@Implements(value = ImageReader.class, callNativeMethodsByDefault = true)
public class ScreenFrame extends ShadowNativeImageReader {
    @RealObject ImageReader reader;
    private boolean taken;

    @Implementation
    protected int nativeImageSetup(Image image) {
        if (taken) {
            return 1; // ACQUIRE_NO_BUFS
        }
        taken = true;
        return ReflectionHelpers.callInstanceMethod(reader, "$$robo$$nativeImageSetup$nativeBinding", ClassParameter.from(Image.class, image));
    }

    /**
     * The rest of the device a capture needs: the app's API 30 target and Pictures in the external
     * storage the FileProvider serves (Host).
     */
    public static void setUpDevice() {
        Host.appTargets30();
        Host.picturesInExternalStorage();
        Host.ShadowVirtualDisplay.last = null;
    }

    public static void tearDownDevice() {
        Compatibility.clearOverrides();
    }

    /** Draws a noisy w x h screen into the last virtual display and posts it. */
    public static void post(int w, int h) {
        int[] pixels = new int[w * h];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = random.nextInt() | 0xff000000;
        }
        RenderNode node = new RenderNode("screen");
        node.setPosition(0, 0, w, h);
        RecordingCanvas canvas = node.beginRecording();
        canvas.drawBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), 0, 0, null);
        node.endRecording();
        Surface surface = Host.ShadowVirtualDisplay.last.getSurface();
        HardwareRenderer renderer = new HardwareRenderer();
        renderer.setContentRoot(node);
        renderer.setSurface(surface);
        renderer.createRenderRequest().syncAndDraw();
        renderer.destroy();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    /**
     * Posts a w x h frame and returns the file the app saved from it and opened the crop screen on:
     * Pictures/<path>/ScreenShot/Image-<ms>.<format>, read through the Uri the crop screen gets,
     * holding a w x h image in that format.
     */
    public static byte[] savedShot(int w, int h, String format) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        post(w, h);
        Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent crop = shadowOf(app).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertTrue(crop.getBooleanExtra("fromSS", false));
        Uri uri = crop.getBundleExtra("CROP_IMAGE_EXTRA_BUNDLE").getParcelable("CROP_IMAGE_EXTRA_SOURCE");
        assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
        assertTrue(uri.getLastPathSegment(), uri.getLastPathSegment().matches("Image-\\d+\\." + format));
        byte[] data;
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            data = in.readAllBytes();
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.path) + "/ScreenShot/" + uri.getLastPathSegment());
        assertEquals(file.length(), data.length);
        // A .png holds PNG data, a .jpeg JPEG data.
        assertEquals(format, data[0] == (byte) 0x89 && data[1] == 'P' ? "png" : data[0] == (byte) 0xFF && data[1] == (byte) 0xD8 ? "jpeg" : "?");
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertEquals(w + "x" + h, bitmap.getWidth() + "x" + bitmap.getHeight());
        return data;
    }
}
