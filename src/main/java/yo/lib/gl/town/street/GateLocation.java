package yo.lib.gl.town.street;

import rs.lib.mp.script.Script;

import yo.lib.gl.town.man.Man;

/**
 * A place where walkers leave the street (a street end, a yard gate, a door). A walker whose
 * route ends here runs the gate's enter script; with none he leaves the scene. While busy the
 * gate is not picked as a destination.
 */
public class GateLocation extends StreetLocation {
	private boolean busy = false;

	public GateLocation() {
	}

	public boolean isBusy() {
		return this.busy;
	}

	public void setBusy(boolean value) {
		this.busy = value;
	}

	/**
	 * Script the arriving man runs at the gate, or null when he just leaves the scene.
	 */
	public Script createEnterScript(Man man) {
		return null;
	}

	/**
	 * Script a man coming out through the gate runs after delay ms, or null when he simply
	 * appears at the gate.
	 */
	public Script createExitScript(Man man, float delay) {
		return null;
	}
}
