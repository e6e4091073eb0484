package yo.app.football;

import rs.lib.mp.display.PointF;
import rs.lib.mp.display.TextureSprite;

/**
 * The player's shoe in the football game: its sprite follows the finger while active, and its
 * position is also kept normalized to the scene size (getTarget, 0..1 on both axes).
 */
public final class Shoe {
    private final FootballScene scene;
    private final TextureSprite sprite;
    private final PointF target = new PointF();
    public boolean active = true;
    /**
     * Distance from the sprite's top to its kicking point, in pixels.
     */
    public float baseY;

    public Shoe(FootballScene scene, TextureSprite sprite) {
        this.scene = scene;
        this.sprite = sprite;
    }

    public TextureSprite getSprite() {
        return sprite;
    }

    public void setPosition(float x, float y) {
        sprite.setX(x);
        sprite.setY(y);
        float w = scene.getWidth();
        float h = scene.getHeight();
        target.x = w > 0 ? x / w : 0;
        target.y = h > 0 ? y / h : 0;
    }

    public PointF getTarget() {
        return target;
    }
}
