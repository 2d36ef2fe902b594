/*
 * Screen-recording settings screen that starts and stops MyScreenRecorderService and lists earlier
 * recordings. The start button asks the system for screen-capture consent under request code
 * 12345. onActivityResult stores the granted data in static JAKVID_Constants fields and starts the
 * service, then setServiceButton redraws the toggle from whether the service is running. Audio and
 * notification choices go to the "MyPrefs" preferences when toggled, and spinner choices are
 * written in onPause. onResume rescans two recording folders in a background AsyncTask and shows
 * them newest first. A second path through HBRecorder uses SCREEN_RECORD_REQUEST_CODE, and a
 * banner ad is loaded at creation.
 */
package dradelia.jakvid.screenshotcapture.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import dradelia.hbisoft.hbrecorder.HBRecorder;
import dradelia.hbisoft.hbrecorder.HBRecorderListener;
import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.adapter.JAKVID_ScreenRecordingAdapter;
import dradelia.jakvid.screenshotcapture.newService.MyScreenRecorderService;
import dradelia.jakvid.screenshotcapture.newService.ScreenRecorderClicked;
import dradelia.jakvid.screenshotcapture.utility.JAKVID_Constants;
import dradelia.jakvid.screenshotcapture.utility.JAKVID_FileUtils;
import dradelia.jakvid.screenshotcapture.utility.Utils;
import dradelia.jakvid.screenshotcapture.view.JAKVID_NamedSpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class JAKVID_ScreenRecordingActivity extends AppCompatActivity implements HBRecorderListener {

    private static final int PERMISSION_REQ_ID_RECORD_AUDIO = 22;
    private static final int PERMISSION_REQ_ID_WRITE_EXTERNAL_STORAGE = 23;
    /**
     * Separates results meant for HBRecorder from the service path's code 12345 in
     * onActivityResult.
     */
    private static final int SCREEN_RECORD_REQUEST_CODE = 777;
    private boolean hasPermissions = false;
    ImageView startbtn;
    JAKVID_ScreenRecordingAdapter screenRecordingAdapter;
    RecyclerView screenRecordingRecyclerView;
    // HBRecorder
    HBRecorder hbRecorder;
    boolean wasHDSelected = true;
    /**
     * Passed to hbRecorder.isAudioEnabled before an HBRecorder start. It changes only through the
     * audio checkbox listener.
     */
    boolean isAudioEnabled = true;
    boolean isNotificationsEnabled = false;
    public static final String MyPREFERENCES = "MyPrefs";
    SharedPreferences sharedpreferences;
    private RadioGroup radioGroup;
    private CheckBox recordAudioCheckBox;
    private CheckBox notificationCheckbox;
    /**
     * Static, so it is shared by every instance. It is set to 1 on each onResume.
     */
    public static int showAds;
    /**
     * Replaced with a new list on every background scan and handed to a new adapter in
     * onPostExecute.
     */
    public ArrayList<File> fileArrayList = new ArrayList<>();
    private long mLastClickTime = 0;

    public JAKVID_NamedSpinner mVideoEncoder;
    public JAKVID_NamedSpinner mVideoResolution;
    public JAKVID_NamedSpinner mVideoFrameRate;
    public JAKVID_NamedSpinner mVideoBitRate;

    SwitchCompat custom_settings_switch;
    private AdView adViewFB_banner;
    LinearLayout LinearLayoutadContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jakvid_activity_screen_recording);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        loadBannerFB();

        // HBRecorder is only created on Lollipop or later. It writes to a "Screen Recorder" folder
        // under the app storage path, with 128000 bps audio sampled at 44100 Hz.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hbRecorder = new HBRecorder(getApplicationContext(), this);
            hbRecorder.setOutputPath(Utils.getAppStorageStringPath(this) + File.separator + "Screen Recorder");

            hbRecorder.setAudioBitrate(128000);
            hbRecorder.setAudioSamplingRate(44100);
        }
        new JAKVID_FileUtils(this);

        startbtn = findViewById(R.id.button_start);
        radioGroup = findViewById(R.id.radio_group);
        recordAudioCheckBox = findViewById(R.id.audio_check_box);
        notificationCheckbox = findViewById(R.id.notification_check_box);
        custom_settings_switch = findViewById(R.id.custom_settings_switch);
        screenRecordingRecyclerView = findViewById(R.id.screenRecordingRecyclerView);
        mVideoEncoder = findViewById(R.id.encoder);
        mVideoResolution = findViewById(R.id.resolution);
        mVideoFrameRate = findViewById(R.id.frameRate);
        mVideoBitRate = findViewById(R.id.bitRate);


        // setServiceButton, called further down in onCreate, sets the toggle image again from the
        // service state and overrides this one.
        if (hbRecorder.isBusyRecording()) {
            startbtn.setImageResource(R.drawable.on_toggle);
        }
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Debounce: a tap less than HelperResizer.MIN_CLICK_INTERVAL milliseconds after the
                // previous accepted tap is ignored.
                if (SystemClock.elapsedRealtime() - mLastClickTime < HelperResizer.MIN_CLICK_INTERVAL) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                finish();
            }
        });

        // Reads the positions stored under each spinner's resource entry name in the default
        // preferences. Spinners with no stored value keep their default.
        restoreSelections(new JAKVID_NamedSpinner[]{mVideoEncoder, mVideoResolution, mVideoFrameRate, mVideoBitRate});

        /* Shared preferences holding the audio and notification settings */
        sharedpreferences = getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // Stored values are 1 for checked and 2 for unchecked. With no stored value, notifications
        // start unchecked (-1) and audio starts checked (1). The listeners are attached after
        // these setChecked calls, so restoring the state neither fires them nor changes the
        // boolean fields.
        int notificationPref = sharedpreferences.getInt("floatingPref", -1);
        int audiopref = sharedpreferences.getInt("audioPref", 1);

        if (notificationPref == 1) {
            notificationCheckbox.setChecked(true);
        } else {
            notificationCheckbox.setChecked(false);
        }
        if (audiopref == 1) {
            recordAudioCheckBox.setChecked(true);
        } else {
            recordAudioCheckBox.setChecked(false);
        }

        // Keeps isAudioEnabled and "audioPref" in step with the checkbox, writing 1 when checked
        // and 2 when unchecked.
        recordAudioCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    isAudioEnabled = true;
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putInt("audioPref", 1);
                    editor.apply();
                } else {
                    isAudioEnabled = false;

                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putInt("audioPref", 2);
                    editor.apply();
                }
            }
        });

        notificationCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                isNotificationsEnabled = b;
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putInt("floatingPref", b ? 1 : 2);
                editor.apply();
            }
        });


        setServiceButton();
        startbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored while ScreenRecorderClicked reports that a recording is in
                // progress.
                if (ScreenRecorderClicked.isRecordingScreen()) {
                    return;
                }

                // The button acts as a toggle. A running service is stopped and the image is
                // updated at once. Otherwise capture consent is requested, and the service starts
                // only once the result arrives.
                if (Utils.isMyServiceRunning(JAKVID_ScreenRecordingActivity.this, MyScreenRecorderService.class)) {
                    Intent intent = new Intent(getApplicationContext(), MyScreenRecorderService.class);
                    stopService(intent);
                    setServiceButton();
                } else {
                    MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                    Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
                    // The result comes back in onActivityResult under 12345, the branch that
                    // starts MyScreenRecorderService.
                    startActivityForResult(captureIntent, 12345);
                }

            }
        });


        // The callback handed to the service stops it if it is still running and redraws the
        // toggle. The lambda keeps a reference to this activity.
        MyScreenRecorderService.setUpdateListener(() -> {
            if (Utils.isMyServiceRunning(this, MyScreenRecorderService.class)) {
                Intent i = new Intent(getApplicationContext(), MyScreenRecorderService.class);
                stopService(i);
            }
            setServiceButton();
        });

    }

    /**
     * The image is derived purely from whether MyScreenRecorderService is running, so each start
     * or stop path calls this afterwards.
     */
    private void setServiceButton() {
        boolean isRunning = Utils.isMyServiceRunning(this, MyScreenRecorderService.class);
        int switchBgResource = isRunning ? R.drawable.on_toggle : R.drawable.off_toggle;
        startbtn.setImageResource(switchBgResource);
    }

    @Override
    public void HBRecorderOnStart() {
    }

    private void showLongToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void HBRecorderOnComplete() {
        showLongToast("Saved Successfully");
    }

    /**
     * Restores every given spinner from the default preferences. This is the reverse of the
     * entry-name half of saveSelections.
     */
    public void restoreSelections(JAKVID_NamedSpinner... spinners) {


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        for (JAKVID_NamedSpinner spinner : spinners) {
            restoreSelectionFromPreferences(prefs, spinner);
        }

    }

    /**
     * Positions are written twice: under fixed keys such as "videoResolution" in "MyPrefs", where
     * ScreenRecorderClicked reads them, and under each spinner's resource entry name in the
     * default preferences. restoreSelections reads only the entry-name keys.
     */
    public void saveSelections() {


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        SharedPreferences.Editor recorderEditor = sharedpreferences.edit();
        recorderEditor.putInt("videoResolution", mVideoResolution.getSelectedItemPosition());
        recorderEditor.putInt("videoBitRate", mVideoBitRate.getSelectedItemPosition());
        recorderEditor.putInt("videoFps", mVideoFrameRate.getSelectedItemPosition());
        recorderEditor.putInt("videoEncoder", mVideoEncoder.getSelectedItemPosition());
        recorderEditor.apply();
        JAKVID_NamedSpinner[] spinners = {mVideoEncoder, mVideoResolution, mVideoFrameRate, mVideoBitRate};
        for (JAKVID_NamedSpinner spinner : spinners) {
            saveSelectionToPreferences(editor, spinner);
        }
        editor.putBoolean(getResources().getResourceEntryName(recordAudioCheckBox.getId()), recordAudioCheckBox.isChecked());
        editor.apply();

    }

    /**
     * The key is the view's resource entry name, so it changes only if the layout id changes. A
     * position below 0, meaning nothing is selected, is not written, and the earlier stored value
     * stays.
     */
    public void saveSelectionToPreferences(SharedPreferences.Editor editor, JAKVID_NamedSpinner sp) {
        int id = sp.getId();
        String key = getResources().getResourceEntryName(id);
        int pos = sp.getSelectedItemPosition();
        if (pos >= 0) {
            editor.putInt(key, pos);
        }
    }

    /**
     * A missing key yields -1, and the spinner is left alone. A spinner without an adapter is also
     * skipped, because there is nothing to select.
     */
    public void restoreSelectionFromPreferences(SharedPreferences prefs, JAKVID_NamedSpinner sp) {
        int id = sp.getId();
        String key = getResources().getResourceEntryName(id);
        int pos = prefs.getInt(key, -1);
        if (pos >= 0 && sp.getAdapter() != null) {
            sp.setSelectedPosition(pos);
        }
    }


    /**
     * Both branches ask for capture consent under SCREEN_RECORD_REQUEST_CODE and switch the button
     * to the stop image. The only difference is that the custom-settings branch first calls
     * enableCustomSettings on the recorder.
     */
    private void startRecordingScreen() {
        if (custom_settings_switch.isChecked()) {
            hbRecorder.enableCustomSettings();

            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent permissionIntent = mediaProjectionManager != null ? mediaProjectionManager.createScreenCaptureIntent() : null;
            startActivityForResult(permissionIntent, SCREEN_RECORD_REQUEST_CODE);
            startbtn.setImageResource(R.drawable.stoprecording);
        } else {
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent permissionIntent = mediaProjectionManager != null ? mediaProjectionManager.createScreenCaptureIntent() : null;
            startActivityForResult(permissionIntent, SCREEN_RECORD_REQUEST_CODE);
            startbtn.setImageResource(R.drawable.stoprecording);
        }
    }

    //Check for required permissions
    private boolean checkSelfPermission(String permission, int permissionRequestID) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, permissionRequestID);
            return false;
        }
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The two request codes lead to two recording paths: HBRecorder in this activity, or
        // MyScreenRecorderService.
        if (requestCode == SCREEN_RECORD_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                //Start screen recording
                hbRecorder.isAudioEnabled(isAudioEnabled);
                setResolution();
                hbRecorder.startScreenRecording(data, resultCode, this);
            }
        } else if (requestCode == 12345) {
            if (resultCode == RESULT_OK) {
                Bundle getPlayIntent = new Bundle();
                getPlayIntent.putParcelable("data", data);
                // The projection data and result code are kept in static JAKVID_Constants fields.
                // The service Intent below carries no extras.
                JAKVID_Constants.dataIntent = data;
                JAKVID_Constants.resultCode = resultCode;

                // start the recorder service with the granted projection data
                Intent i = new Intent(getApplicationContext(), MyScreenRecorderService.class);
                startService(i);
                setServiceButton();

            }
        }
    }

    /* Applies the selected resolution to the recorder */
    public void setResolution() {
        // The spinner position is matched as a string, so position 1 becomes "1" and selects
        // 1920x1080. Any other position, including -1, leaves the recorder's dimensions as they
        // were.
        switch (String.valueOf(mVideoResolution.getSelectedItemPosition())) {
            case "0":
                hbRecorder.setScreenDimensions(1280, 720);
                break;
            case "1":
                hbRecorder.setScreenDimensions(1920, 1080);
                break;
            case "2":
                hbRecorder.setScreenDimensions(426, 240);
                break;
            case "3":
                hbRecorder.setScreenDimensions(640, 360);
                break;
            case "4":
                hbRecorder.setScreenDimensions(854, 480);
                break;
        }
    }

    @Override
    public void HBRecorderOnError(int errorCode, String reason) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Spinner and audio selections are persisted whenever the screen is left, so a recording
        // started from the floating control or the notification uses them; onCreate reads them
        // back.
        saveSelections();
    }


    @Override
    public void onResume() {
        super.onResume();
        showAds = 1;
        // The scan runs in the background. Until it finishes, the notifyDataSetChanged below only
        // refreshes the previous adapter.
        new dataloader().execute();
        if (screenRecordingAdapter != null) {
            screenRecordingAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends every entry of the folder, subdirectories included, to fileArrayList. A missing
     * folder or a null listing adds nothing.
     */
    public void getVideo(File file) {
        if (file.exists()) {

            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    Log.e("PATH", f.getAbsolutePath());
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

            // Runs on the main thread and replaces the adapter with one over the freshly scanned
            // list. No layout manager is set here.
            screenRecordingAdapter = new JAKVID_ScreenRecordingAdapter(fileArrayList, JAKVID_ScreenRecordingActivity.this);
            screenRecordingRecyclerView.setAdapter(screenRecordingAdapter);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Two folders are scanned: a "Screen Recordings" folder under the app name at the
            // external storage root, and one under the path string inside the shared Movies
            // directory.
            File filesDir = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/Screen Recordings");
            File filesDir1 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + getString(R.string.path), "Screen Recordings");
            // A fresh list is filled on every scan, so repeated resumes do not duplicate entries
            // and the adapter on screen never sees the one it shows change.
            fileArrayList = new ArrayList<>();
            getVideo(filesDir);
            getVideo(filesDir1);
            // newest recordings first
            Collections.sort(fileArrayList, new Comparator<File>() {
                @Override
                public int compare(File file, File t1) {
                    // Descending order: a file modified at 500 sorts before one modified at 300,
                    // because Long.compare(500, 300) is positive when the older file is the first
                    // argument.
                    return Long.compare(t1.lastModified(), file.lastModified());
                }
            });
            return null;
        }
    }

    /* To load banner ads Facebook*/
    private void loadBannerFB() {
        // The banner uses the placement id from the fb_banner_screenRecord_id string with a 50dp
        // height. Its container is made visible and the view is added before loadAd, so the ad has
        // a place to render when it arrives.
        adViewFB_banner = new AdView(this, getString(R.string.fb_banner_screenRecord_id), AdSize.BANNER_HEIGHT_50);
        LinearLayoutadContainer = findViewById(R.id.banner_container);
        LinearLayoutadContainer.setVisibility(View.VISIBLE);
        LinearLayoutadContainer.addView(adViewFB_banner);
        adViewFB_banner.loadAd();

    }


}
