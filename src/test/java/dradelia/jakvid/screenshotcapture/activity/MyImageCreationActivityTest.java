/*
 * Tests the screenshot gallery under Robolectric. It gathers images from two ScreenShot folders,
 * one under external storage named by app_name and one under Pictures named by path, and lists
 * them newest first. gallery() builds the activity, waits for the background load to set the
 * adapter and checks that the adapter shows the whole list. The second test checks that files with
 * a "null" extension are left out and that a file holding no image data is deleted.
 */
package dradelia.jakvid.screenshotcapture.activity;

import static dradelia.jakvid.screenshotcapture.activity.JAKVID_MyCreationActivityTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import dradelia.jakvid.screenshotcapture.Host;
import dradelia.jakvid.screenshotcapture.R;

@RunWith(RobolectricTestRunner.class)
public class MyImageCreationActivityTest {
    private File storageShots;
    private File picturesShots;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        storageShots = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name) + "/ScreenShot");
        picturesShots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), app.getString(R.string.path) + "/ScreenShot");
    }

    /**
     * Waits for the adapter because the list is loaded in the background; the count check ties the
     * shown rows to fileArrayList.
     */
    private MyImageCreationActivity gallery() {
        MyImageCreationActivity gallery = Robolectric.buildActivity(MyImageCreationActivity.class).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.myCreationRecyclerView);
        Host.idleUntil(() -> grid.getAdapter() != null);
        assertEquals(gallery.fileArrayList.size(), grid.getAdapter().getItemCount());
        return gallery;
    }

    @Test
    public void theScreenshotsOfBothFoldersShowNewestFirst() throws Exception {
        // The modified times alternate between the two folders, so the expected order d, c, b, a
        // checks that both folders are merged by date, not listed one after the other.
        File a = image(storageShots, "Image-1.png", 1_000_000L);
        // A jpeg file counts too, not only png.
        File b = image(picturesShots, "Image-2.jpeg", 2_000_000L);
        File c = image(storageShots, "Image-3.png", 3_000_000L);
        File d = image(picturesShots, "Image-4.png", 4_000_000L);
        MyImageCreationActivity gallery = gallery();
        assertEquals(Arrays.asList(d, c, b, a), gallery.fileArrayList);
        // A rescan fills its own list: the shown adapter keeps its four till it is replaced.
        image(picturesShots, "Image-5.png", 5_000_000L);
        RecyclerView.Adapter<?> shown = ((RecyclerView) gallery.findViewById(R.id.myCreationRecyclerView)).getAdapter();
        gallery.new dataloader().doInBackground();
        assertEquals(4, shown.getItemCount());
    }

    @Test
    public void emptyFilesAreDeletedAndNullExtensionsSkipped() throws Exception {
        File kept = image(picturesShots, "Image-1.png", 1_000_000L);
        // A real PNG that is still left out because its extension is "null".
        image(storageShots, "Image-2.null", 2_000_000L);
        File empty = new File(picturesShots, "Image-3.png");
        try (FileOutputStream out = new FileOutputStream(empty)) {
            // Nine bytes that decode to no image, so the gallery must delete this file.
            out.write(new byte[9]);
        }
        assertEquals(Arrays.asList(kept), gallery().fileArrayList);
        assertFalse(empty.exists());
    }
}
