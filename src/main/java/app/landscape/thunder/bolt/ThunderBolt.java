/*
 * A timer-driven lightning bolt that moves from waiting to flashing to waiting for its sound to
 * done, reporting transitions to listeners its owner sets. start() arms the timer for the first
 * wait. Each tick advances one state and rearms the timer with the next phase's delay. A bolt
 * without a sound name finishes right after its flash; one with a name waits fadeOutTime, plays
 * the sound through its SoundScript and then finishes. stop() ends a bolt early through the same
 * finish path.
 */
package app.landscape.thunder.bolt;

import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.sound.SoundScript;
import rs.lib.mp.time.Timer;

public final class ThunderBolt {
	public static abstract class BoltListener {
		public abstract void onBolt(ThunderBolt bolt);
	}
	public static final Companion companion = new Companion(null);
	/**
	 * Static counter that gives each bolt a decimal name, starting at "1", for log messages.
	 */
	private static long nextId = 1L;
	// 0 = waiting, 2 = flashing, 3 = waiting for sound, 4 = done
	private int state;
	private final Timer timer;
	/**
	 * Reported by getBrightness; the owner counts it only while isFlashing is true.
	 */
	private final float brightness;
	private final long fadeInTime;
	private final long fadeOutTime;
	public float position;
	private float offset;
	private String bitmapName;
	private SoundScript bitmap;
	private float decay;
	private final String name;
	private BoltListener onStart;
	private BoltListener onFlash;
	private BoltListener onFinish;
	private final LibEventListener<LibEvent> tickListener = new LibEventListener<LibEvent>() {
		public void onEvent(LibEvent event) {
			String soundName = ThunderBolt.this.getBitmapName();
			int i = ThunderBolt.this.state;
			if (i == 0) {
				// The state changes before the listener runs, so isFlashing already returns true
				// inside onStart.
				ThunderBolt.this.state = 2;
				BoltListener onStartListener = ThunderBolt.this.getOnStart();
				if (onStartListener != null) {
					onStartListener.onBolt(ThunderBolt.this);
				}
				ThunderBolt.this.timer.setDelay(ThunderBolt.this.fadeInTime);
				ThunderBolt.this.timer.reset();
				ThunderBolt.this.timer.start();
			} else if (i == 2) {
				// The bolt leaves the flashing state before onFlash, so the owner's recomputed
				// intensity no longer includes it.
				ThunderBolt.this.state = 3;
				BoltListener onFlashListener = ThunderBolt.this.getOnFlash();
				if (onFlashListener != null) {
					onFlashListener.onBolt(ThunderBolt.this);
				}
				// With no sound name there is nothing to wait for, so the bolt finishes at once.
				if (soundName == null) {
					ThunderBolt.this.finish();
				} else {
					ThunderBolt.this.timer.setDelay(ThunderBolt.this.fadeOutTime);
					ThunderBolt.this.timer.reset();
					ThunderBolt.this.timer.start();
				}
			} else if (i == 3) {
				ThunderBolt.this.state = 4;
				SoundScript soundScript = ThunderBolt.this.getBitmap();
				if (soundScript != null) {
					// State 3 is entered only when a name was present, so null here means the name
					// was cleared after that.
					if (soundName == null) {
						throw new IllegalStateException("Required value was null.");
					}
					soundScript.startSound(soundName, ThunderBolt.this.getDecay(), ThunderBolt.this.getOffset(), 0);
				}
				ThunderBolt.this.finish();
			}
		}
	};

	public ThunderBolt(float brightness, long durationMs, long fadeInTime, long fadeOutTime) {
		this.brightness = brightness;
		this.fadeInTime = fadeInTime;
		this.fadeOutTime = fadeOutTime;
		// The first tick comes after durationMs; later phases reuse this timer with their own
		// delays.
		this.timer = new Timer(durationMs, 1);
		StringBuilder builder = new StringBuilder().append("");
		long id = nextId++;
		this.name = builder.append(id).toString();
	}

	public final float getBrightness() {
		return this.brightness;
	}

	public final float getOffset() {
		return this.offset;
	}

	public final String getBitmapName() {
		return this.bitmapName;
	}

	public final SoundScript getBitmap() {
		return this.bitmap;
	}

	public final float getDecay() {
		return this.decay;
	}

	public final String getName() {
		return this.name;
	}

	public final BoltListener getOnFlash() {
		return this.onFlash;
	}

	public final BoltListener getOnStart() {
		return this.onStart;
	}

	public final boolean isFlashing() {
		return this.state == 2;
	}

	public final void setOffset(float offset) {
		this.offset = offset;
	}

	public final void setOnFinish(BoltListener function) {
		this.onFinish = function;
	}

	public final void setOnFlash(BoltListener function) {
		this.onFlash = function;
	}

	public final void setOnStart(BoltListener function) {
		this.onStart = function;
	}

	public final void setBitmapName(String bitmapName) {
		this.bitmapName = bitmapName;
	}

	public final void setBitmap(SoundScript sound) {
		this.bitmap = sound;
	}

	public final void setDecay(float decay) {
		this.decay = decay;
	}

	public final void start() {
		this.state = 0;
		this.timer.onTick.add(this.tickListener);
		this.timer.start();
	}

	public final void stop() {
		// A bolt that is already done ignores stop, so clearing a list twice does not fire
		// onFinish again.
		if (this.state == 4) {
			return;
		}
		finish();
	}

	/**
	 * If cut short while flashing, the bolt fires onFlash first so start and end stay paired. The
	 * state becomes 4 before onFinish, so a stop() from inside that listener returns at once.
	 */
	private final void finish() {
		this.timer.stop();
		this.timer.onTick.remove(this.tickListener);
		if (this.state == 2) {
			BoltListener boltListener = this.onFlash;
			if (boltListener != null) {
				boltListener.onBolt(this);
			}
		}
		this.state = 4;
		BoltListener finishListener = this.onFinish;
		if (finishListener != null) {
			finishListener.onBolt(this);
		}
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
