/*
 * Builds a "hills" part holding one StaticObjectPart per HillHeights entry, named hill1 to hill8.
 * Each child uses its entry as both its distance and its parallax distance, and is snow-covered in
 * winter.
 */
package app.landscape.scene;

import app.landscape.LandscapePart;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public final class HillsPart extends LandscapePart {
    public HillsPart() {
        super("hills", null, 2, null);
        // n is the last index, so the inclusive loop covers all eight entries.
        int n = HillHeights.getHeights().length - 1;
        for (int i = 0; i <= n; i++) {
            int j = i;
            float distance = HillHeights.getHeights()[j];
            String name = "hill" + (j + 1);
            StaticObjectPart child = new StaticObjectPart(name, distance);
            child.setParallaxDistance(distance);
            child.snowInWinter = true;
            add(child);
        }
    }
}
