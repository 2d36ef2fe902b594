package dradelia.jakvid.screenshotcapture.activity;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.Environment;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import dradelia.jakvid.screenshotcapture.Host;
import dradelia.jakvid.screenshotcapture.R;

@RunWith(RobolectricTestRunner.class)
public class JAKVID_MyCreationActivityTest {

    /** A saved image in the folder, last modified at the given time. */
    static File image(File dir, String name, long modified) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void theCreationsShowInAThreeColumnGridNewestFirst() throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), RuntimeEnvironment.getApplication().getString(R.string.path));
        File old = image(dir, "Image-1.png", 1_000_000L);
        File newest = image(dir, "Image-3.png", 3_000_000L);
        File middle = image(dir, "Image-2.png", 2_000_000L);
        // The other jobs' subfolder sorts first by date but is not a tile.
        File shots = new File(dir, "ScreenShot");
        shots.mkdirs();
        shots.setLastModified(5_000_000L);
        ActivityController<JAKVID_MyCreationActivity> controller = Robolectric.buildActivity(JAKVID_MyCreationActivity.class).setup();
        JAKVID_MyCreationActivity creations = controller.get();
        RecyclerView grid = creations.findViewById(R.id.myCreationRecyclerView);
        Host.idleUntil(() -> grid.getAdapter() != null);
        assertEquals(Arrays.asList(newest, middle, old), creations.fileArrayList);
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // Back from the editor: the folder is read again, the new file first, none twice. The
        // scan fills its own list: the grid's adapter keeps what it shows till it is replaced.
        File added = image(dir, "Image-4.png", 4_000_000L);
        RecyclerView.Adapter<?> shown = grid.getAdapter();
        creations.new dataloader().doInBackground();
        assertEquals(3, shown.getItemCount());
        controller.pause().resume();
        Host.idleUntil(() -> grid.getAdapter().getItemCount() == 4);
        assertEquals(Arrays.asList(added, newest, middle, old), creations.fileArrayList);
    }
}
