package dradelia.jakvid.screenshotcapture.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A spinner whose saved position is restored by the recorder settings screen.
 */
public class JAKVID_NamedSpinner extends AppCompatSpinner {

    public JAKVID_NamedSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectedPosition(int position) {
        setSelection(position);
    }
}
