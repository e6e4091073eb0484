package app.landscape.americana;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The middleLayer of the americana town: one static object 400 away, snow-covered in winter.
 */
public class MiddleLayerPart extends StaticObjectPart {
    public MiddleLayerPart() {
        super("middleLayer", 400f);
        this.snowInWinter = true;
    }
}
