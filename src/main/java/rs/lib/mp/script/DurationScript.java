/*
 * Finishes itself once a set number of milliseconds of ticker time has passed, 1000 by default.
 * tickListener stays subscribed to the ticker's tickEvent only while the script is running and
 * playing and has a ticker. doStart, doFinish, setPlay and setTicker each add or remove the
 * listener to keep that true. Each tick event passes ticker.deltaMs to tick, and doTick adds it to
 * elapsed until elapsed reaches duration.
 */
package rs.lib.mp.script;

import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.time.Ticker;

public final class DurationScript extends Script {
    private long duration;
    private long elapsed;
    private final LibEventListener<LibEvent> tickListener;

    public DurationScript() {
        this(0L, 1, (DefaultConstructorMarker) null);
    }

    public DurationScript(long duration) {
        super();
        this.duration = duration;
        this.tickListener = new LibEventListener<LibEvent>() {
            @Override
            public void onEvent(LibEvent event) {
                Ticker ticker = DurationScript.this.getTicker();
                if (ticker == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                DurationScript.this.tick(ticker.deltaMs);
            }
        };
    }

    /**
     * The new value takes effect on the next tick because elapsed is kept; setting it below
     * elapsed finishes the script on that tick.
     */
    public final void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    protected void doStart() {
        // A restart counts from zero instead of resuming the previous elapsed time.
        this.elapsed = 0L;
        Ticker ticker = getTicker();
        if (isPlay() && ticker != null) {
            ticker.tickEvent.add(this.tickListener);
        }
    }

    @Override
    protected void doFinish() {
        Ticker ticker = getTicker();
        if (ticker != null) {
            EventFlow<LibEvent> tickEvent = ticker.tickEvent;
            if (tickEvent != null) {
                tickEvent.remove(this.tickListener);
            }
        }
    }

    @Override
    protected void doTick(long msPeriod) {
        long j = this.elapsed + msPeriod;
        this.elapsed = j;
        // With duration 1000 and 16 ms ticks, elapsed is 992 after 62 ticks and 1008 after 63, so
        // the script finishes on the 63rd tick.
        if (j >= this.duration) {
            finish();
        }
    }

    @Override
    public Ticker getTicker() {
        return super.getTicker();
    }

    @Override
    public boolean isPlay() {
        return super.isPlay();
    }

    @Override
    public void setPlay(boolean value) {
        // A call with the current value returns early, so a repeated true does not subscribe the
        // listener a second time.
        if (isPlay() == value) {
            return;
        }
        super.setPlay(value);
        Ticker ticker = getTicker();
        if (value) {
            // While the script is not running, only the play flag changes, and doStart subscribes
            // later.
            if (this.isRunning && ticker != null) {
                ticker.tickEvent.add(this.tickListener);
            }
        } else if (ticker != null) {
            EventFlow<LibEvent> tickEvent = ticker.tickEvent;
            if (tickEvent != null) {
                tickEvent.remove(this.tickListener);
            }
        }
    }

    @Override
    public void setTicker(Ticker ticker) {
        super.setTicker(ticker);
        if (isPlay() && this.isRunning && ticker != null) {
            EventFlow<LibEvent> tickEvent = ticker.tickEvent;
            if (tickEvent != null) {
                tickEvent.add(this.tickListener);
            }
        }
    }

    public DurationScript(long duration, int mask, DefaultConstructorMarker marker) {
        // Bit 1 of the mask marks duration as omitted, which gives 1000 ms; the no-argument
        // constructor passes this mask.
        this((mask & 1) != 0 ? 1000L : duration);
    }
}
