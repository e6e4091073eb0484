/*
 * Anchors to a view's location in its window. Both methods read that location fresh on each call.
 */
package app.ui.anchor;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class ViewAnchor implements Anchor {
    private final View view;

    public ViewAnchor(View view) {
        this.view = view;
    }

    @Override
    public Rect getBounds() {
        int[] wc = new int[2];
        view.getLocationInWindow(wc);
        // Bounds use the measured size, but getCenter uses the laid-out size, so the two can
        // disagree, for example before layout when getWidth is still 0.
        return new Rect(wc[0], wc[1], wc[0] + view.getMeasuredWidth(), wc[1] + view.getMeasuredHeight());
    }

    @Override
    public Point getCenter() {
        int[] wc = new int[2];
        view.getLocationInWindow(wc);
        int x = wc[0] + view.getWidth() / 2;
        int y = wc[1] + view.getHeight() / 2;
        return new Point(x, y);
    }

    public View getView() {
        return view;
    }
}
