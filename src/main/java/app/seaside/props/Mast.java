package app.seaside.props;

import rs.lib.mp.display.DisplayObject;

/**
 * One swaying mast of {@link MastsPart}: its sprite, the rest Y it bobs around, and the sway
 * phase, phase step and amplitude (degrees).
 */
public final class Mast {
    public final DisplayObject sprite;
    public float baseY;
    public float angle;
    public float speed;
    public float amplitude;

    public Mast(DisplayObject sprite) {
        this.sprite = sprite;
    }
}
