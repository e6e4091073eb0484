package app.landscape.americana;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * The distantLayer of the americana town: one static object 700 away, snow-covered in winter.
 */
public class DistantLayerPart extends StaticObjectPart {
    public DistantLayerPart() {
        super("distantLayer", 700f);
        this.snowInWinter = true;
    }
}
