/*
 * A Motorbike whose symbol name is always "Harley"; nothing else differs.
 */
package yo.lib.gl.town.motorbike;

import yo.lib.gl.town.street.StreetLife;

/**
 * A Harley-Davidson.
 */
public class Harley extends Motorbike {
	public Harley(StreetLife streetLife) {
		super(streetLife, "Harley");
	}
}
