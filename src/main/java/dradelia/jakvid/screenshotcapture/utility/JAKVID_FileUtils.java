package dradelia.jakvid.screenshotcapture.utility;

import android.content.Context;
import android.os.Environment;

import dradelia.jakvid.screenshotcapture.R;

import java.io.File;

/**
 * Points myFile at the app's folder under the public Pictures directory, making it if missing.
 */
public class JAKVID_FileUtils {
    public static File myFile;

    public JAKVID_FileUtils(Context context) {
        myFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.path));
        if (!myFile.exists()) {
            myFile.mkdirs();
        }
    }
}
