package app.scenery.exterior;

import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

/**
 * Static part used for the middle mountain layer.
 */
public class MountainPart extends StaticObjectPart {

    /**
     * Passes the name and distance straight to StaticObjectPart.
     */
    public MountainPart(String name, float distance) {
        super(name, distance);
    }

}
