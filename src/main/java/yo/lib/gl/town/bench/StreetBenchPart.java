package yo.lib.gl.town.bench;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;

/**
 * A bench standing by a street: at start each seat is taken with chance seatPopulateMaxChance
 * (in sitting weather), and people getting up walk back onto the street.
 */
public class StreetBenchPart extends BenchPart {
	public Street street;

	public StreetBenchPart(StreetLife streetLife, Street street, String path, float distance, int seatCount) {
		super(path, distance, seatCount);
		this.streetLife = streetLife;
		this.street = street;
	}

	@Override
	protected void doStart() {
		super.doStart();
		populate();
	}

	public void populate() {
		if (this.streetLife.armatureFactoryCollection == null || !isGoodCondition() || !getVisible()) {
			return;
		}
		for (BenchSeat seat : this.seats) {
			if (!seat.isVacant() || Math.random() >= this.seatPopulateMaxChance) {
				continue;
			}
			Man man = this.streetLife.getMenController().createRandomMan();
			if (!man.canSitFront) {
				man.dispose();
				continue;
			}
			this.streetLife.addActor(man);
			populateSeat(seat, man);
		}
	}
}
