/*
 * Emits tickSignal once a minute, half a second after each minute boundary, between start and
 * stop. start schedules the first callback, and each callback dispatches the signal and schedules
 * the next one, so ticks form a self-renewing chain. stop clears running and cancels the pending
 * callback. start and stop must alternate: starting while running or stopping while stopped throws
 * IllegalStateException.
 */
package yo.host.ui.location.organizer.time;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import app.obrorio.debug.DebugLog;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.time.Clock;

public final class TimeTicker {
    private boolean running;
    private final Function0<Unit> tickCallback;
    public final EventFlow<Object> tickSignal;

    public TimeTicker() {
        super();
        this.tickSignal = new EventFlow<Object>(false, 1, null);
        final class TickCallback extends Lambda implements Function0 {
            TickCallback() {
                super(0);
            }

            @Override
            public Object invoke() {
                tick();
                return Unit.INSTANCE;
            }

            public final void tick() {
                DebugLog.logIfEnabled("TimeTicker", "onTick");
                // A callback that still runs after stop dispatches nothing and schedules nothing,
                // which ends the chain.
                if (!TimeTicker.this.running) {
                    return;
                }
                EventFlow.dispatch$default(TimeTicker.this.tickSignal, null, 1, null);
                TimeTicker.this.queueNextTick();
            }
        }
        this.tickCallback = new TickCallback();
    }

    /**
     * For now at 10:15:20.300, the minute starts at 10:15:00.000, so the delay is 60000 + 500 -
     * 20300 = 40200 ms, landing at 10:16:00.500.
     */
    private final void queueNextTick() {
        long now = System.currentTimeMillis();
        // half a second after the start of the next minute
        long delay = Clock.startOfMinute(now) + 60000L + 500L - now;
        DebugLog.logIfEnabled("TimeTicker", "queueNextTick: next after " + delay + " ms");
        PlatformKt.getPlatformFactoryAlt().schedule(this.tickCallback, delay);
    }

    public final boolean getRunning() {
        return this.running;
    }

    public final void start() {
        DebugLog.logIfEnabled("TimeTicker", "start");
        boolean wasRunning = this.running;
        if (wasRunning) {
            throw new IllegalStateException("Check failed.");
        }
        if (wasRunning) {
            return;
        }
        this.running = true;
        this.queueNextTick();
    }

    public final void stop() {
        DebugLog.logIfEnabled("TimeTicker", "stop");
        boolean wasRunning = this.running;
        if (!wasRunning) {
            throw new IllegalStateException("Check failed.");
        }
        if (!wasRunning) {
            return;
        }
        this.running = false;
        PlatformKt.getPlatformFactoryAlt().cancel(this.tickCallback);
    }
}
