/*
 * Wraps one TextureSprite body in a container that its host scales from a pseudo depth, so deeper
 * clouds draw smaller and move slower. The width and height accessors return body size times
 * scaleX, which setPseudoZ keeps equal to scaleY.
 */
package app.sky.cloud.drift;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.TextureRegion;
import rs.lib.mp.display.TextureSprite;

public final class Cloud extends DisplayObjectContainer {
    private final ClassicCloudField host;
    private float pseudoZ;
    /**
     * Optional; doDispose disposes it and clears the reference.
     */
    private CloudSprite animation;

    public TextureSprite body;

    public Cloud(ClassicCloudField host, TextureRegion texture) {
        super();

        body = new TextureSprite(texture, false, 2, null);
        body.name = "cloud_body";
        addChild(body);
        this.host = host;
    }

    public final CloudSprite getAnimation() {
        return animation;
    }

    public final void setAnimation(CloudSprite value) {
        animation = value;
    }

    @Override
    public void doDispose() {
        DisplayObjectContainer t = animation;
        if (t != null)  {
            t.dispose();
        }
        animation = null;
    }

    public final float getHeight() {
        return body.getHeight() * getScaleX();
    }

    @Override
    public float getPseudoZ() {
        return this.pseudoZ;
    }

    public final float getSpeed() {
        // The same factor moveCloud applies per second, e.g. host speed -12 and scale 2 give -24.
        return host.scaleForPseudoZ(pseudoZ) * host.getSpeed();
    }

    public final float getWidth() {
        return body.getWidth() * getScaleX();
    }

    @Override
    public void setPseudoZ(float pseudoZ) {
        // Scale comes from the host's pseudoZScale at call time.
        float scale = host.scaleForPseudoZ(pseudoZ);
        setScaleX(scale);
        setScaleY(scale);
        this.pseudoZ = pseudoZ;
    }
}
