/*
 * Keeps the sun and moon state for a MomentModel's location and time, and recalculates it only on
 * demand. Enabling subscribes to location and moment changes, and those events only mark the state
 * stale and flag the astro delta. ensureUpdated then recalculates once per stale period. A
 * 60-second timer exists only while the model is both enabled and visible, and it runs only while
 * the moment is live. Each tick marks the state stale, starts the moment model and invalidates the
 * stage renderer. sunMoonState is assigned from the calculator when the model is enabled, and
 * reading it before then throws.
 */
package yo.lib.mp.model.location.moment;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.UninitializedPropertyAccessException;
import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.PlatformKt;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.solar.SunMoonCalculator;
import rs.lib.mp.solar.SunMoonState;
import rs.lib.mp.display.Stage;
import rs.lib.mp.strings.HexUrlUtils;
import rs.lib.mp.time.Timer;

import yo.lib.mp.model.location.LocationInfo;

public final class SunMoonModel {
	private final MomentModel momentModel;
	private final Lazy<SunMoonCalculator> calculator;
	public SunMoonState sunMoonState;
	private float altitude;
	private boolean enabled;
	private boolean visible;
	private Timer timer;
	private boolean upToDate;
	private LibEventListener<LibEvent> momentListener;
	private LibEventListener<LibEvent> timeListener;
	private LibEventListener<LibEvent> timerListener;
	public static final Companion Companion = new Companion(null);

	public SunMoonModel(MomentModel momentModel) {
		this.momentModel = momentModel;
		this.calculator = LazyKt.lazy(SunMoonCalculatorFactory.instance);
		// NaN means no altitude override; updateSunMoonState writes the sun elevation only when
		// this holds a number.
		this.altitude = Float.NaN;

		this.momentListener = new LibEventListener<LibEvent>() {
			@Override
			public void onEvent(LibEvent event) {
				markStale();
			}
		};
		this.timeListener = new LibEventListener<LibEvent>() {
			@Override
			public void onEvent(LibEvent event) {
				markStale();
			}
		};
		this.timerListener = new LibEventListener<LibEvent>() {
			@Override
			public void onEvent(LibEvent event) {
				markStale();
				getMomentModel(SunMoonModel.this).start();
				Stage stage = Stage.getInstance();
				// A tick with no Stage instance throws IllegalStateException.
				if (stage == null) {
					throw new IllegalStateException("Required value was null.");
				}
				stage.getRenderer().invalidate();
			}
		};
	}

	public static final MomentModel getMomentModel(SunMoonModel model) {
		return model.momentModel;
	}

	private final SunMoonCalculator getCalculator() {
		return this.calculator.getValue();
	}

	private final void updateSunMoonState() {
		LocationInfo serverLi = this.momentModel.location.getInfo();
		// Without location info nothing is computed, yet ensureUpdated still sets upToDate, so the
		// old state stays until the next change marks it stale.
		if (serverLi == null) {
			return;
		}
		long millis = momentModel.getMoment().getTimeMs();
		SunMoonCalculator calculator = this.getCalculator();
		calculator.setTimeMs(millis);
		this.getCalculator().update(serverLi.getGeoPoint());
		// Applied after the calculation, so the override replaces the computed elevation.
		if (!Float.isNaN(this.altitude)) {
			this.getSunMoonState().sun.elevation = (double) this.altitude;
		}
		// The timer is stopped and restarted only for a live moment, so a non-live moment gets no
		// ticks.
		Timer t = this.timer;
		if (t != null) {
			t.stop();
			if (!momentModel.getMoment().isLive()) {
				return;
			}
			t.start();
		}
	}

	private final void updateTimer() {
		// A timer exists exactly when the model is enabled and visible; the early return makes
		// each create or remove happen once per transition.
		boolean on = this.enabled && this.visible;
		Timer t = this.timer;
		boolean running = t != null;
		if (on == running) {
			return;
		}
		if (!on) {
			if (t == null) {
				throw new IllegalStateException("Required value was null.");
			}
			t.onTick.remove(this.timerListener);
			t.stop();
			this.timer = null;
		} else {
			Timer newTimer = new Timer(60000L);
			newTimer.onTick.add(this.timerListener);
			this.timer = newTimer;
			// A new timer starts only for a live moment; later restarts happen in
			// updateSunMoonState.
			if (this.momentModel.getMoment().isLive()) {
				newTimer.start();
			}
		}
	}


	public final void ensureUpdated() {
		if (this.upToDate) {
			return;
		}
		this.updateSunMoonState();
		this.upToDate = true;
	}

	public final void disable() {
		this.setEnabled(false);
	}

	public final SunMoonState getSunMoonState() {
		SunMoonState val = this.sunMoonState;
		if (val != null) {
			return val;
		}
		throw new UninitializedPropertyAccessException("lateinit property sunMoonState has not been initialized");
	}

	/**
	 * Recalculation is deferred: this only clears upToDate and flags an astro change on the moment
	 * model's delta.
	 */
	public final void markStale() {
		this.upToDate = false;
		this.momentModel.getOrCreateDelta().astro = true;
	}

	/**
	 * Runs ensureUpdated first, so a stale state is recomputed before its elevation is compared
	 * with zero.
	 */
	public final boolean isSunBelowHorizon() {
		this.ensureUpdated();
		return this.getSunMoonState().sun.elevation < 0.0;
	}

	public final void setEnabled(boolean value) {
		if (this.enabled == value) {
			return;
		}
		this.enabled = value;
		this.updateTimer();
		if (!value) {
			this.momentModel.location.onChange.remove(this.momentListener);
			this.momentModel.getMoment().onChange.remove(this.timeListener);
		} else {
			// The state is assigned before the listeners are added, so getSunMoonState works as
			// soon as the model is enabled.
			this.setSunMoonState(this.getCalculator().state);
			this.markStale();
			this.momentModel.location.onChange.add(this.momentListener);
			this.momentModel.getMoment().onChange.add(this.timeListener);
		}
	}

	/**
	 * Stops the timer and the listeners.
	 */
	public final void dispose() {
		this.setEnabled(false);
	}

	public final void setVisible(boolean value) {
		if (this.visible == value) {
			return;
		}
		this.visible = value;
		this.updateTimer();
	}

	public final void setSunMoonState(SunMoonState v) {
		this.sunMoonState = v;
	}

	@Override
	public String toString() {
		// Returns "null" until the model has been enabled; "grows" is true while moonPhase is
		// below 0.5.
		if (this.sunMoonState == null) {
			return "null";
		}
		HexUrlUtils hexUrlUtils = HexUrlUtils.INSTANCE;
		String sunText = hexUrlUtils.indent(this.getSunMoonState().sun.toString());
		StringBuilder moonText = new StringBuilder().append(this.getSunMoonState().moon).append("\nphase ").append(this.getSunMoonState().moonPhase).append("\ngrows ").append(this.getSunMoonState().moonPhase < 0.5);
		String text = "sun \n" + sunText + "\nmoon \n" + hexUrlUtils.indent(moonText.toString());
		return text;
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}
}
