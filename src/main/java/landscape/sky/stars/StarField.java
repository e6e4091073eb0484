/*
 * Spawns shooting stars at random intervals and keeps the live ones in a list so their alpha and
 * scale follow the sky. Each tick creates a SkyStar, which joins through addStar and leaves
 * through removeStar on finish; the tick listener is attached only while content is visible, and
 * the timer runs only while playing.
 */
package landscape.sky.stars;

import java.util.ArrayList;

import kotlin.random.Random;

import sky.layer.SkyChildLayer;
import sky.layer.SkyLayer;
import rs.lib.mp.FloatRange;
import rs.lib.mp.Logger;
import rs.lib.mp.color.AlphaColor;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.strings.RandomUtil;
import rs.lib.mp.time.Timer;

/**
 * Star fall from sky.
 * Spawns stars on a timer.
 */
public final class StarField extends SkyChildLayer {

	private float scale = 1.0F;
	private final ArrayList<SkyStar> stars = new ArrayList<SkyStar>();
	private final Timer timer = new Timer(1000L);
	private final AlphaColor sampleBuffer;
	private final LibEventListener<LibEvent> tickListener;

	public StarField(SkyLayer sky) {
		super(sky);
		this.sampleBuffer = new AlphaColor();
		this.tickListener = new LibEventListener<LibEvent>() {
			@Override
			public void onEvent(LibEvent libEvent) {
				// Width is NaN before layout and SkyStar uses it to pick its path, so such a tick
				// only rearms the timer.
				if (!Float.isNaN(StarField.this.getWidth())) {
					StarField.this.spawnStar();
				}
				StarField.this.resetTimer();
			}
		};
	}

	private void resetTimer() {
		// Normal gaps are 10 to 40 seconds, e.g. a draw of 25 gives 25000 ms.
		long period = (long)(1000 * RandomUtil.random(new FloatRange(10.0F, 40.0F)));
		// Rarely use a very short delay.
		if (Random.Default.nextFloat() < 0.01) {
			period = (long)RandomUtil.random(new FloatRange(0.0F, 200.0F));
		}

		this.timer.setDelay(period);
		this.timer.start();
	}

	public void spawnStar() {
		new SkyStar(this).start();
	}

	public final void addStar(SkyStar star) {
		float y = this.getHeight();

		// A brighter sky at the layer bottom makes the star more transparent: renderer alpha 0.3
		// gives star alpha 0.7.
		float light = this.getSkyModel().getRenderer().getAlphaColorOrThrow(y, this.sampleBuffer).alpha;
		star.setAlpha(1.0F - light);
		star.setScaleX(this.scale);
		star.setScaleY(this.scale);
		this.stars.add(star);
	}

	/**
	 * Fades every star by the current sky light at the bottom of the layer, as addStar does.
	 */
	public final void updateAlpha() {
		float light = this.getSkyModel().getRenderer().getAlphaColorOrThrow(this.getHeight(), this.sampleBuffer).alpha;
		for (SkyStar star : this.stars) {
			star.setAlpha(1.0F - light);
		}
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// finish() removes the star from this list through removeStar, so index 0 is always taken
		// and the loop runs the original size times.
		for(int i = this.stars.size(); i > 0; --i) {
			this.stars.get(0).finish();
		}

	}

	@Override
	protected void doContentPlay(boolean play) {
		if (this.timer.isRunning() == play) {
			return;
		}
		this.timer.setRunning(play);
	}

	@Override
	protected void doContentVisible(boolean visible) {
		if(visible) {
			this.timer.onTick.add(tickListener);
		} else {
			this.timer.onTick.remove(tickListener);
		}
	}

	public final void removeStar(SkyStar star) {
		int index = this.stars.indexOf(star);
		if (index == -1) {
			Logger.logSevere("Star not found");
		} else {
			this.stars.remove(index);
		}
	}
}
