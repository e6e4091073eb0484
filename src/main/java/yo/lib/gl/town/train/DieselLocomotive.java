/*
 * A diesel locomotive that adds nothing to Locomotive. The engineer in the cab and the night head
 * light both come from the base class.
 */
package yo.lib.gl.town.train;

import app.landscape.LandscapeView;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import yo.lib.gl.town.man.Man;

/**
 * A diesel locomotive.
 */
public class DieselLocomotive extends Locomotive {
	public DieselLocomotive(Train train, LandscapeView landscapeView, DisplayObjectContainer dob, Man engineer, DisplayObject lightDob) {
		super(train, landscapeView, dob, engineer, lightDob);
	}
}
