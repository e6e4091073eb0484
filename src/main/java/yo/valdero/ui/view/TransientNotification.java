package yo.valdero.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The hint bubble of the sky eraser screens (layout view_transient_notification, text in child
 * id message). The caller runs the fade; showInstantly and showAnimated set the starting alpha.
 */
public class TransientNotification extends FrameLayout {
    public TransientNotification(Context context) {
        super(context);
    }

    public TransientNotification(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fully opaque at once.
     */
    public void showInstantly() {
        setAlpha(1f);
    }

    /**
     * Starts transparent and fades in over 500 ms.
     */
    public void showAnimated() {
        setAlpha(0f);
        animate().alpha(1f).setDuration(500L).start();
    }
}
