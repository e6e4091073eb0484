package yo.lib.gl.town.waitarea;

import yo.lib.gl.town.street.StreetLocation;

/**
 * A spot inside a wait area where a man stands waiting.
 */
public class WaitAreaLocation extends StreetLocation {
	public WaitArea waitArea;

	public WaitAreaLocation(WaitArea waitArea) {
		this.waitArea = waitArea;
		this.road = waitArea.getStreet();
	}
}
