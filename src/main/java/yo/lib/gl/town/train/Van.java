package yo.lib.gl.town.train;

import app.landscape.LandscapeView;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.DisplayObjectUtil;

/**
 * One rail vehicle of a train (a locomotive, a goods van, a carriage): its art, placed in the
 * train one after another.
 */
public abstract class Van {
	public final Train train;
	public final LandscapeView landscapeView;
	public final DisplayObjectContainer dob;
	/** Gap to the next van, vector units. */
	public float gap = 4f;

	protected Van(Train train, LandscapeView landscapeView, DisplayObjectContainer dob) {
		this.train = train;
		this.landscapeView = landscapeView;
		this.dob = dob;
	}

	public float getWidth() {
		return DisplayObjectUtil.INSTANCE.getDobWidth(this.dob);
	}

	public void randomise() {
	}

	/**
	 * The train moved or stood still for ms; move is true while it rolls.
	 */
	public void tick(long ms, boolean move) {
	}

	/**
	 * Light (night) changed: lamps and windows follow.
	 */
	public void updateLight(boolean night) {
	}

	public void dispose() {
		this.dob.dispose();
	}
}
