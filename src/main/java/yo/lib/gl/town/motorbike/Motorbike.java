package yo.lib.gl.town.motorbike;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.vehicle.StreetVehicle;

/**
 * A motorbike with its rider sitting in the saddle (the "driver" place of the art).
 */
public class Motorbike extends StreetVehicle {
	private static final int[] COLORS = new int[] { 0x202020, 0xb02020, 0x2040a0, 0xc0c0c0, 0xe08020 };

	public Man driver;

	public Motorbike(StreetLife streetLife, String symbol) {
		super(streetLife, symbol);
	}

	public void randomise() {
		this.color1 = COLORS[(int) (Math.random() * COLORS.length)];
	}

	/**
	 * Seats the man on the bike; he rides along and goes with it.
	 */
	public void selectDriver(Man man) {
		if (this.driver != null) {
			this.driver.dispose();
		}
		this.driver = man;
		DisplayObject place = findPart("driver");
		DisplayObjectContainer container = place instanceof DisplayObjectContainer ? (DisplayObjectContainer) place : getContainer();
		man.setProjector(null);
		man.setWorldX(0f);
		man.setWorldY(0f);
		container.addChild(man);
	}

	@Override
	protected void doDispose() {
		if (this.driver != null) {
			this.driver.dispose();
			this.driver = null;
		}
		super.doDispose();
	}
}
