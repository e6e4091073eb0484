package yo.lib.gl.town.bench;

import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.StreetLocation;

/**
 * The end of a route at a bench seat: the walker stops in front of the seat and sits down.
 */
public class BenchLocation extends StreetLocation {
	public BenchSeat seat;

	public BenchLocation(Road road, BenchSeat seat) {
		this.road = road;
		this.seat = seat;
		this.x = seat.getX();
		this.z = seat.bench.z;
	}
}
