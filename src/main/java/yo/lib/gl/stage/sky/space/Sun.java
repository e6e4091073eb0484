/*
 * Sun sprite made of a body texture and a crown texture, each with its pivot at its centre, so
 * position and scale set by SunBox act around the middle.
 */
package yo.lib.gl.stage.sky.space;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.TextureAtlas;
import rs.lib.mp.display.TextureSprite;

public final class Sun extends DisplayObjectContainer {
    private final TextureSprite body;
    private final TextureSprite crown;

    public Sun(TextureAtlas atlas) {
        super();

        this.name = "Sun";
        // The third and fourth constructor arguments are passed the same way for the body and the
        // crown.
        this.body = new TextureSprite(atlas.getTextureRegion("moon_back"), false, 2, null);
        this.body.setPivotX(this.body.getWidth() / 2.0f);
        this.body.setPivotY(this.body.getHeight() / 2.0f);
        this.body.setScaleX(1.0f);
        this.body.setScaleY(1.0f);
        this.addChild(this.body);
        this.crown = new TextureSprite(atlas.getTextureRegion("crown"), false, 2, null);
        this.crown.setPivotX(this.crown.getWidth() / 2.0f);
        this.crown.setPivotY(this.crown.getHeight() / 2.0f);
        this.crown.setScaleX(1.0f);
        this.crown.setScaleX(1.0f);
        // Crown is added after the body, as the second child.
        this.addChild(this.crown);
    }

    public final TextureSprite getBody() {
        return this.body;
    }

    public final TextureSprite getCrown() {
        return this.crown;
    }
}
