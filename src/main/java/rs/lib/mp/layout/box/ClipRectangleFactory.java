/*
 * Builds a new empty Rectangle on each invoke; Box uses its INSTANCE as a lazy initializer, so a
 * clip rectangle is only allocated once clipping first validates.
 */
package rs.lib.mp.layout.box;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import rs.lib.mp.display.Rectangle;

final class ClipRectangleFactory extends Lambda<Rectangle> implements Function0<Rectangle> {
    public static final ClipRectangleFactory INSTANCE = new ClipRectangleFactory();

    ClipRectangleFactory() {
        super(0);
    }

    @Override
    public final Rectangle invoke() {
        return new Rectangle();
    }
}
