/*
 * Lists the screenshot files kept in two storage folders in a RecyclerView, newest first, under a
 * banner ad. Each onResume starts a dataloader task. Off the main thread, it replaces
 * fileArrayList, fills it through getImages for both folders and sorts it. onPostExecute then
 * wraps that list in a new JAKVID_ScreenShotAdapter on the main thread. The back button is
 * debounced and only finishes the activity, as onBackPressed does.
 */
package dradelia.jakvid.screenshotcapture.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.adapter.JAKVID_ScreenShotAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class MyImageCreationActivity extends AppCompatActivity {

    /**
     * Each scan replaces this list. An adapter keeps the list it was built with, so new results
     * reach the screen only through a new adapter.
     */
    public ArrayList<File> fileArrayList = new ArrayList<>();
    private RecyclerView myCreationRecyclerView;
    private JAKVID_ScreenShotAdapter screenShotAdapter;
    private long mLastClickTime = 0;

    private AdView adViewFB_banner;
    LinearLayout LinearLayoutadContainer ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_my_image_creation);

        loadBannerFB();

        myCreationRecyclerView = findViewById(R.id.myCreationRecyclerView);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Debounce: elapsedRealtime is in milliseconds, so a tap within
                // HelperResizer.MIN_CLICK_INTERVAL ms of the last accepted tap is ignored.
                if ((SystemClock.elapsedRealtime() - mLastClickTime) < HelperResizer.MIN_CLICK_INTERVAL) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
               onBackPressed();
            }
        });
    }

    /**
     * Creates the folder if it is missing, then walks its direct entries. Files under 10 bytes are
     * deleted. Files over 10 bytes are appended unless the same path is already listed. A file of
     * exactly 10 bytes stays on disk but is left out. A null listFiles result, as for an
     * unreadable folder, adds nothing.
     */
    public void getImages(File file) {
        if (!file.exists()) {
            file.mkdirs();
        }
        if (file.exists()) {
            File[] listFile = file.listFiles();
            if (listFile != null) {
                for (File file1 : listFile) {
                    if (file1.length() < 10) {
                        file1.delete();
                    }
                    if (!getFileExtension(file1).equals("null") && file1.length() > 10) {
                        if (!fileArrayList.contains(file1)) {
                            fileArrayList.add(file1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the text after the last dot, or an empty string when there is no dot or the only dot
     * starts the name: "a.b.png" gives "png", while ".nomedia" and "readme" both give "".
     */
    private static String getFileExtension(File file) {
        String name = file.getName();
        if (name.lastIndexOf(".") != -1 && name.lastIndexOf(".") != 0) {
            return name.substring(name.lastIndexOf(".") + 1);
        } else {
            return "";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume rescans. Until that scan posts its result, the old adapter is refreshed
        // against the list it already holds.
        new dataloader().execute();
        if (screenShotAdapter != null) {
            screenShotAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    public class dataloader extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            screenShotAdapter = new JAKVID_ScreenShotAdapter(fileArrayList, MyImageCreationActivity.this);
            myCreationRecyclerView.setAdapter(screenShotAdapter);
        }

        @Override
        protected Void doInBackground(Void... voidS) {
            // The first folder sits at the storage root under the app name, the second under the
            // public Pictures directory and the path string. Both are merged into one list.
            File file = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/ScreenShot");
            File file1 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + getString(R.string.path), "ScreenShot");
            // Every run fills a fresh list before both folders are scanned, so the adapter on
            // screen never sees the one it shows change.
            fileArrayList = new ArrayList<>();
            getImages(file);
            getImages(file1);

            // newest first
            Collections.sort(fileArrayList, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));

            return null;
        }
    }
    /**
     * Adds a 50dp-high banner to banner_container, makes the container visible and starts the ad
     * request. onCreate calls it before the list view is looked up.
     */
    private void loadBannerFB() {
        adViewFB_banner = new AdView(this, getString(R.string.fb_banner_myCreation_id),AdSize.BANNER_HEIGHT_50);
        LinearLayoutadContainer = findViewById(R.id.banner_container);
        LinearLayoutadContainer.setVisibility(View.VISIBLE);
        LinearLayoutadContainer.addView(adViewFB_banner);
        adViewFB_banner.loadAd();
    }


}
