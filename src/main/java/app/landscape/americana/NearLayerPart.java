package app.landscape.americana;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The nearLayer of the americana town: one static object 300 away, snow-covered in winter.
 */
public class NearLayerPart extends StaticObjectPart {
    public NearLayerPart() {
        super("nearLayer", 300f);
        this.snowInWinter = true;
    }
}
