/*
 * Dispatches tickSignal on each tick of a repeating timer that the constructor creates with a 1000
 * ms period and starts at once. On each tick the listener stops the timer, dispatches, then sets
 * the period again and restarts.
 */
package yo.widget.clock;

import lib.android.event.EventDispatcher;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.time.Timer;

public final class ClockTicker {
	private long period;
	private final Timer timer;
	private final LibEventListener<LibEvent> tickListener;
	public EventDispatcher<LibEvent> tickSignal;

	public ClockTicker() {
		// Restarts the timer with the current period.
		tickListener = new LibEventListener<LibEvent>() {
			@Override
			public void onEvent(LibEvent event) {
				getTimer(ClockTicker.this).stop();
				tickSignal.dispatch(null);
				getTimer(ClockTicker.this).setPeriod(getPeriod(ClockTicker.this));
				getTimer(ClockTicker.this).start();
			}
		};

		// tickSignal must exist before the timer starts, because the tick listener dispatches on
		// it.
		this.tickSignal = new EventDispatcher<LibEvent>();
		this.period = 1000L;

		this.timer = new Timer(period);
		this.timer.onTick.add(this.tickListener);
		this.timer.start();
	}

	public static final long getPeriod(ClockTicker ticker) {
		return ticker.period;
	}

	public static final Timer getTimer(ClockTicker ticker) {
		return ticker.timer;
	}
}
