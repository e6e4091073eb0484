/*
 * Retries a callback with growing delays. Each scheduleNextRetry arms the timer with a delay
 * picked by how many retries were already scheduled, and the timer tick runs the callback. reset
 * returns to the first interval, cancelRetry withdraws a pending retry, and setStarted pauses or
 * resumes the schedule. stop detaches the tick listener so the instance never fires again.
 */
package rs.lib.mp;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.time.Timer;

public final class AutoRepeater {
	public String name;
	/**
	 * Delays in seconds for the first, second, and later retries; once the count passes the end,
	 * the last value repeats.
	 */
	private static final int[] retryIntervalsSeconds = new int[] {1, 5, 10, 60, 300, 900, 1800};
	private final int[] intervals;
	private final Timer timer;
	private final LibEventListener<LibEvent> timerListener;
	private boolean started;
	private Callback callback;
	private int retryCount;
	public static final Companion Companion = new Companion();

	public AutoRepeater(Callback callback) {
		super();
		this.callback = callback;
		timer = new Timer(1000L, 1);
		// Reads name at tick time, so a name set after construction still shows in the log.
		timerListener = new LibEventListener<LibEvent>() {
			public void onEvent(LibEvent e) {
				Logger.logInfo("AutoRepeater.onRetryTick(), name=" + name);
				runCallback();
			}
		};
		timer.onTick.add(timerListener);
		this.intervals = retryIntervalsSeconds;
	}

	/**
	 * Callers pass the current retryCount. For example, a count of 2 gives 10 × 1000 = 10,000 ms,
	 * and a count of 7 or more gives the last entry, 1,800,000 ms.
	 */
	private final long getRetryDelayMs(int retryCount) {
		int[] intervals = this.intervals;
		long last = (long)intervals[intervals.length - 1] * 1000L;
		long result = retryCount < intervals.length ? (long)intervals[this.retryCount] * 1000L : last;
		return result;
	}

	private final void runCallback() {
		this.callback.run();
	}

	/**
	 * Undoes the count increment made by the pending scheduleNextRetry, so the next schedule
	 * reuses the same interval.
	 */
	public final void cancelRetry() {
		if (timer.isRunning()) {
			--this.retryCount;
			timer.reset();
		}
	}

	public final void stop() {
		timer.stop();
		this.timer.onTick.remove(this.timerListener);
	}

	public final boolean isTimerRunning() {
		return timer.isRunning();
	}

	public final void reset() {
		retryCount = 0;
		timer.reset();
	}

	/**
	 * The delay is chosen from the count before incrementing, so the first call waits 1 s, the
	 * second 5 s, and so on.
	 */
	public final void scheduleNextRetry() {
		int index = this.retryCount;
		long delayMs = this.getRetryDelayMs(index);
		this.retryCount = index + 1;
		timer.reset();
		timer.setDelay(delayMs);
		Logger.logInfo("AutoRepeater.scheduleNextRetry(), myTimer.start(), ms=" + delayMs + ", name=" + name);
		timer.start();
	}

	/**
	 * With no retry scheduled yet, only the flag is recorded. Resuming re-arms the timer with the
	 * interval for the current count, for example 5 s after one scheduled retry.
	 */
	public final void setStarted(boolean started) {
		if (this.started != started) {
			this.started = started;
			if (this.retryCount == 0) {
				return;
			}

			if (started) {
				long intervalMs = this.getRetryDelayMs(this.retryCount);
				Logger.logInfo("AutoRepeater.start(), intervalMs=" + intervalMs + ", name=" + name);
				timer.reset();
				timer.setDelay(intervalMs);
				timer.start();
			} else {
				this.timer.stop();
			}
		}

	}

	public static final class Companion {
		private Companion() {
		}
	}
}
