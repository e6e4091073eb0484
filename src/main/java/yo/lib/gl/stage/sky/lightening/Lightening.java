/*
 * A container that holds one texture sprite body, added as its child at construction and exposed
 * through getBody.
 */
package yo.lib.gl.stage.sky.lightening;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.TextureSprite;

public final class Lightening extends DisplayObjectContainer {
    private final TextureSprite body;

    public final TextureSprite getBody() {
        return this.body;
    }

    public Lightening(TextureSprite body) {
        super();
        this.body = body;
        this.addChild(body);
    }
}
