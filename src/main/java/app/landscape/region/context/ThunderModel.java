/*
 * Drives the lightning for a landscape. While the model is enabled and the sky's thunderstorm is
 * active, a timer fires volleys of ThunderBolt objects at random intervals, and the model keeps
 * each bolt in a list until the bolt reports that it has finished. Bolt callbacks recompute the
 * intensity as the brightest bolt now flashing, notify the landscape context when that value
 * changes, and re-publish each step on the four event flows. onUpdate and setEnabled both go
 * through refreshState, and dispose stops all further updates.
 */
package app.landscape.region.context;

import java.util.ArrayList;

import kotlin.math.MathKt;

import app.landscape.thunder.bolt.BoltEvent;
import app.landscape.thunder.bolt.ThunderBolt;
import rs.lib.mp.Flags;
import rs.lib.mp.FloatRange;
import rs.lib.mp.Logger;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.strings.MathUtil;
import rs.lib.mp.strings.RandomUtil;
import rs.lib.mp.sound.SoundFactory;
import rs.lib.mp.sound.SoundManager;
import rs.lib.mp.sound.SoundScript;
import rs.lib.mp.time.TimeFormat;
import rs.lib.mp.time.Timer;

public final class ThunderModel {
	private final LandscapeContext landscapeContext;

	private final FloatRange delayRange = new FloatRange(5000f, 15000f); // between two volleys, ms
	private final FloatRange boltCountRange = new FloatRange(1f, 3f); // bolts in a volley
	private final FloatRange durationRange = new FloatRange(200f, 700f); // delay before a bolt flashes, ms

	/**
	 * Length of a bolt's flash phase in ms, before Flags.scale is applied; it is passed as the
	 * bolt's fadeInTime.
	 */
	private final FloatRange fadeRange = new FloatRange(100f, 300f);
	/**
	 * Brightness of each bolt; the model's intensity is the largest of these among the bolts that
	 * are flashing.
	 */
	private final FloatRange alphaRange = new FloatRange(0.4f, 1.0f);

	public EventFlow<BoltEvent> onBoltStart = new EventFlow<>();
	public EventFlow<BoltEvent> onBoltFlashStart = new EventFlow<>();
	public EventFlow<BoltEvent> onBoltFlashEnd = new EventFlow<>();
	public EventFlow<BoltEvent> onBoltFinish = new EventFlow<>();

	private boolean enabled = true;
	private final Timer timer;
	/**
	 * Live list of unfinished bolts; clearBolts replaces it rather than clearing it.
	 */
	private ArrayList<ThunderBolt> bolts = new ArrayList();
	/**
	 * Cached result of computeIntensity, compared exactly so the context is told only when the
	 * value really changes.
	 */
	private float intensity;
	private boolean disposed;
	/**
	 * Created lazily by refreshState and handed only to the first bolt of each volley; it is
	 * released when thunder stops.
	 */
	private SoundScript sound;

	private final LibEventListener<LibEvent> tickListener = new LibEventListener<>() {
		public void onEvent(LibEvent event) {
			ThunderModel.this.onTimerTick();
		}
	};

	/**
	 * Recomputes intensity before dispatching, so onBoltFlashStart listeners already see the
	 * brighter value.
	 */
	private final ThunderBolt.BoltListener flashStartListener = new ThunderBolt.BoltListener() {
		public void onBolt(ThunderBolt bolt) {
			ThunderModel.this.onBoltChange();
            BoltEvent be = new BoltEvent("boltFlashStart", bolt);
			ThunderModel.this.onBoltFlashStart.dispatch(be);
		}
	};

	private final ThunderBolt.BoltListener flashEndListener = new ThunderBolt.BoltListener() {
		public void onBolt(ThunderBolt bolt) {
			ThunderModel.this.onBoltChange();
            BoltEvent be = new BoltEvent("boltFlashEnd", bolt);
            ThunderModel.this.onBoltFlashEnd.dispatch(be);
		}
	};

