package yo.lib.gl.town.car;

import rs.lib.mp.display.DisplayObject;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.vehicle.StreetVehicle;

/**
 * A Ford Crown Victoria; as a police car it shows its livery ("police") and a beacon on the roof
 * whose red and blue lamps ("beaconRed", "beaconBlue") flash in turn while it is on.
 */
public class FordCrown extends StreetVehicle {
	/** Time each beacon lamp stays lit, ms. */
	private static final long BEACON_PHASE_MS = 300;

	public boolean police = false;
	private boolean beaconOn = false;
	private long beaconTime = 0;

	public FordCrown(StreetLife streetLife) {
		super(streetLife, "FordCrown");
	}

	public boolean isBeaconOn() {
		return this.beaconOn;
	}

	public void setBeaconOn(boolean value) {
		this.beaconOn = value;
		this.beaconTime = 0;
		updateBeacon();
	}

	@Override
	protected void updateLooks() {
		super.updateLooks();
		DisplayObject livery = findPart("police");
		if (livery != null) {
			livery.setVisible(this.police);
		}
		DisplayObject beacon = findPart("beacon");
		if (beacon != null) {
			beacon.setVisible(this.police);
		}
		updateBeacon();
	}

	@Override
	public void tick(long ms) {
		super.tick(ms);
		if (this.beaconOn && isPlay()) {
			this.beaconTime += ms;
			updateBeacon();
		}
	}

	private void updateBeacon() {
		boolean redPhase = (this.beaconTime / BEACON_PHASE_MS) % 2 == 0;
		DisplayObject red = findPart("beaconRed");
		if (red != null) {
			red.setVisible(this.police && this.beaconOn && redPhase);
		}
		DisplayObject blue = findPart("beaconBlue");
		if (blue != null) {
			blue.setVisible(this.police && this.beaconOn && !redPhase);
		}
	}
}
