package yo.lib.gl.town.train;

import yo.lib.gl.town.man.ClassicManFactory;
import yo.lib.gl.town.man.Gentleman;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.MenDensityController;

/**
 * Makes the people riding the trains: engineers, and passengers looking out of the carriage
 * windows, fewer at night.
 */
public class PassengerFactory {
	public final ClassicManFactory manFactory;
	public final MenDensityController menDensityController;

	public PassengerFactory(ClassicManFactory manFactory, MenDensityController menDensityController) {
		this.manFactory = manFactory;
		this.menDensityController = menDensityController;
	}

	public Man randomiseEngineer() {
		Man man = this.manFactory.createMan("gentleman");
		man.role = Gentleman.TRAIN_ENGINEER;
		man.canHoldUmbrella = false;
		man.randomise();
		return man;
	}

	/**
	 * A passenger for a window, or null when the window stays empty; train density times the time
	 * of day's density is the chance of one.
	 */
	public Man randomisePassenger(float trainDensity) {
		if (Math.random() >= trainDensity * this.menDensityController.getDensity()) {
			return null;
		}
		Man man = this.manFactory.createRandomMan();
		man.canHoldUmbrella = false;
		man.randomise();
		return man;
	}
}
