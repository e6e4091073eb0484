/*
 * An event named "landscape-change" that carries the landscape being replaced and the landscape
 * replacing it.
 */
package yo.lib.gl.stage;

import rs.lib.mp.event.LibEvent;

import yo.lib.gl.stage.landscape.Landscape;

public final class LandscapeChangeEvent extends LibEvent {
    public Landscape oldLandscape;
    public Landscape newLandscape;

    public LandscapeChangeEvent() {
        super("landscape-change");
    }
}
