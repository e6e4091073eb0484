/*
 * Builds the mountain layer as one static child per entry of mountainDistances, named "mountain1",
 * "mountain2" and so on, each shown with snow in winter.
 */
package app.landscape.americana;

import app.landscape.LandscapePart;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class MountainsPart extends LandscapePart {
    public static float[] mountainDistances = new float[]{8000, 15000};

    public MountainsPart() {
        super("mountains");
        for (int i = 0; i < mountainDistances.length; i++) {
            StaticObjectPart part = new StaticObjectPart("mountain" + (i + 1), mountainDistances[i]);
            part.snowInWinter = true;
            add(part);
        }
    }
}
