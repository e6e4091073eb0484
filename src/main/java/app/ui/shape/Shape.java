/*
 * Contract for shapes drawn centred at a point, sized from an Anchor, with an adjustable border.
 */
package app.ui.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.ui.anchor.Anchor;

public interface Shape {
    void draw(Canvas c, Paint p, int x, int y);

    void setBorder(int border);

    int getOuterSize();

    void updateFromAnchor(Anchor a);

    int getHeight();
}