	/**
	 * The bolt is removed before intensity is recomputed and the event sent, so listeners see the
	 * list without it; an unknown bolt is only logged.
	 */
	private final ThunderBolt.BoltListener finishListener = new ThunderBolt.BoltListener() {
        @Override
		public void onBolt(ThunderBolt bolt) {
			int index = ThunderModel.this.getBolts().indexOf(bolt);
			if (index == -1) {
				Logger.logSevere("ThunderModel.onThunderboltFinish(), bolt not found, bolt.uin=" + bolt.getName());
				return;
			}
			ThunderModel.this.getBolts().remove(index);
			ThunderModel.this.onBoltChange();
			BoltEvent be = new BoltEvent("boltFinish", bolt);
			ThunderModel.this.onBoltFinish.dispatch(be);
		}
	};

	public ThunderModel(LandscapeContext landscapeContext) {
		this.landscapeContext = landscapeContext;
		this.timer = new Timer(1000L, 0);
		this.timer.onTick.add(this.tickListener);
	}

	private final void onTimerTick() {
		spawnBolts();
	}

	private final void onBoltChange() {
		updateIntensity();
	}

	/**
	 * Takes the maximum over flashing bolts, or 0 if none flash: flashing bolts at 0.5 and 0.9
	 * plus a waiting one at 1.0 give 0.9.
	 */
	private final float computeIntensity() {
		float intensity = 0.0f;
		int n = this.bolts.size() - 1;
		if (0 <= n) {
			int i = 0;
			while (true) {
				int next = i + 1;
				ThunderBolt bolt = this.bolts.get(i);
				if (bolt.isFlashing() && ((double) bolt.getBrightness()) > ((double) intensity)) {
					intensity = bolt.getBrightness();
				}
				if (next > n) {
					break;
				}
				i = next;
			}
		}
		return intensity;
	}

	/**
	 * A draw of 8000.7 with a Flags.scale of 1 floors to an 8000 ms pause before the next volley.
	 */
	private final void scheduleNext() {
		float t = RandomUtil.nextInRange(this.delayRange);
		long delay = (long) Math.floor(t * Flags.scale);
		this.timer.setDelay(delay);
		this.timer.start();
	}

	private final void spawnBolts() {
		// Returning here also skips scheduleNext, so no later volley is queued.
		if (Flags.altMode) {
			return;
		}
		SoundScript sound = this.sound;
		if (sound != null) {
			sound.setEnabled(true);
		}
		float f = RandomUtil.nextInRange(this.boltCountRange);
		// roundToInt turns the 1..3 draw into a count: 1.5 becomes 2, and anything below 1.5 gives
		// a single bolt.
		int floor = MathKt.roundToInt(f);
		// Shared pan centre for the volley; each bolt jitters by up to 0.4 around it and is
		// clamped, so 0.9 plus 0.3 lands on 1.
		float volleyOffset = RandomUtil.nextFloat(-1.0f, 1.0f);
		if (floor > 0) {
			int index = 0;
			while (true) {
				int i = index + 1;
				long durationMs = (long) Math.floor(RandomUtil.nextInRange(this.durationRange) * Flags.scale);
				float alpha = RandomUtil.nextInRange(this.alphaRange);
				long inDelay = (long) Math.floor(RandomUtil.nextInRange(this.fadeRange) * Flags.scale);
				// A single draw sets both the wait before the sound, which moves toward 200 ms as
				// the value nears 5, and the decay, which moves toward 0.1.
				float flashValue = RandomUtil.nextFloat(1.0f, 5.0f);
				long outDelay = (long) MathUtil.map(flashValue, 1.0f, 5.0f, 50f, 200f);
				float decay = MathUtil.map(flashValue, 1.0f, 5.0f, 1f, 0.1f);

				ThunderBolt bolt = new ThunderBolt(alpha, durationMs, inDelay, outDelay);
				bolt.position = Math.min(1f, Math.max(-1f, RandomUtil.nextFloat(-0.4f, 0.4f) + volleyOffset));

				SoundScript boltSound = this.sound;
				// Only the first bolt carries a sound name; the other bolts finish right after
				// their flash.
				if (boltSound != null && index == 0) {
					bolt.setBitmap(boltSound);
					bolt.setBitmapName("yolib/thunder-" + TimeFormat.formatNumber(RandomUtil.nextInt(1, 5)));
					bolt.setDecay(decay);
					bolt.setOffset(volleyOffset);
				}
				bolt.setOnStart(this.flashStartListener);
				bolt.setOnFlash(this.flashEndListener);
				bolt.setOnFinish(this.finishListener);

				this.bolts.add(bolt);
				BoltEvent be = new BoltEvent("boltStart", bolt);
				this.onBoltStart.dispatch(be);
				// The bolt is listed and announced before it starts, so its callbacks find it in
				// the list.
				bolt.start();
				if (i >= floor) {
					break;
				}
				index = i;
			}
		}
		scheduleNext();
	}

