/*
 * Wraps one display object that PineSway rotates as a whole, while colors go separately to its
 * "body_mc" child (or the object itself) and to an optional "snow_mc" child. The public angle
 * field is the phase PineSway accumulates, not the rotation that is applied.
 */
package app.scenery.pine;

import base.core.render.SpriteRenderUtils;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

public class TreeBranch {
    private DisplayObject displayObject;
    private DisplayObject bodyPart;
    private DisplayObject snowPart;
    public float angle = 0f;

    public TreeBranch (DisplayObject displayObject) {
        this.displayObject = displayObject;
        if (displayObject instanceof DisplayObjectContainer) {
            DisplayObjectContainer c = (DisplayObjectContainer)displayObject;
            bodyPart = c.getChildByNameOrNull("body_mc");
            snowPart = c.getChildByNameOrNull("snow_mc");
        }
        // Objects without a "body_mc" child, including non-containers, are tinted as a whole with
        // the body transform.
        if (bodyPart == null) bodyPart = displayObject;
    }

    public void setAngle (float value)
    {
        displayObject.setRotation(value);
    }

    public void applyColorTransform (float[] body, float[] snow)
    {
        SpriteRenderUtils.applyColorTransform(bodyPart, body);
        if (snowPart != null) SpriteRenderUtils.applyColorTransform(snowPart, snow);
    }
}
