/*
 * A Shape that leaves the canvas untouched. It reports zero outer size and height and ignores
 * border and anchor updates.
 */
package app.ui.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.ui.anchor.Anchor;

public class EmptyShape implements Shape {
    @Override
    public void draw(Canvas c, Paint p, int x, int y) {
        // no-op
    }

    @Override
    public void setBorder(int border) {
        // no-op
    }

    @Override
    public int getOuterSize() {
        return 0;
    }

    @Override
    public void updateFromAnchor(Anchor a) {
        // no-op
    }

    @Override
    public int getHeight() {
        return 0;
    }
}
