package yo.app.football;

import rs.lib.mp.display.TextureSprite;

/**
 * The ball in play. It falls at its speed (pixels per millisecond, times the difficulty's scale);
 * a kick by the shoe sends it back up, and a ball that leaves the top scores a goal and falls
 * again. A ball that falls below the bottom is lost. It bounces off the side edges.
 */
public final class FallingBall {
    /**
     * Rotation in radians per millisecond while the ball moves.
     */
    private static final float SPIN = 0.003f;
    private final FootballScene scene;
    private final TextureSprite sprite;
    private float x;
    private float y;
    private float vx;
    private float radius;
    private float speed;
    private float speedScale = 1;
    private boolean rising;

    public FallingBall(FootballScene scene, TextureSprite sprite) {
        this.scene = scene;
        this.sprite = sprite;
    }

    public TextureSprite getDisplay() {
        return sprite;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    /**
     * A third of a density-independent pixel per millisecond.
     */
    public float getBaseSpeed() {
        return 0.33f * scene.scale;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setSpeedScale(float scale) {
        this.speedScale = scale;
    }

    public void setX(float x) {
        this.x = x;
        sprite.setX(x);
    }

    public void setY(float y) {
        this.y = y;
        sprite.setY(y);
    }

    public void update(long step) {
        float d = speed * speedScale * step;
        if (rising) {
            y -= d;
            if (y + radius < 0) {
                // Out at the top: a goal; the ball then falls back in from where it left.
                rising = false;
                vx = 0;
                y = -radius;
                scene.onGoalScored();
            }
        } else {
            y += d;
            if (y - radius > scene.getHeight()) {
                scene.onBallLost(this);
                return;
            }
        }
        x += vx * step;
        float w = scene.getWidth();
        if (x < radius) {
            x = radius;
            vx = -vx;
        } else if (x > w - radius) {
            x = w - radius;
            vx = -vx;
        }
        sprite.setX(x);
        sprite.setY(y);
        sprite.setRotation(sprite.getRotation() + (rising ? -SPIN : SPIN) * step);
    }

    /**
     * Sends a falling ball up when the shoe touches it; the farther from the ball's center the shoe
     * hits, the more sideways the ball flies.
     */
    public void kick() {
        if (rising) {
            return;
        }
        Shoe shoe = scene.shoe;
        TextureSprite s = shoe.getSprite();
        float dx = x - s.getX();
        float dy = y - (s.getY() - s.getPivotY() + shoe.baseY);
        float reach = radius + s.getWidth() / 2;
        if (dx * dx + dy * dy > reach * reach) {
            return;
        }
        rising = true;
        vx = dx / reach * speed * speedScale;
    }

    public void dispose() {
        rising = false;
    }
}
