package yo.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The view of a NavigationFragment; children (such as a LocationMenuView) reach the fragment
 * through navigationFragment.
 */
public class NavigationView extends FrameLayout {
    public NavigationFragment navigationFragment;

    public NavigationView(Context context) {
        super(context);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
