/*
 * Shows the privacy policy page in a full-screen WebView, with a progress bar that is hidden once
 * the page finishes loading. onCreate calls ui() to find the views and configure the WebView, then
 * init() to install the page client and load the link.
 */
package dradelia.jakvid.screenshotcapture.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import dradelia.jakvid.screenshotcapture.R;

public class PrivacyPolicyActivity extends Activity {


    private static final String PRIVACY_FILE_NAME = "privacy_policy.html";
    private Context mContext;
    private WebView webview;
    private ProgressBar progress_bar;

    private String link = "https://privacy.example/policy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_privacy_policy);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        mContext = this;
        ui();
        init();
    }

    /**
     * Turns on JavaScript and DOM storage. Enables pinch zoom with the on-screen zoom buttons
     * hidden. Fits wide pages to the screen through the wide viewport and overview mode. Clearing
     * the cache and history before the load means the page is fetched again rather than served
     * from cache.
     */
    private void ui() {
        progress_bar = findViewById(R.id.progress_bar);

        webview = findViewById(R.id.wv_privacy_policy);
        webview.setWebChromeClient(new WebChromeClient());  //to enable alerts on webview
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setAllowFileAccessFromFileURLs(true);
        webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webview.clearCache(true);
        webview.clearHistory();
        webview.getSettings().setAllowContentAccess(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setJavaScriptEnabled(true); // enable javascript
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setScrollbarFadingEnabled(false);
    }

    private void init() {
        // Replaces the plain WebViewClient set in ui(). Navigation still stays inside the WebView,
        // and a finished page now hides the progress bar.
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    progress_bar.setVisibility(View.GONE);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        webview.loadUrl(link);
    }


    /**
     * Public with a single View parameter, the signature an android:onClick layout attribute
     * needs. It closes the activity through the default back handling.
     */
    public void onBack(View view) {
        onBackPressed();
    }
}
