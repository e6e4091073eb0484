package app.gl.landscapes.builtin.americana.streetlife;

/**
 * Spawns one kind of passer-by every now and then (mean interval intervalMs), while fewer than
 * maxCount of them are about.
 */
abstract class SpawnController {
	protected final StreetLifePart streetLife;
	protected long intervalMs = 30000;
	protected int maxCount = 2;
	protected int count = 0;
	private long timer;

	protected SpawnController(StreetLifePart streetLife) {
		this.streetLife = streetLife;
		this.timer = this.intervalMs / 2;
	}

	public void tick(long ms) {
		this.timer -= ms;
		if (this.timer > 0) {
			return;
		}
		this.timer = (long) (this.intervalMs * (0.5 + Math.random()));
		if (this.count < this.maxCount && this.streetLife.armatureFactoryCollection != null) {
			spawn(true);
		}
	}

	/**
	 * One passer-by: entering at a road end (fromEdge), or already somewhere on the road.
	 */
	public abstract void spawn(boolean fromEdge);

	protected float startX(float x1, float x2, boolean fromEdge, int direction) {
		float margin = 40f * this.streetLife.getVectorScale();
		if (fromEdge) {
			return direction == 2 ? x1 - margin : x2 + margin;
		}
		return (float) (x1 + Math.random() * (x2 - x1));
	}

	protected float endX(float x1, float x2, int direction) {
		float margin = 40f * this.streetLife.getVectorScale();
		return direction == 2 ? x2 + margin : x1 - margin;
	}
}
