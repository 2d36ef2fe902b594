/*
 * Runs the launch screen. It loads ad settings from shared preferences, tries to refresh them from
 * a remote text file, may ask for ad consent, then shows an ad before opening JAKVID_MainActivity.
 * getOnlineIds ends by calling next() on the main thread, whether the fetch succeeds, fails or is
 * skipped while offline. next() runs the consent check and then goToMain(). goToMain picks either
 * the app-open path, which may wait on a 30-second CountDownTimer, or a one-off interstitial. The
 * branches lead to starting the main activity and finishing this one, some directly and some
 * through an ad callback.
 */
package dradelia.jakvid.screenshotcapture.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import dradelia.jakvid.screenshotcapture.MyApp;
import dradelia.jakvid.screenshotcapture.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SplashActivity extends AppCompatActivity {

    private ConsentSDK consentSDK;
    private long secondsRemaining;
    private CountDownTimer countDownTimer;
    public static int count = -1 ;
    public static int showAd = 0 ;
    int progress = 0;
    SharedPreferences sharedPreferences ;
    /**
     * Public static ad settings that getOnlineIds overwrites, first from the bdcPref preferences
     * and then from the remote file. The initializers hold only until that first read.
     */
    public static String isShowInterestialSplash = "0";
    public static String ads_loading_flg = "1";
    public static String screenshot_preview_banner = "11";
    public static String screenshot_homeback_intertial = "11";
    public static String screenshot_iamgeditsave_intertial = "11";
    public static String fullscreen_preload = "11";
    public static String screenshot_home_native = "11";
    public static String appopenSplash = "11";
    public static String appopen = "11";
    public static String pubid = "11";
    SharedPreferences.Editor myEdit ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = this.getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);
        setContentView(R.layout.activity_splash);

        getOnlineIds();



    }


    private void getOnlineIds(){
        // Every stored key falls back to "11". On a first launch, isShowInterestialSplash
        // therefore becomes "11" rather than its initial "0", so goToMain takes the interstitial
        // branch until a fetched "0" has been saved.
        sharedPreferences = getSharedPreferences("bdcPref", Context.MODE_PRIVATE);
        myEdit = sharedPreferences.edit();
        isShowInterestialSplash = sharedPreferences.getString("isShowInterestialSplash" , "11");
        ads_loading_flg = sharedPreferences.getString("ads_loading_flg" , "11");
        screenshot_preview_banner = sharedPreferences.getString("screenshot_preview_banner" , "11");
        screenshot_homeback_intertial = sharedPreferences.getString("screenshot_homeback_intertial" , "11");
        screenshot_iamgeditsave_intertial = sharedPreferences.getString("screenshot_iamgeditsave_intertial" , "11");
        fullscreen_preload = sharedPreferences.getString("fullscreen_preload" , "11");
        screenshot_home_native = sharedPreferences.getString("screenshot_home_native" , "11");
        appopen = sharedPreferences.getString("appopen" , "11");
        appopenSplash = sharedPreferences.getString("appopenSplash" , "11");
        pubid = sharedPreferences.getString("pubid" , "11");

        // Offline, the fetch is skipped and the cached values are used straight away.
        if(isNetworkAvailable()){
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url("https://config.example/dradelia.jakvid.screenshotcaptureV11.txt")
                        .build();

                // OkHttp runs these callbacks on a background thread, so each path posts next()
                // back with runOnUiThread before anything touches the UI or starts an activity.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        SplashActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                next();

                            }
                        });

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // next() is posted before the throw. The throw leaves the callback without
                        // saving, so the prefs keep their earlier values. The unread body is closed.
                        if (!response.isSuccessful()) {
                            response.close();
                            SplashActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    next();
                                }
                            });
                            throw new IOException("Unexpected code " + response);
                        } else {

                            // The headers are only printed to standard output; nothing else reads
                            // them.
                            Headers responseHeaders = response.headers();
                            for (int i = 0; i < responseHeaders.size(); i++) {
                                System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
                            }
                            String body = response.body().string().trim();
                            body = body.trim();
                            // entries are "key$value", separated by '#'
                            String[] data = body.split("#");
                            for(int i=0;i<data.length;i++){
                                // Example: "appopen$abc#pubid$xyz" sets appopen to "abc" and pubid
                                // to "xyz"; "pubid$" sets it to "". Unknown keys are ignored. If a
                                // key repeats, its last entry wins.
                                switch (data[i].split("\\$")[0].trim()){

                                    case "isShowInterestialSplash":
                                        // Splitting with limit -1 keeps a trailing empty field, so
                                        // index 1 exists even for "key$". A known key written with
                                        // no "$" at all has no index 1 and throws here, which
                                        // skips the saving and the call to next() below.
                                        isShowInterestialSplash = data[i].split("\\$", -1)[1].trim();
                                        break;
                                    case "ads_loading_flg":
                                        ads_loading_flg  = data[i].split("\\$", -1)[1].trim();
                                        break;
                                    case "screenshot_preview_banner":
                                        screenshot_preview_banner = data[i].split("\\$", -1)[1].trim();
                                        break;
                                    case "screenshot_homeback_intertial":
                                        screenshot_homeback_intertial = data[i].split("\\$", -1)[1].trim();
                                        break;
                                    case "screenshot_iamgeditsave_intertial":
                                        screenshot_iamgeditsave_intertial = data[i].split("\\$", -1)[1].trim();
                                        break;
                                    case "fullscreen_preload":
                                        fullscreen_preload = data[i].split("\\$", -1)[1].trim();
                                        break;
                                    case "screenshot_home_native":
                                        screenshot_home_native = data[i].split("\\$", -1)[1].trim();
                                        break;
                                    case "appopen":
                                        appopen = data[i].split("\\$", -1)[1].trim();
                                        break;
                                    case "appopenSplash":
                                        appopenSplash = data[i].split("\\$", -1)[1].trim();
                                        break;
                                    case "pubid":
                                        pubid = data[i].split("\\$", -1)[1].trim();
                                        break;
                                }

                            }

                            // Only a successful response reaches this point. commit writes
                            // synchronously on this background thread, so the values are stored
                            // before next() is posted.
                            myEdit.putString("isShowInterestialSplash" , isShowInterestialSplash);
                            myEdit.putString("ads_loading_flg" , ads_loading_flg);
                            myEdit.putString("screenshot_preview_banner" , screenshot_preview_banner);
                            myEdit.putString("screenshot_homeback_intertial" , screenshot_homeback_intertial);
                            myEdit.putString("screenshot_iamgeditsave_intertial" , screenshot_iamgeditsave_intertial);
                            myEdit.putString("fullscreen_preload" , fullscreen_preload);
                            myEdit.putString("screenshot_home_native" , screenshot_home_native);
                            myEdit.putString("appopen" , appopen);
                            myEdit.putString("appopenSplash" , appopenSplash);
                            Log.e("TAG", "appopen: "+appopen );
                            myEdit.putString("pubid" , pubid);
                            myEdit.commit();


                            SplashActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    next();
                                }
                            });

                        }
                    }
                });
            } catch (Exception e) {
                next();
            }

        } else {
            next();
        }


    }


    /**
     * Asks for consent only when it was never recorded, the device is online and the SDK places
     * the user in the EEA. Otherwise it goes straight to goToMain.
     */
    void next() {
        initConsentSDK(getApplicationContext());
        if (!isConsentDone() && isNetworkAvailable() && ConsentSDK.isUserLocationWithinEea(getApplicationContext())) {
            consentSDK.checkConsent(new ConsentSDK.ConsentCallback() {
                @Override
                public void onResult(boolean hasConsent) {
                    // The check is recorded as done whether or not consent was given, so
                    // isConsentDone stops it from running again. The builder's static dialog is
                    // closed before moving on.
                    setPref();
                    ConsentSDK.Builder.dialog.dismiss();
                    goToMain();
                }
            });
        } else {
            goToMain();
        }
    }

    /**
     * Chooses the ad flow from isShowInterestialSplash: "0" selects the app-open path, and any
     * other value selects the interstitial from loadInterstitial.
     */
    public void goToMain() {
        if (isShowInterestialSplash.equalsIgnoreCase("0")) {

            secondsRemaining = 0;
            // Starts an app-open load only if no ad is ready, so the timer below can poll
            // isAdAvailable while the load runs.
            if (!((MyApp) getApplication()).appOpenAdManager.isAdAvailable()) {
                ((MyApp) getApplication())
                        .appOpenAdManager
                        .loadAd(this);
            }

            // With appopenSplash at its "11" default, no app-open ad is awaited. An interstitial
            // is preloaded through HelperResizer and the main activity opens at once, while the
            // load started above keeps running.
            if(appopenSplash.equalsIgnoreCase("11")){
                HelperResizer.loadInterstitial(this.getApplicationContext());
                startActivity(new Intent(SplashActivity.this , JAKVID_MainActivity.class));
                finish();
                return;
            }

            // Otherwise it waits up to 30 seconds for the app-open ad.
            createTimer(30);
        } else {
            loadInterstitial();

        }
    }


    /**
     * Polls once a second for at most the given number of seconds. A tick opens the main activity
     * directly if the network is gone, or shows the app-open ad as soon as one is available.
     * onFinish still tries to show an ad when time runs out.
     */
    private void createTimer(long seconds) {

        countDownTimer = new CountDownTimer(seconds * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up to whole seconds. The first tick arrives with about 29,990 ms left,
                // giving 30, which is not below 30, so it does nothing. The first tick that can
                // act is the second one, with 29.
                secondsRemaining = (millisUntilFinished / 1000) + 1;
                if (secondsRemaining < seconds && !isNetworkAvailable()) {

                    MyApp.needToShow = false;
                    HelperResizer.loadInterstitial(SplashActivity.this.getApplicationContext());
                    Intent intent = new Intent(SplashActivity.this, JAKVID_MainActivity.class);
                    startActivity(intent);
                    finish();
                    // cancel stops further ticks and keeps onFinish from running after the
                    // activity has finished.
                    cancel();
                } else if (secondsRemaining < seconds && ((MyApp) getApplication()).appOpenAdManager.isAdAvailable()) {
                    Application application = getApplication();

                    if (!(application instanceof MyApp)) {
                        MyApp.needToShow = false;
                        HelperResizer.loadInterstitial(SplashActivity.this.getApplicationContext());
                        Intent intent = new Intent(SplashActivity.this, JAKVID_MainActivity.class);
                        startActivity(intent);
                        finish();
                        cancel();
                        return;
                    }

                    ((MyApp) application).showAdIfAvailable(
                            SplashActivity.this,
                            new MyApp.OnShowAdCompleteListener() {
                                @Override
                                public void onShowAdComplete() {
                                    MyApp.needToShow = false;
                                    HelperResizer.loadInterstitial(SplashActivity.this.getApplicationContext());
                                    Intent intent = new Intent(SplashActivity.this, JAKVID_MainActivity.class);
                                    startActivity(intent);
                                    finish();


                                }
                            });
                    // Cancelled right after the show request, so no later tick or onFinish shows a
                    // second ad or starts the main activity again.
                    cancel();
                }


            }

            // Reached after the full wait without an early exit. It still asks MyApp to show an ad
            // and leaves opening the main activity to the completion listener.
            @Override
            public void onFinish() {
                secondsRemaining = 0;
                Application application = getApplication();

                if (!(application instanceof MyApp)) {
                    MyApp.needToShow = false;

                    HelperResizer.loadInterstitial(SplashActivity.this.getApplicationContext());
                    Intent intent = new Intent(SplashActivity.this, JAKVID_MainActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }

                ((MyApp) application).showAdIfAvailable(
                        SplashActivity.this,
                        new MyApp.OnShowAdCompleteListener() {
                            @Override
                            public void onShowAdComplete() {
                                MyApp.needToShow = false;
                                HelperResizer.loadInterstitial(SplashActivity.this.getApplicationContext());
                                Intent intent = new Intent(SplashActivity.this, JAKVID_MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
            }
        }.start();

    }

    /**
     * A splash left before its app-open wait ends opens nothing later.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * True only with an active, connected network. It is checked before the fetch, in next() and
     * on each timer tick.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }


    /**
     * Built on each next() call with the pubid current at that moment, so a pubid saved by a
     * successful fetch is already in use.
     */
    private void initConsentSDK(Context context) {
        consentSDK = new ConsentSDK.Builder(this)
                .addCustomLogTag("CUSTOM_TAG")
                .addPublisherId(pubid)
                .build();
    }

    /**
     * The consent flag lives in its own consentpreff file, apart from the ad settings in bdcPref.
     */
    void setPref() {
        SharedPreferences sp;
        SharedPreferences.Editor editor;

        sp = getSharedPreferences("consentpreff", MODE_PRIVATE);
        editor = sp.edit();
        editor.putBoolean("isDone", true);
        editor.apply();
    }

    /**
     * False until setPref has run once, so next() repeats the consent check on each launch until
     * then.
     */
    boolean isConsentDone() {
        SharedPreferences sp;
        sp = getSharedPreferences("consentpreff", MODE_PRIVATE);
        return sp.getBoolean("isDone", false);
    }


    /**
     * Loads an interstitial with screenshot_iamgeditsave_intertial as its ad unit id and shows it
     * as soon as it loads. The main activity opens when the ad is dismissed, fails to show or
     * fails to load.
     */
    private void loadInterstitial() {
        InterstitialAd.load(this,
                screenshot_iamgeditsave_intertial,
                ConsentSDK.getAdRequest(this), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {

                        interstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        MyApp.needToShow = false;
                                        Intent intent = new Intent(SplashActivity.this, JAKVID_MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                        MyApp.needToShow = false;
                                        Intent intent = new Intent(SplashActivity.this, JAKVID_MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {

                                    }
                                });
                        // needToShow is set true just before the interstitial shows. Both the
                        // dismissal and the show-failure callbacks set it back to false before the
                        // main activity starts.
                        MyApp.needToShow = true;
                        interstitialAd.show(SplashActivity.this);
                    }

                    // A load failure leaves needToShow unchanged and opens the main activity
                    // without waiting.
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Intent intent = new Intent(SplashActivity.this, JAKVID_MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
    }


}
