/*
 * Stateless helpers: the path of a public external storage folder, pixel sizes from a percentage
 * of the display, display density, a check on running services and an on-screen overlap test for
 * two views. The display helpers read Resources.getSystem() metrics on each call, so they use the
 * whole display rather than an activity's window.
 */
package dradelia.jakvid.screenshotcapture.utility

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.res.Resources
import android.os.Environment
import android.util.DisplayMetrics
import android.view.View
import java.text.NumberFormat
import java.util.Locale
import kotlin.jvm.JvmStatic

object Utils {

    private const val APP_PUBLIC_DIR = "Screenshot Capture - Screenshot Easy Touch"


    @JvmStatic
    fun getAppStorageStringPath(context: Context): String {
        // The context is unused; the path is the public external storage root joined with
        // APP_PUBLIC_DIR, and no directory is created here.
        return Environment.getExternalStoragePublicDirectory(APP_PUBLIC_DIR).absolutePath
    }

    @JvmStatic
    fun getDisplayHeightPercent(percent: Float): Int {
        val displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics
        val df = NumberFormat.getInstance(Locale.US)
        df.maximumFractionDigits = 2
        // The ratio is rounded to two decimals with a '.' whatever the device's language, so 37.5
        // becomes "0.38" and a 2000 px tall display gives 760.
        val fixedStringPer = df.format(percent / 100)
        // If the formatted text does not parse as a float, 60% of the height is used instead.
        val value: Float = fixedStringPer.toFloatOrNull() ?: 0.6f
        return (displayMetrics.heightPixels * value).toInt()
    }

    @JvmStatic
    fun getDisplayWidthPercent(percent: Float): Int {
        val displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics
        val df = NumberFormat.getInstance(Locale.US)
        df.maximumFractionDigits = 2
        // A negative percent is clamped to 0, so -10 gives a width of 0; the height variant has no
        // such clamp.
        val fixedValue = if (percent < 0f) {
            0f
        } else {
            percent
        }
        val fixedStringPer = df.format(fixedValue / 100)
        val value: Float = fixedStringPer.toFloatOrNull() ?: 0.6f
        return (displayMetrics.widthPixels * value).toInt()
    }

    @JvmStatic
    fun getDisplayDensity(): Int {
        val displayMetrics: DisplayMetrics = Resources.getSystem().displayMetrics
        return (displayMetrics.densityDpi)
    }

    @JvmStatic
    fun isMyServiceRunning(activity: Activity, serviceClass: Class<*>): Boolean {
        val manager: ActivityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // MAX_VALUE keeps the list from being cut short, and services are matched by fully
        // qualified class name.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun isViewOverlapping(firstView: View, secondView: View): Boolean {
        val location = IntArray(2)
        val location2 = IntArray(2)
        // Measuring with UNSPECIFIED sets measuredWidth and measuredHeight to each view's own
        // wanted size, which can differ from its laid-out size.
        firstView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        firstView.getLocationOnScreen(location)
        secondView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        secondView.getLocationOnScreen(location2)
        // Axis-aligned rectangle intersection of both views in screen coordinates
        return location[0] < location2[0] + secondView.measuredWidth && location[0] + firstView.measuredWidth > location2[0]
                && location[1] < location2[1] + secondView.measuredHeight && location[1] + firstView.measuredHeight > location2[1]
    }
}
