/*
 * Runs the screenshot settings screen: it restores the service switch, the overlay checkbox and
 * three option labels from the "ss" preferences, and writes each change back through one shared
 * editor. Turning the switch on asks the system for screen-capture consent first, and
 * onActivityResult either starts the floating service with that consent or turns the switch back
 * off. Each option label opens showPopup, whose adapter saves the tapped string under the label's
 * key, updates the label and calls back so a registered service can react. The creation button may
 * show an interstitial ad and then opens MyImageCreationActivity, and the screenshot service can
 * call update() to switch the screen off.
 */
package dradelia.jakvid.screenshotcapture.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import dradelia.jakvid.screenshotcapture.MyApp;
import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.service.JAKVID_ScreenShotService;
import dradelia.jakvid.screenshotcapture.service.SCREENTOUCH_ScreenShotFloatingService;
import dradelia.jakvid.screenshotcapture.utility.JAKVID_Constants;
import dradelia.jakvid.screenshotcapture.utility.JAKVID_FileUtils;
import dradelia.jakvid.screenshotcapture.utility.Utl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class JAKVID_ScreenShotActivity extends AppCompatActivity implements JAKVID_ScreenShotService.updateViewListener {

    LinearLayout LinearLayoutadContainer;
    private AdView adViewFB_banner;
    TextView overlayIconSizeDetailTextView, imageFileFormatDetailTextView, imageFileQualityDetailTextView;
    CheckBox showOverlayIconCheckBox;
    /**
     * Public static, so it refers to the view of whichever instance of this activity ran onCreate
     * most recently.
     */
    public static ImageView start;
    /**
     * Assigned only when the switch is turned on, just before the consent intent is requested.
     */
    private MediaProjectionManager mMediaProjectManager;
    /**
     * Both are set in onCreate and reused by every listener and by the adapter; each write is
     * followed by apply(), which saves asynchronously.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    /**
     * Holds the dialog from the latest showPopup call; a row click dismisses whatever this field
     * holds at that moment.
     */
    Dialog popupDialog;
    public ArrayList<File> fileArrayList = new ArrayList<>();
    /**
     * This is shared by the back and myCreation buttons, so a tap on either one blocks both for
     * HelperResizer.MIN_CLICK_INTERVAL milliseconds.
     */
    private long mLastClickTime = 0;


    /**
     * The preferences and editor are set before any listener is attached, because the listeners
     * write through the editor as soon as they fire.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jakvid_activity_screen_shot);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // This needs setContentView to have run already, because it looks up banner_container in
        // the layout.
        loadBannerFB();
        preferences = getSharedPreferences("ss", MODE_PRIVATE);
        editor = preferences.edit();
        // The instance is not kept, so only the work done by its constructor matters here.
        new JAKVID_FileUtils(this);
        start = findViewById(R.id.start);
        showOverlayIconCheckBox = findViewById(R.id.showOverlayIconCheckBox);
        overlayIconSizeDetailTextView = findViewById(R.id.overlayIconSizeDetailTextView);
        imageFileFormatDetailTextView = findViewById(R.id.imageFileFormatDetailTextView);
        imageFileQualityDetailTextView = findViewById(R.id.imageFileQualityDetailTextView);
        // The static JAKVID_Constants.isServiceOn is what the switch handler and update() read, so
        // it is set to match the stored value and the button picture; a missing key counts as off.
        if (preferences.getBoolean("isServiceOn", false)) {
            start.setImageResource(R.drawable.on_button);
            JAKVID_Constants.isServiceOn = true;
        } else {
            start.setImageResource(R.drawable.off_button);
            JAKVID_Constants.isServiceOn = false;
        }
        // The checkbox is restored before its listener is attached further down, so restoring it
        // neither writes the preference back nor calls the service. A missing key counts as
        // checked.
        if (preferences.getBoolean("showOverlay", true)) {
            showOverlayIconCheckBox.setChecked(true);
        } else {
            showOverlayIconCheckBox.setChecked(false);
        }
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops repeat taps that land within HelperResizer.MIN_CLICK_INTERVAL ms of the last
                // accepted one. elapsedRealtime keeps counting during sleep and ignores wall-clock
                // changes.
                if (SystemClock.elapsedRealtime() - mLastClickTime < HelperResizer.MIN_CLICK_INTERVAL) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                finish();
            }
        });
        // When a key is missing, the labels show "Medium", "jpeg" and "100%". The adapter later
        // writes the same keys through its pref argument.
        overlayIconSizeDetailTextView.setText(preferences.getString("iconSize", "Medium"));
        imageFileFormatDetailTextView.setText(preferences.getString("imageFormat", "jpeg"));
        imageFileQualityDetailTextView.setText(preferences.getString("imageQuality", "100%"));
        overlayIconSizeDetailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each label passes its own preference key and itself, so the popup writes to the
                // matching preference and label.
                showPopup(getResources().getStringArray(R.array.iconSize), "iconSize", overlayIconSizeDetailTextView);
            }
        });
        imageFileFormatDetailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(getResources().getStringArray(R.array.imageFormat), "imageFormat", imageFileFormatDetailTextView);
            }
        });
        imageFileQualityDetailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopup(getResources().getStringArray(R.array.imageQuality), "imageQuality", imageFileQualityDetailTextView);
            }
        });
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning off stops the floating service and saves false. Turning on sets the
                // flag, the picture and the stored value before consent is known, and
                // onActivityResult reverses all three if the user refuses; 12345 is the request
                // code matched there.
                if (JAKVID_Constants.isServiceOn) {
                    stopService(new Intent(getApplicationContext(), SCREENTOUCH_ScreenShotFloatingService.class));
                    start.setImageResource(R.drawable.off_button);
                    JAKVID_Constants.isServiceOn = false;
                    editor.putBoolean("isServiceOn", false);
                    editor.apply();
                } else {
                    start.setImageResource(R.drawable.on_button);
                    JAKVID_Constants.isServiceOn = true;
                    editor.putBoolean("isServiceOn", true);
                    editor.apply();
                    mMediaProjectManager = (MediaProjectionManager) getSystemService(
                            Context.MEDIA_PROJECTION_SERVICE);
                    startActivityForResult(
                            mMediaProjectManager.createScreenCaptureIntent(), 12345);
                }
            }
        });
        showOverlayIconCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The new state is saved first so that setOverLayMode, when a config object
                // exists, can read it; the null check skips the call when getConfigChange()
                // returns null.
                if (b) {
                    editor.putBoolean("showOverlay", true);
                } else {
                    editor.putBoolean("showOverlay", false);
                }
                editor.apply();
                if (JAKVID_ScreenShotService.getConfigChange() != null) {
                    JAKVID_ScreenShotService.getConfigChange().setOverLayMode();
                }
            }
        });
        // Registers this instance as the listener whose update() the screenshot service can call.
        JAKVID_ScreenShotService.setUpdateListener(this);
        Utl.SetUILinear(this, findViewById(R.id.myCreation), 1010, 180);
        findViewById(R.id.myCreation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < HelperResizer.MIN_CLICK_INTERVAL) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                try {
                    // There are three paths: a preloaded HelperResizer.interstitialAd is shown;
                    // otherwise, when the ad id string is not "11" and ads_loading_flg is "1", a
                    // fresh ad is loaded behind a progress dialog; otherwise the activity opens at
                    // once.
                    if (HelperResizer.interstitialAd != null && !SplashActivity.screenshot_iamgeditsave_intertial.equalsIgnoreCase("11")) {
                        // needToShow stays true while a full-screen ad is up, and the dismiss and
                        // show-failure callbacks set it back to false.
                        MyApp.needToShow = true;
                        HelperResizer.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                MyApp.needToShow = false;
                                HelperResizer.loadInterstitial(getApplicationContext());
                                startActivity(new Intent(JAKVID_ScreenShotActivity.this, MyImageCreationActivity.class));
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(final AdError adError) {
                                MyApp.needToShow = false;
                                HelperResizer.loadInterstitial(getApplicationContext());
                                startActivity(new Intent(JAKVID_ScreenShotActivity.this, MyImageCreationActivity.class));
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // The shared field is cleared once the ad appears, so a later tap
                                // does not reuse the same ad object and takes another branch until
                                // the field is filled again.
                                HelperResizer.interstitialAd = null;
                            }
                        });
                        HelperResizer.interstitialAd.show(JAKVID_ScreenShotActivity.this);
                    } else {
                        if (!SplashActivity.screenshot_iamgeditsave_intertial.equalsIgnoreCase("11") && SplashActivity.ads_loading_flg.equalsIgnoreCase("1")) {
                            // The dialog cannot be cancelled, so the user waits for the load; each
                            // of the two load callbacks dismisses it.
                            final ProgressDialog progressDialog = new ProgressDialog(JAKVID_ScreenShotActivity.this);
                            progressDialog.setCancelable(false);
                            progressDialog.setMessage("Showing Ads...");
                            progressDialog.show();
                            AdRequest adRequest = ConsentSDK.getAdRequest(JAKVID_ScreenShotActivity.this);
                            InterstitialAd.load(
                                    JAKVID_ScreenShotActivity.this,
                                    SplashActivity.screenshot_iamgeditsave_intertial,
                                    adRequest,
                                    new InterstitialAdLoadCallback() {
                                        @Override
                                        public void onAdLoaded(InterstitialAd interstitialAd) {

                                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                                @Override
                                                public void onAdDismissedFullScreenContent() {
                                                    MyApp.needToShow = false;
                                                    HelperResizer.loadInterstitial(getApplicationContext());
                                                    startActivity(new Intent(JAKVID_ScreenShotActivity.this, MyImageCreationActivity.class));
                                                }

                                                @Override
                                                public void onAdFailedToShowFullScreenContent(final AdError adError) {
                                                    MyApp.needToShow = false;
                                                    HelperResizer.loadInterstitial(getApplicationContext());
                                                    startActivity(new Intent(JAKVID_ScreenShotActivity.this, MyImageCreationActivity.class));
                                                }

                                                @Override
                                                public void onAdShowedFullScreenContent() {

                                                }
                                            });
                                            // The flag is set before show(), as in the
                                            // preloaded-ad branch, and cleared in the dismiss and
                                            // show-failure callbacks.
                                            MyApp.needToShow = true;
                                            interstitialAd.show(JAKVID_ScreenShotActivity.this);
                                            if (progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                        }

                                        @Override
                                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                                            // When loading fails, the dialog is closed, another
                                            // shared ad is requested and the creation screen opens
                                            // anyway.
                                            if (progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                            HelperResizer.loadInterstitial(getApplicationContext());

                                            startActivity(new Intent(JAKVID_ScreenShotActivity.this, MyImageCreationActivity.class));
                                        }
                                    });
                        } else {
                            // This is reached when the id string is "11" or ads_loading_flg is not
                            // "1"; no ad is shown.
                            HelperResizer.loadInterstitial(getApplicationContext());
                            startActivity(new Intent(JAKVID_ScreenShotActivity.this, MyImageCreationActivity.class));
                        }
                    }
                } catch (Exception ex) {
                    // Any exception thrown above leads to the same navigation as when no ad is
                    // shown.
                    HelperResizer.loadInterstitial(getApplicationContext());
                    startActivity(new Intent(JAKVID_ScreenShotActivity.this, MyImageCreationActivity.class));
                }
            }
        });
    }

    /**
     * The service calls this through updateViewListener. It does nothing when the flag is already
     * off; otherwise it stops JAKVID_ScreenShotService, shows the off picture and saves false.
     */
    @Override
    public void update() {
        if (JAKVID_Constants.isServiceOn) {
            stopService(new Intent(getApplicationContext(), JAKVID_ScreenShotService.class));
            start.setImageResource(R.drawable.off_button);
            JAKVID_Constants.isServiceOn = false;
            editor.putBoolean("isServiceOn", false);
            editor.apply();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Copies the options into a list, builds a new dialog on each call and shows it before the
     * adapter is attached. For example, the quality label passes the imageQuality array, the key
     * "imageQuality" and itself.
     */
    public void showPopup(String[] stringList, final String pref, final TextView textView) {
        final ArrayList<String> myList = new ArrayList<>();
        myList.addAll(Arrays.asList(stringList));
        popupDialog = new Dialog(this);
        popupDialog.setContentView(R.layout.jakvid_settings_popup);
        RecyclerView recyclerView = popupDialog.findViewById(R.id.popupRecycler);
        popupDialog.show();
        // The window is null-checked before its background is made transparent, so only the
        // layout's own drawing shows.
        if (popupDialog.getWindow() != null) {
            popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        PopupDialogAdapter adapter = new PopupDialogAdapter(myList, pref, textView, new Callback() {
            @Override
            public void itemClicked(String size) {
                // Of the three labels, only the icon-size one triggers a service call (setSize); a
                // new format or quality is only saved by the adapter.
                if (JAKVID_ScreenShotService.getConfigChange() != null) {
                    if (textView.getId() == R.id.overlayIconSizeDetailTextView) {
                        JAKVID_ScreenShotService.getConfigChange().setSize();
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 12345) {
            // Any result but RESULT_OK leaves the service unstarted and turns the start button and
            // its flag back off.
            if (resultCode != RESULT_OK) {
                start.setImageResource(R.drawable.off_button);
                JAKVID_Constants.isServiceOn = false;
                editor.putBoolean("isServiceOn", false);
                editor.apply();
                return;
            }
            // The consent result code and intent are passed to the floating service as the
            // "resultcode" and "intentdata" extras.
            Intent intent = new Intent(this, SCREENTOUCH_ScreenShotFloatingService.class);
            intent.putExtra("resultcode", resultCode);
            intent.putExtra("intentdata", data);
            startService(intent);
        }
    }


    /**
     * Creates a 50-dp-high banner, makes banner_container visible, adds the banner to it and then
     * starts loading the ad.
     */
    private void loadBannerFB() {
        adViewFB_banner = new AdView(this, getString(R.string.fb_banner_screenShot_id), AdSize.BANNER_HEIGHT_50);
        LinearLayoutadContainer = findViewById(R.id.banner_container);
        LinearLayoutadContainer.setVisibility(View.VISIBLE);
        LinearLayoutadContainer.addView(adViewFB_banner);
        adViewFB_banner.loadAd();
    }

    /**
     * An inner class, so its click handler reaches the activity's popupDialog and editor. It shows
     * one row per option string.
     */
    public class PopupDialogAdapter extends RecyclerView.Adapter<PopupDialogAdapter.MyViewHolder> {
        ArrayList<String> myList;
        String pref;
        TextView textView;
        Callback callback;

        public PopupDialogAdapter(ArrayList<String> myList, String pref, TextView textView, Callback callback) {
            this.myList = myList;
            this.pref = pref;
            this.textView = textView;
            this.callback = callback;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.jakvid_popup_dialog_layout, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // The click listener captures this position and uses it to read the same string for
            // the label, the preference and the callback.
            holder.item.setText(myList.get(position));
            holder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed first; then the label is updated, the choice is
                    // saved under pref, and the callback runs last so that it sees the saved
                    // value.
                    popupDialog.dismiss();
                    textView.setText(myList.get(position));
                    editor.putString(pref, myList.get(position));
                    editor.apply();
                    callback.itemClicked(myList.get(position));
                }
            });

        }

        @Override
        public int getItemCount() {
            return myList.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView item;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                item = itemView.findViewById(R.id.item);
            }
        }
    }

    /**
     * Receives the string that was tapped; despite the parameter name, this can be any option, not
     * only a size.
     */
    interface Callback {
        void itemClicked(String size);
    }


}
