/*
 * Finds the launcher activity by its label, builds it with Robolectric, and then drives the main
 * looper with Host.idleUntil until the splash starts another activity. That next activity is built
 * with Host.startNext. Its decor view is walked recursively to print each shown TextView, then
 * drawn into a bitmap at its laid-out size and written out as a PNG.
 */
package dradelia.jakvid.screenshotcapture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a device would: the launcher activity runs through the splash to the main
 * screen, which is printed with its texts and saved as target/app-start.png. Robolectric is the
 * device here. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher icon that bears the app's name (the other one is the quick recorder).
        PackageManager pm = app.getPackageManager();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // If several entries share the label, the last one wins. If none matches, launch has no
        // component, and getComponent returns null in the next step.
        for (ResolveInfo entry : pm.queryIntentActivities(launch, 0)) {
            if (entry.loadLabel(pm).toString().equals(app.getString(R.string.app_name))) {
                launch.setClassName(app, entry.activityInfo.name);
            }
        }
        // setup runs create, start and resume and makes the window visible, so the splash's own
        // startup code runs as it would on a device.
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Launched " + splash.getClass().getSimpleName());
        // Waits up to 10 seconds for the splash to start the next screen. Peeking leaves the
        // Intent in place for startNext to take.
        Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Activity screen = Host.startNext();
        System.out.println("On screen: " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        print(root);
        // setup has already laid out the decor view, so its width and height are the emulated
        // screen's size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            // The quality value of 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/app-start.png");
    }

    private static void print(View view) {
        // isShown also checks every ancestor, so text inside a hidden parent is skipped and only
        // visible labels are printed.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
