/*
 * Builds a row of static snow-capped parts named fir1, fir2 and so on, one per entry of firSizes,
 * which holds nine entries. Each part takes its size from the matching entry.
 */
package app.landscape.buildings;

import app.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class FirRowPart extends LandscapePart {
    public static double[] firSizes = new double[]{1000, 1000, 1000, 900, 700, 700, 500, 600, 500};

    public FirRowPart() {
        for (int i = 0; i < firSizes.length; i++) {
            float size = (float) firSizes[i];
            StaticObjectPart o = new StaticObjectPart("fir" + (i + 1), size);
            o.snowInWinter = true;
            add(o);
        }

    }

}
