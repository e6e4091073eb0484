/*
 * Builds a layered backdrop of hills once, in the constructor: one StaticObjectPart child per
 * entry of hillDistances, each set to show snow in winter.
 */
package app.landscape.ambient;

import app.landscape.LandscapePart;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * Part of ambient landscaping code that takes responsibility for displaying distant hills.
 */
public final class DistantHillsPart extends LandscapePart {
    /**
     * Index i gives the child name hill(i+1)_mc, so 3000 goes to hill1_mc and 20000 to hill4_mc;
     * each value is both the object distance and its parallax distance.
     */
    private final float[] hillDistances = new float[] {
            3000.0f,
            9000.0f,
            15000.0f,
            20000.0f,
    };

    public DistantHillsPart() {
        super("distantHills_mc");

        for (int i = 0, n = hillDistances.length; i < n; i++) {
            float distance = hillDistances[i];
            String name = "hill" + (i + 1) + "_mc";
            StaticObjectPart object = new StaticObjectPart(name, distance);
            object.setParallaxDistance(distance);
            object.snowInWinter = true;
            add(object);
        }

    }
}
