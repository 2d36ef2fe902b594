/*
 * Tests the photo editor on a 300×300 blue PNG passed as the intent's data. Helpers find a view by
 * type in a tree, click a RecyclerView row after scrolling it into place, and draw one horizontal
 * stroke on the drawing layer. The tests cover saving a brush stroke into the creations folder and
 * opening the creations list. They also run each tool row (brush, text, eraser, emoji, sticker)
 * and, for each of the 24 filter rows, check the preview, the label and the applied effect. Native
 * graphics mode makes drawn and decoded pixels real.
 */
package dradelia.jakvid.screenshotcapture.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import dradelia.jakvid.screenshotcapture.Host;
import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.activity.JAKVID_MyCreationActivity;
import dradelia.jakvid.screenshotcapture.utility.JAKVID_FileUtils;
import ja.burhanrashid52.photoeditor.DrawingView;
import ja.burhanrashid52.photoeditor.ImageFilterView;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.PhotoFilter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JAKVID_EditImageActivityTest {

    private Activity editor() throws Exception {
        // The image sits in the cache directory and reaches the editor as a file URI, not a
        // content URI.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cropped.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Robolectric.buildActivity(JAKVID_EditImageActivity.class, new Intent().setData(Uri.fromFile(image))).setup().get();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Searches depth-first with children in order, so the first match wins; null means the
        // subtree has none.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View tapRow(Activity editor, int list, int position) {
        RecyclerView rv = editor.findViewById(list);
        // RecyclerView binds only rows near its viewport. The row is scrolled in and laid out
        // first, otherwise findViewHolderForAdapterPosition would return null for a far position.
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = rv.findViewHolderForAdapterPosition(position).itemView;
        row.performClick();
        // Idling after the click runs any work it posted, such as showing a dialog or switching a
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    /** A finger stroke across the drawing layer; returns that layer's pixel on the stroke. */
    private static int stroke(DrawingView drawing) {
        long t = SystemClock.uptimeMillis();
        // The stroke runs along y = 100 from x 20 through 120 to 250, with event times 10 ms
        // apart.
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 100, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 100, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 100, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 250, 100, 0));
        Bitmap layer = Bitmap.createBitmap(drawing.getWidth(), drawing.getHeight(), Bitmap.Config.ARGB_8888);
        // Only the drawing layer is rendered, into a fresh transparent bitmap, so the pixel at
        // (120, 100) shows the stroke alone and not the photo beneath.
        drawing.draw(new Canvas(layer));
        return layer.getPixel(120, 100);
    }

    private static View lastAdded(PhotoEditorView view) {
        // The newest view the editor added is taken as the last child of the PhotoEditorView.
        return view.getChildAt(view.getChildCount() - 1);
    }

    @Test
    public void aBrushStrokeIsSavedIntoMyCreation() throws Exception {
        Activity editor = editor();
        PhotoEditorView view = editor.findViewById(R.id.photoEditorView);
        tapRow(editor, R.id.rvTools, 0);
        stroke(find(view, DrawingView.class));
        editor.findViewById(R.id.save).performClick();
        // The save ends by starting the next activity, so that activity appearing marks the file
        // as written.
        Host.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        File[] saved = JAKVID_FileUtils.myFile.listFiles();
        // Exactly one file is expected, so the save folder must hold nothing else when the test
        // runs.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Image-\\d+\\.png"));
        Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
        // (120, 100) lies on the stroke and is black. (120, 200), 100 pixels below it, keeps the
        // photo's blue.
        assertEquals(Color.BLACK, png.getPixel(120, 100));
        assertEquals(Color.BLUE, png.getPixel(120, 200));
        assertTrue(editor.isFinishing());

        JAKVID_MyCreationActivity creations = (JAKVID_MyCreationActivity) Host.startNext();
        // The creations list fills asynchronously; the test waits until it is non-empty, then
        // expects the saved file first.
        Host.idleUntil(() -> !creations.fileArrayList.isEmpty());
        assertEquals(saved[0], creations.fileArrayList.get(0));
    }

    @Test
    public void eachToolRowDoesItsTool() throws Exception {
        Activity editor = editor();
        PhotoEditorView view = editor.findViewById(R.id.photoEditorView);
        DrawingView drawing = find(view, DrawingView.class);
        // Brush: a stroke draws.
        tapRow(editor, R.id.rvTools, 0);
        assertEquals(Color.BLACK, stroke(drawing));
        // Text: a dialog whose typed text is added.
        tapRow(editor, R.id.rvTools, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Hello");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello", find(lastAdded(view), TextView.class).getText().toString());
        // Eraser: the same stroke now clears it.
        tapRow(editor, R.id.rvTools, 2);
        // The eraser stroke clears the earlier brush pixels on the drawing layer to transparent,
        // which stroke() can see because it renders that layer alone.
        assertEquals(Color.TRANSPARENT, stroke(drawing));
        // Emoji: a pick from the app's emoji list is added.
        tapRow(editor, R.id.rvTools, 3);
        pickItem(2);
        // The added emoji view must show entry 2 of R.array.photo_editor_emoji.
        assertEquals(editor.getResources().getStringArray(R.array.photo_editor_emoji)[2], find(lastAdded(view), TextView.class).getText().toString());
        // Sticker: the picked image (row 1: heart) is added.
        tapRow(editor, R.id.rvTools, 4);
        pickItem(1);
        Bitmap sticker = ((BitmapDrawable) ((ImageView) lastAdded(view).findViewById(ja.burhanrashid52.photoeditor.R.id.imgPhotoEditorImage)).getDrawable()).getBitmap();
        // sameAs compares size, config and every pixel against the decoded heart drawable.
        assertTrue(sticker.sameAs(BitmapFactory.decodeResource(editor.getResources(), R.drawable.sticker_heart)));
    }

    private static void pickItem(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // performItemClick with a null view still fires the dialog list's item listener; the
        // position doubles as the id.
        dialog.getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachFilterRowShowsItsPreviewAndAppliesItsFilter() throws Exception {
        // The expected filter for each row, in order. The adapter must list exactly these 24, and
        // row i is checked against entry i.
        PhotoFilter[] order = {PhotoFilter.NONE, PhotoFilter.AUTO_FIX, PhotoFilter.BRIGHTNESS, PhotoFilter.CONTRAST,
                PhotoFilter.DOCUMENTARY, PhotoFilter.DUE_TONE, PhotoFilter.FILL_LIGHT, PhotoFilter.FISH_EYE, PhotoFilter.GRAIN,
                PhotoFilter.GRAY_SCALE, PhotoFilter.LOMISH, PhotoFilter.NEGATIVE, PhotoFilter.POSTERIZE, PhotoFilter.SATURATE,
                PhotoFilter.SEPIA, PhotoFilter.SHARPEN, PhotoFilter.TEMPERATURE, PhotoFilter.TINT, PhotoFilter.VIGNETTE,
                PhotoFilter.CROSS_PROCESS, PhotoFilter.BLACK_WHITE, PhotoFilter.FLIP_HORIZONTAL, PhotoFilter.FLIP_VERTICAL, PhotoFilter.ROTATE};
        Activity editor = editor();
        ImageFilterView filterView = find(editor.findViewById(R.id.photoEditorView), ImageFilterView.class);
        RecyclerView filters = editor.findViewById(R.id.rvFilters);
        // The filter button must bring up the filter list.
        editor.findViewById(R.id.filter).performClick();
        assertEquals(View.VISIBLE, filters.getVisibility());
        assertEquals(order.length, filters.getAdapter().getItemCount());
        for (int i = 0; i < order.length; i++) {
            View row = tapRow(editor, R.id.rvFilters, i);
            Bitmap preview = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgFilterView)).getDrawable()).getBitmap();
            // Preview assets are named by row index with two digits, from filters/00.png to
            // filters/23.png.
            Bitmap asset = BitmapFactory.decodeStream(editor.getAssets().open(String.format("filters/%02d.png", i)));
            assertTrue("preview " + i, preview.sameAs(asset));
            // The row label is the enum name with underscores turned into spaces, for example
            // FISH_EYE becomes "FISH EYE".
            assertEquals(order[i].name().replace("_", " "), ((TextView) row.findViewById(R.id.txtFilterName)).getText().toString());
            assertEquals(View.VISIBLE, filterView.getVisibility());
            // The applied effect is read from the filter view's private mCurrentEffect field.
            assertEquals(order[i], ReflectionHelpers.getField(filterView, "mCurrentEffect"));
        }
        // A tool pick puts the filter list away.
        tapRow(editor, R.id.rvTools, 0);
        assertEquals(View.GONE, filters.getVisibility());
    }
}
