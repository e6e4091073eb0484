/*
 * Base class for scripts driven by a repeating Timer. The timer interval, 33 ms by default, is
 * multiplied by Flags.scale and truncated to long. The timer runs only while the script is both
 * playing and running, and setPlay and start recheck this through validateTimer. Each timer tick
 * calls onTimerEvent, which is empty here and is meant for subclasses.
 */
package rs.lib.mp.script;

import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.Flags;
import rs.lib.mp.Logger;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.time.Timer;

public class TimerScript extends Script {
    protected long time;
    private final LibEventListener<LibEvent> listener;
    public Timer timer;

    public TimerScript() {
        this(0L, 1, (DefaultConstructorMarker) null);
    }

    public TimerScript(long interval) {
        super();
        this.timer = new Timer((long) (interval * Flags.scale));
        this.listener = new LibEventListener<LibEvent>() {
            @Override
            public void onEvent(LibEvent event) {
                TimerScript.this.onTimerEvent(event);
            }
        };
    }

    @Override
    public boolean isPlay() {
        return super.isPlay();
    }

    @Override
    public void setPlay(boolean value) {
        if (super.isPlay() == value) {
            return;
        }
        super.setPlay(value);
        validateTimer();
    }

    private final void validateTimer() {
        if (isPlay() && this.isRunning) {
            this.timer.start();
        } else {
            this.timer.stop();
        }
    }

    protected void onTimerEvent(LibEvent libEvent) {
    }

    @Override
    public void start() {
        // super.start must come first, because validateTimer reads isRunning to decide whether the
        // timer runs.
        super.start();
        validateTimer();
        this.timer.onTick.add(this.listener);
    }

    @Override
    protected void finish() {
        // Only a running script stops its timer and unsubscribes before finishing; any other call
        // just logs and leaves the state unchanged.
        if (this.isRunning) {
            this.timer.stop();
            this.timer.onTick.remove(this.listener);
            super.finish();
            return;
        }
        Logger.logSevere("TimerScript.finish(), unexpected call, the script is not running");
    }

    public TimerScript(long interval, int mask, DefaultConstructorMarker marker) {
        // Bit 1 of the mask marks the interval as omitted, which gives 33 ms before scaling.
        this((mask & 1) != 0 ? 33L : interval);
    }
}
