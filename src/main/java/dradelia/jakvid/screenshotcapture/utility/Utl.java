package dradelia.jakvid.screenshotcapture.utility;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class Utl {

    /**
     * Sizes a view inside a LinearLayout from a 1080 px wide design to this screen's width. For
     * example, 1010 x 180 on a 720 px wide screen gives 673 x 120.
     */
    public static void SetUILinear(Context context, View view, int width, int height) {
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.width = width * screenWidth / 1080;
        params.height = height * screenWidth / 1080;
        view.setLayoutParams(params);
    }
}
