package dradelia.jakvid.screenshotcapture.service;

import android.graphics.Bitmap;
import android.graphics.HardwareRenderer;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.media.Image;
import android.media.ImageReader;
import android.compat.Compatibility;
import android.os.Environment;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNativeImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import androidx.core.content.FileProvider;

import dradelia.jakvid.screenshotcapture.Host;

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
     * The rest of the device a capture needs: an app that targets API 30 needs no projection
     * callback (Robolectric enables every compat change), and Pictures lies in the external storage
     * the FileProvider serves (FileProvider keeps the roots of an earlier test's folders).
     */
    public static void setUpDevice() {
        Compatibility.setOverrides(new Compatibility.ChangeConfig(new HashSet<>(), new HashSet<>(List.of(269849258L))));
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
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
}
