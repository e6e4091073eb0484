/*
 * Moves a Moment's local time toward a target, either by setting it at once or by animating its
 * "localTimeMs" property over 350 ms with an ObjectAnimator. animateTo chooses between these paths
 * by the size of the gap in hours. setTime switches the moment to live when the requested time is
 * earlier than the current local clock for its time zone, and the end-of-animation listener does
 * the same. The pending flag is set by reset and makes the next finish go live; that finish clears
 * the flag again. dispose cancels the animator and detaches the listener, and end callbacks that
 * arrive after it are ignored.
 */
package yo.lib.mp.model.location.moment;

import rs.lib.mp.animator.AnimationAdapter;
import rs.lib.mp.animator.Animation2;
import rs.lib.mp.animator.Interpolators;
import rs.lib.mp.animator.ObjectAnimator;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.time.Clock;
import rs.lib.mp.time.Moment;

public final class LocalTimeAnimator {
	private final Moment moment;
	private EventFlow<Object> events;
	private final ObjectAnimator animator;
	private boolean pending;
	private boolean disposed;
	private final Animation2.AnimationListener tickListener;

	public LocalTimeAnimator(Moment moment) {
		this.moment = moment;
		this.events = new EventFlow<>(false, 1, null);
		this.animator = ObjectAnimator.factory.ofLong(moment, new LocalTimeProperty());

		this.tickListener = new AnimationAdapter() {

			@Override
			public void onAnimationEnd(Animation2 animation) {
				// Ignores any end callback that arrives after dispose.
				if (disposed) return;
				long minMs = Clock.localNow(getMoment().getTimeZone());
				// The animated value is kept only when no reset is pending and the time is not
				// behind the clock; otherwise the moment returns to live time.
				if (pending || getMoment().getLocalTimeMs() < minMs) {
					getMoment().goLive();
				}
				pending = false;
				getEvents().dispatch(null);
			}
		};

		this.animator.setInterpolator(Interpolators.createDefaultInterpolator());
		this.animator.addListener(this.tickListener);
	}

	public final void dispose() {
		disposed = true;
		animator.cancel();
		animator.removeListener(this.tickListener);
	}

	public final Moment getMoment() {
		return this.moment;
	}

	public final EventFlow<Object> getEvents() {
		return this.events;
	}

	/**
	 * A live moment is left untouched. Otherwise listeners are notified, pending is set, and the
	 * time animates back to local now, so the end listener, or the short-gap branch of animateTo,
	 * switches the moment to live.
	 */
	public final void reset() {
		if (this.moment.isLive()) return;
		events.dispatch(null);
		this.pending = true;
		animateTo(Clock.localNow(this.moment.getTimeZone()));
	}

	public final boolean isPending() {
		return this.pending;
	}

	public final void setTime(long timeMs) {
		animator.cancel();
		// Times earlier than local now are never stored; the moment goes live instead.
		if (timeMs < Clock.localNow(moment.getTimeZone())) {
			moment.goLive();
		} else {
			moment.setLocalTimeMs(timeMs);
		}
	}

	public final void setTimeFrom(Moment moment) {
		if (moment.isLive()) {
			this.moment.goLive();
			return;
		}
		setTime(moment.getLocalTimeMs());
	}

	public final void animateTo(long timeMs) {
		if (this.animator.isRunning()) {
			this.animator.cancel();
		}
		// Integer division truncates toward zero, so a 59-minute gap gives 0 hours and a 90-minute
		// gap gives 1.
		long hours = (timeMs - moment.getLocalTimeMs()) / 3600000L;
		// Under one hour no animation runs: a pending reset goes live directly and clears pending,
		// and otherwise the time is set outright.
		if (Math.abs(hours) < 1L) {
			if (!pending) {
				setTime(timeMs);
			} else {
				moment.goLive();
				pending = false;
			}
			return;
		}
		// Example: a target 30 hours ahead gives hours=30, so the time first jumps to the target
		// minus 12 h, and only the last 12 hours are animated.
		if (Math.abs(hours) > 12L) {
			// Jump to 12 hours before the target, then animate the rest
			long jumpHours = hours < 0L ? -12L : 12L;
			setTime(timeMs - jumpHours * 3600000L);
		}
		this.animator.setLongValues(timeMs);
		this.animator.setDuration(350L);
		this.animator.start();
	}
}
