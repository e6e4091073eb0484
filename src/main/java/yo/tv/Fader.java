package yo.tv;

import android.view.View;

/**
 * Grows a view to a given scale when it comes in (fade in) and shrinks it back to its normal
 * size when it goes out, animated over the given time or at once.
 */
final class Fader {
    private final View view;
    private final float scale;
    private final long duration;

    Fader(View view, float scale, long duration) {
        this.view = view;
        this.scale = scale;
        this.duration = duration;
    }

    public void fade(boolean in, boolean immediately) {
        float target = in ? scale : 1f;
        if (immediately) {
            view.setScaleX(target);
            view.setScaleY(target);
            return;
        }
        view.animate().scaleX(target).scaleY(target).setDuration(duration);
    }
}
