package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * The app's on/off switch row: a label with a switch at its end.
 */
public class YoSwitch extends SwitchCompat {
    public YoSwitch(Context context) {
        super(context);
    }

    public YoSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YoSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
