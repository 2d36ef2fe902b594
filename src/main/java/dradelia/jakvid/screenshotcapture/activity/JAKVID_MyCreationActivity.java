/*
 * Shows the saved pictures as a three-column grid that is rebuilt each time the screen resumes.
 * onResume starts the nested AsyncTask. Its background step calls getImages to fill a new
 * fileArrayList and sorts it by modification time. Its main-thread step wraps that list in a new
 * JAKVID_ScreenShotAdapter and attaches it. fileArrayList is the only state the background and
 * main-thread steps share, and it is replaced rather than cleared on each load.
 */
package dradelia.jakvid.screenshotcapture.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.adapter.JAKVID_ScreenShotAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class JAKVID_MyCreationActivity extends AppCompatActivity {
    RecyclerView myCreationRecyclerView;
    public ArrayList<File> fileArrayList = new ArrayList<>();
    private JAKVID_ScreenShotAdapter screenShotAdapter;
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jakvid_activity_my_creation);
        myCreationRecyclerView = findViewById(R.id.myCreationRecyclerView);

    }

    @Override
    public void onResume() {
        super.onResume();

        // The directory scan runs off the main thread. The notifyDataSetChanged below acts on the
        // adapter from the previous load, which still holds the old list until onPostExecute swaps
        // in the new one.
        new dataloader().execute();
        if (screenShotAdapter != null) {
            screenShotAdapter.notifyDataSetChanged();
        }
    }

    public void getImages() {
        // A fresh list is filled, so the adapter on screen never sees the one it shows change.
        fileArrayList = new ArrayList<>();
        // The folder is the string resource path under the shared Pictures directory. mkdirs
        // creates it on first use, so a missing folder gives an empty grid and no failure.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.path));
        if (!file.exists())
            file.mkdirs();


        // This checks existence again because mkdirs can fail. listFiles returns null if the path
        // is not a readable directory, and in that case the list stays empty.
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    Log.e("PATH", f.getAbsolutePath());
                    // Subdirectories and other non-file entries are left out, so only image files
                    // reach the adapter.
                    if (f.isFile())
                        fileArrayList.add(f);
                }

            }


        }

    }

    public class dataloader extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // This runs on the main thread after doInBackground. Each load gets a fresh adapter
            // and a fresh three-column GridLayoutManager instead of reusing the old ones.
            screenShotAdapter = new JAKVID_ScreenShotAdapter(fileArrayList, JAKVID_MyCreationActivity.this);
            myCreationRecyclerView.setLayoutManager(new GridLayoutManager(JAKVID_MyCreationActivity.this, 3));
            myCreationRecyclerView.setAdapter(screenShotAdapter);

        }

        @Override
        protected Void doInBackground(Void... voids) {
            getImages();

            // newest files first
            Collections.sort(fileArrayList, new Comparator<File>() {
                @Override
                public int compare(File file, File t1) {
                    // Descending order: if t1 was modified at 200 and file at 100, this returns a
                    // positive value, so file sorts after the newer t1.
                    return Long.valueOf(t1.lastModified()).compareTo(file.lastModified());
                }
            });
            return null;
        }
    }
}
