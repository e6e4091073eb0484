/*
 * Animates one shooting star: a tapered quad that slides along a random segment across its
 * StarField, then removes itself. The constructor shapes, rotates and registers the quad; start()
 * subscribes it to a 33 ms timer, and each tick derives the position from elapsed time until
 * progress passes 1 and finish() detaches everything.
 */
package landscape.sky.stars;

import kotlin.random.Random;

import rs.lib.mp.FloatRange;
import rs.lib.mp.color.ColorUtil;
import rs.lib.mp.display.Quad;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.geom.Segment;
import rs.lib.mp.strings.RandomUtil;
import rs.lib.mp.time.Timer;

public final class SkyStar extends Quad {

	private final StarField container;
	private final Timer ticker = new Timer(33L);
	private final float starHeight = 150.0F;
	private float progress;
	private final Segment bounds;
	private final float speed = 2000.0F;
	private final LibEventListener<LibEvent> tickListener;

	public SkyStar(StarField box) {
		this.container = box;
		this.bounds = createBounds();
		// Vertices 0 and 1 form the narrower edge with half alpha, 2 and 3 the wider edge fully
		// transparent, so the streak fades toward one end.
		setVertexPosition(0, -0.4F, -this.starHeight / 2.0F);
		setVertexPosition(1, 0.4F, -this.starHeight / 2.0F);
		setVertexPosition(2, -0.5F, this.starHeight / 2.0F);
		setVertexPosition(3, 0.5F, this.starHeight / 2.0F);
		int alpha = ColorUtil.applyAlpha(16777215, 0.5F);
		int noAlpha = ColorUtil.applyAlpha(16777215, 0.0F);
		setVertexColor24(0, alpha);
		setVertexColor24(1, alpha);
		setVertexColor24(2, noAlpha);
		setVertexColor24(3, noAlpha);
		// The quad's long side lies on its local y axis, so a quarter turn is added to the segment
		// angle, in degrees, before converting to radians.
		setRotation((float) ((this.bounds.getAngle() + 90.0F) / 180.0F * Math.PI));
		this.container.addChild(this);
		this.container.addStar(this);
		this.tickListener = new LibEventListener<LibEvent>() {

			@Override
			public void onEvent(LibEvent it) {
				// Position follows elapsed time: 10 ticks of 33 ms at 2000 px/s give 660 px, which
				// on a 1320 px segment is progress 0.5.
				float tickPixels = SkyStar.this.ticker.getTickCount() * SkyStar.this.ticker.getDelay() / 1000.0F * SkyStar.this.speed;
				SkyStar.this.progress = tickPixels / SkyStar.this.bounds.getLength();
				SkyStar.this.setX(SkyStar.this.bounds.start.x + SkyStar.this.bounds.getDeltaX() * SkyStar.this.progress);
				SkyStar.this.setY(SkyStar.this.bounds.start.y + SkyStar.this.bounds.getDeltaY() * SkyStar.this.progress);
				if (SkyStar.this.progress > 1.0) SkyStar.this.finish();
			}
		};
	}

	/**
	 * Picks a random path from the top edge towards a side or the bottom of the container.
	 */
	private Segment createBounds() {
		float angle = RandomUtil.random(new FloatRange(20.0F, 70.0F));
		float x0 = Random.Default.nextFloat() * this.container.getWidth();
		float x1 = this.container.getWidth();
		if (x0 > this.container.getWidth() / 2.0F) {
			// A start in the right half mirrors the angle to 180 minus it, e.g. 30 becomes 150,
			// and the path heads left to x = 0.
			angle += (90.0F - angle) * 2.0F;
			x1 = 0.0F;
		}

		float slope = (float)Math.tan(Math.PI * angle / 180.0D);
		float y1 = this.container.getHeight();
		float dx = x1 - x0;
		float dy = slope * dx;
		boolean notFlat = Math.abs(dy) < this.container.getHeight();
		float y0;
		// When the drop to the side edge reaches the container height, the path ends at the bottom
		// instead: width 1000, height 400, x0 200, angle 30 give dy 462, so it ends at y 400, x
		// about 893.
		if (slope != 0.0F&&!notFlat) {
			y0 = 0.0F;
			float riseY = y1 - y0;
			float runX = 1.0f / slope * riseY;
			x1 = x0 + runX;
		} else {
			y0 = 0.0F;
			y1 = 0.0F + dy;
		}

		return new Segment(x0, y0, x1, y1);
	}

	public final void finish() {
		// Stopping the timer first means no further tick moves a star that is being removed.
		this.ticker.stop();
		this.ticker.onTick.remove(this.tickListener);
		this.container.removeChild(this);
		this.container.removeStar(this);
	}

	public final void start() {
		this.tickListener.onEvent(null);
		this.ticker.onTick.add(this.tickListener);
		this.ticker.start();
	}


}
