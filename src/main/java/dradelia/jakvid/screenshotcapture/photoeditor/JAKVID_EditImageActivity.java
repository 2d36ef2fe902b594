/*
 * Loads the image from the intent's Uri into a PhotoEditorView, wraps it in a PhotoEditor, and
 * wires up two lists. The tools list calls onToolSelected and the filter list calls
 * onFilterSelected, both through the interfaces this activity implements. Picking a tool hides the
 * filter list, and only the filter button shows it again. Saving goes through
 * PhotoEditor.saveAsFile into the folder that JAKVID_FileUtils sets up in onCreate, and a
 * successful save hands over to My Creation.
 */
package dradelia.jakvid.screenshotcapture.photoeditor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.activity.JAKVID_MyCreationActivity;
import dradelia.jakvid.screenshotcapture.photoeditor.filters.JAKVID_FilterListener;
import dradelia.jakvid.screenshotcapture.photoeditor.filters.JAKVID_FilterViewAdapter;
import dradelia.jakvid.screenshotcapture.photoeditor.tools.JAKVID_EditingToolsAdapter;
import dradelia.jakvid.screenshotcapture.photoeditor.tools.JAKVID_ToolType;
import dradelia.jakvid.screenshotcapture.utility.JAKVID_FileUtils;

import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.PhotoFilter;

import java.io.File;
import java.io.InputStream;

/**
 * Edits the image given as the intent's data: brush, text, eraser, emoji, sticker and filters.
 * Save writes the result into JAKVID_FileUtils.myFile and opens My Creation.
 */
public class JAKVID_EditImageActivity extends AppCompatActivity implements JAKVID_EditingToolsAdapter.OnItemSelected, JAKVID_FilterListener {

    /**
     * Indexed by the position picked in the R.array.stickers dialog, so that array and this one
     * must match in length and order.
     */
    private static final int[] STICKERS = {R.drawable.sticker_star, R.drawable.sticker_heart};
    private PhotoEditor mPhotoEditor;
    private RecyclerView mRvFilters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jakvid_activity_edit_image);
        // Created only for its side effect: it sets JAKVID_FileUtils.myFile and makes the folder,
        // which save relies on.
        new JAKVID_FileUtils(this);
        PhotoEditorView photoEditorView = findViewById(R.id.photoEditorView);
        // try-with-resources closes the stream. A missing or unreadable Uri, or any exception
        // while decoding, ends the screen with a toast before the editor is built, so later code
        // can assume mPhotoEditor is set.
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            photoEditorView.getSource().setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (Exception e) {
            Toast.makeText(this, "Cannot open the image.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mPhotoEditor = new PhotoEditor.Builder(this, photoEditorView).build();

        RecyclerView rvTools = findViewById(R.id.rvTools);
        rvTools.setAdapter(new JAKVID_EditingToolsAdapter(this));
        mRvFilters = findViewById(R.id.rvFilters);
        mRvFilters.setAdapter(new JAKVID_FilterViewAdapter(this));
        findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRvFilters.setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    @Override
    public void onToolSelected(JAKVID_ToolType toolType) {
        // Hiding the filter list first gives each tool the screen space below the image.
        mRvFilters.setVisibility(View.GONE);
        switch (toolType) {
            case BRUSH:
                mPhotoEditor.setBrushDrawingMode(true);
                break;
            case TEXT:
                final EditText input = new EditText(this);
                new AlertDialog.Builder(this).setView(input).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is added in red whatever was typed, with no check for empty
                        // input.
                        mPhotoEditor.addText(input.getText().toString(), Color.RED);
                    }
                }).show();
                break;
            case ERASER:
                mPhotoEditor.brushEraser();
                break;
            case EMOJI:
                final String[] emojis = getResources().getStringArray(R.array.photo_editor_emoji);
                new AlertDialog.Builder(this).setItems(emojis, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The emoji string at the picked index is added as it stands.
                        mPhotoEditor.addEmoji(emojis[which]);
                    }
                }).show();
                break;
            case STICKER:
                new AlertDialog.Builder(this).setItems(R.array.stickers, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picked position indexes STICKERS; for example, position 1 adds
                        // sticker_heart.
                        mPhotoEditor.addImage(BitmapFactory.decodeResource(getResources(), STICKERS[which]));
                    }
                }).show();
                break;
        }
    }

    @Override
    public void onFilterSelected(PhotoFilter photoFilter) {
        // Applies the filter picked in the filter list to the whole image.
        mPhotoEditor.setFilterEffect(photoFilter);
    }

    private void save() {
        // Each file is named by the millisecond clock, for example Image-123456789.png inside
        // myFile.
        File file = new File(JAKVID_FileUtils.myFile, "Image-" + System.currentTimeMillis() + ".png");
        mPhotoEditor.saveAsFile(file.getAbsolutePath(), new PhotoEditor.OnSaveListener() {
            @Override
            public void onSuccess(String imagePath) {
                startActivity(new Intent(JAKVID_EditImageActivity.this, JAKVID_MyCreationActivity.class));
                // Finishing takes the editor off the back stack, so pressing back in My Creation
                // does not return to the edited image.
                finish();
            }

            @Override
            public void onFailure(Exception exception) {
                // On failure the screen stays open with its edits, so the user can save again.
                Toast.makeText(JAKVID_EditImageActivity.this, "Save failed.", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
