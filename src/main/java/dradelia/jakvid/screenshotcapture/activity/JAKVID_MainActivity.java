package dradelia.jakvid.screenshotcapture.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import dradelia.jakvid.screenshotcapture.R;
import dradelia.jakvid.screenshotcapture.dialog.DrawOverlayNotSupported;

/**
 * Home screen: opens the screenshot settings, the screen recorder, My Creation and the privacy
 * policy, and asks for what the floating services need.
 */
public class JAKVID_MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jakvid_activity_main);
        open(R.id.screenShot, JAKVID_ScreenShotActivity.class);
        open(R.id.screenRecorder, JAKVID_ScreenRecordingActivity.class);
        open(R.id.myCreation, JAKVID_MyCreationActivity.class);
        open(R.id.privacyPolicy, PrivacyPolicyActivity.class);

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        // The floating buttons draw over other apps, which the user allows on a settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this) && !DrawOverlayNotSupported.isNotificationSupported(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        }
    }

    private void open(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(JAKVID_MainActivity.this, screen));
            }
        });
    }
}
