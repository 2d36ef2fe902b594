package dradelia.jakvid.screenshotcapture.activity.myImageCropperView;

import android.content.Intent;
import android.net.Uri;

import dradelia.jakvid.screenshotcapture.photoeditor.JAKVID_EditImageActivity;

/**
 * The cropper screen. It reads the CROP_IMAGE_EXTRA_BUNDLE extras the screenshot services send;
 * coming from a screenshot ("fromSS"), a finished crop opens the photo editor on the cropped image.
 */
public class CropImageActivity extends com.canhub.cropper.CropImageActivity {

    @Override
    public void setResult(Uri uri, Exception error, int sampleSize) {
        super.setResult(uri, error, sampleSize);
        if (uri != null && error == null && getIntent().getBooleanExtra("fromSS", false)) {
            startActivity(new Intent(this, JAKVID_EditImageActivity.class).setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
    }
}
