/*
 * Tests the crop screen as the screenshot services open it. crop() writes a 200×100 blue PNG under
 * the app's ScreenShot folder and opens CropImageActivity on its content URI. It then waits until
 * the image is laid out and presses the crop menu item. With fromSS true, the result must open the
 * photo editor through the cropper's file provider. With false, it is only handed back as
 * RESULT_OK.
 */
package dradelia.jakvid.screenshotcapture.activity.myImageCropperView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.canhub.cropper.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import dradelia.jakvid.screenshotcapture.Host;
import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.photoeditor.JAKVID_EditImageActivity;
import ja.burhanrashid52.photoeditor.PhotoEditorView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageActivityTest {

    @Before
    public void setUp() {
        Host.picturesInExternalStorage();
        // The GPU's answer to the cropper's max-texture-size question (the host has no EGL).
        ReflectionHelpers.setStaticField(com.canhub.cropper.BitmapUtils.class, "mMaxTextureSize", 4096);
    }

    /** The crop screen opened on a screenshot as the screenshot services open it, cropped with the menu. */
    private static CropImageActivity crop(boolean fromScreenshot) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Builds Pictures/<R.string.path>/ScreenShot. mkdirs creates any missing parents and just
        // returns false if the folder already exists.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.path) + "/ScreenShot");
        dir.mkdirs();
        File shot = new File(dir, "Image-1.png");
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bundle b = new Bundle();
        // The source is a content URI from the app's "<package>.provider" authority, so the
        // cropper reads it through a FileProvider rather than a file path.
        b.putParcelable("CROP_IMAGE_EXTRA_SOURCE", FileProvider.getUriForFile(app, app.getPackageName() + ".provider", shot));
        b.putBoolean("fromSS", fromScreenshot);
        // fromSS goes both into the bundle and in as a top-level extra, so the activity finds the
        // same value whichever place it reads.
        Intent intent = new Intent(app, CropImageActivity.class).putExtra("CROP_IMAGE_EXTRA_BUNDLE", b).putExtra("fromSS", fromScreenshot);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        CropImageView view = crop.findViewById(com.canhub.cropper.R.id.cropImageView);
        // The image loads asynchronously and the whole-image rect stays null until it is set, so
        // the test idles until the rect exists before checking or cropping.
        Host.idleUntil(() -> view.getWholeImageRect() != null);
        // A width of 200 confirms that the full screenshot was loaded, not a scaled copy.
        assertEquals(200, view.getWholeImageRect().width());
        shadowOf(crop).clickMenuItem(com.canhub.cropper.R.id.crop_image_menu_crop);
        // Cropping also completes asynchronously; the activity finishing marks that the result has
        // been delivered.
        Host.idleUntil(crop::isFinishing);
        return crop;
    }

    @Test
    public void aCroppedScreenshotOpensInThePhotoEditor() throws Exception {
        crop(true);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(JAKVID_EditImageActivity.class.getName(), next.getComponent().getClassName());
        // The editor receives a URI from the cropper's own file provider, not the source's
        // "<package>.provider".
        assertEquals("dradelia.jakvid.screenshotcapture.cropper.fileprovider", next.getData().getAuthority());
        PhotoEditorView editor = Host.startNext().findViewById(R.id.photoEditorView);
        Bitmap cropped = ((BitmapDrawable) editor.getSource().getDrawable()).getBitmap();
        // The untouched crop window holds the whole screenshot; the cropper saves it as JPEG.
        assertEquals(200, cropped.getWidth());
        // The delta of 2 allows the blue channel to land anywhere from 253 to 257, which absorbs
        // JPEG rounding in the centre pixel.
        assertEquals(255, Color.blue(cropped.getPixel(cropped.getWidth() / 2, cropped.getHeight() / 2)), 2);
    }

    @Test
    public void otherwiseTheCropIsOnlyHandedBack() throws Exception {
        CropImageActivity crop = crop(false);
        // With fromSS false, the crop comes back only through setResult, and no activity is
        // launched.
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
