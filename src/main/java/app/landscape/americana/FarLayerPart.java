package app.landscape.americana;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The farLayer of the americana town: one static object 500 away, snow-covered in winter.
 */
public class FarLayerPart extends StaticObjectPart {
    public FarLayerPart() {
        super("farLayer", 500f);
        this.snowInWinter = true;
    }
}
