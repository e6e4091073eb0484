/*
 * Adds four static snow-capped parts named mountain1 to mountain4, each sized from mountainSizes,
 * from 2500 up to 12000.
 */
package app.landscape.buildings;

import app.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class MountainRowPart extends LandscapePart {
    public static double[] mountainSizes = new double[]{2500.0, 4000.0, 6000.0, 12000.0};

    public MountainRowPart() {
        for(int i = 0; i < mountainSizes.length; ++i) {
            float size = (float)mountainSizes[i];
            StaticObjectPart o = new StaticObjectPart("mountain" + (i + 1), size);
            o.snowInWinter = true;
            this.add(o);
        }

    }
}