	/**
	 * Stops bolts from a copy, because each stop runs finishListener, which removes that bolt from
	 * this.bolts during the loop.
	 */
	private final void clearBolts() {
		int size = this.bolts.size();
		ArrayList<ThunderBolt> localBolts = new ArrayList(size);
		for (int i = 0; i < size; i++) {
			localBolts.add(bolts.get(i));
		}
		int limit = localBolts.size();
		if (0 < limit) {
			int index = 0;
			while (true) {
				int next = index + 1;
				ThunderBolt bolt = localBolts.get(index);
				bolt.stop();
				if (next >= limit) {
					break;
				}
				index = next;
			}
		}
		// After every bolt has stopped, the timer halts, the sound is disabled and dropped, and
		// the intensity falls to 0 on the empty list.
		this.bolts = new ArrayList();
		this.timer.stop();
		SoundScript sound = this.sound;
		if (sound != null) {
			sound.setEnabled(false);
		}
		this.sound = null;
		updateIntensity();
	}

	private final void updateIntensity() {
		float value = computeIntensity();
		boolean v = this.intensity == value;
		if (v) {
			return;
		}
		this.intensity = value;
		this.landscapeContext.onThunderChange();
	}

	private final void refreshState() {
		boolean dayEnabled = this.landscapeContext.momentModel.weather.sky.thunderstorm.isActive();
		boolean active = this.enabled && dayEnabled;
		// The timer's running state serves as the current on/off state, so only a mismatch spawns
		// a volley at once or tears everything down.
		if (this.timer.isRunning() == active) {
			return;
		}
		if (active) {
			SoundManager manager = this.landscapeContext.locationContext;
			if (manager != null && this.sound == null) {
				this.sound = SoundFactory.instance.createScript(manager);
			}
			spawnBolts();
		} else {
			clearBolts();
		}
	}

	public final void dispose() {
		this.disposed = true;
		clearBolts();
		this.timer.onTick.remove(this.tickListener);
		SoundScript sound = this.sound;
		if (sound != null) {
			sound.stop();
		}
		this.sound = null;
	}

	/**
	 * Returns half the intensity, plus 0.2 above 0.8, capped at 1: intensity 0.6 gives 0.3, and
	 * 0.9 gives 0.65.
	 */
	public final float getLightLevel() {
		float value = this.intensity * 0.5f;
		if (intensity > 0.8f) {
			value += 0.2f;
			if (value > 1.0f) {
				value = 1.0f;
			}
		}
		return value;
	}

	public final float getIntensity() {
		return this.intensity;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public final ArrayList<ThunderBolt> getBolts() {
		return this.bolts;
	}

	public final boolean isActive() {
		return this.intensity > 0.0f;
	}

	public final void onUpdate(DeltaEvent e) {
		if (this.disposed) {
			return;
		}
		refreshState();
	}

	public final void setEnabled(boolean value) {
		if (this.enabled == value) {
			return;
		}
		this.enabled = value;
		refreshState();
	}
}
