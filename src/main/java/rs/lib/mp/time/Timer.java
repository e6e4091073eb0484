package rs.lib.mp.time;

import rs.lib.mp.PlatformKt;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.thread.ThreadController;

/**
 * Ticks onTick every delay ms on the thread that created it (through that thread's
 * ThreadController) while running. With repeatCount > 0 it stops by itself after that many ticks;
 * 0 means forever. reset() clears the tick count, so a one-shot timer can be started again. While
 * play is off (setPlay(false)) a running timer holds its ticks back.
 */
public class Timer {
    public final EventFlow<LibEvent> onTick = new EventFlow<>();
    /**
     * The same signal as onTick, under the names callers use.
     */
    public final EventFlow<LibEvent> tickEvent = onTick;
    public final EventFlow<LibEvent> onChange = onTick;
    public final EventFlow<LibEvent> event = onTick;
    public final EventFlow<LibEvent> dispatcher = onTick;
    public final EventFlow<LibEvent> eventDispatcher = onTick;
    public final EventFlow<LibEvent> signal = onTick;
    public final EventFlow<LibEvent> tickFlow = onTick;
    public final EventFlow<LibEvent> tickSignal = onTick;
    public final EventFlow<LibEvent> timerSignal = onTick;
    private long delay;
    private int repeatCount;
    private boolean isRunning;
    private boolean isPlay = true;
    private boolean isDisposed;
    private int tickCount;
    private long tickDelta;
    private long lastTickMs;
    private final ThreadController threadController = PlatformKt.getThreadController();
    private final LibEvent tickEventObject = new LibEvent("tick");
    private final Runnable tickRunnable = this::onTimer;

    public Timer(long delay, int repeatCount) {
        this.delay = delay;
        this.repeatCount = repeatCount;
    }

    public Timer(long delay) {
        this(delay, 0);
    }

    public Timer() {
        this(1000L, 0);
    }

    public final long getDelay() {
        return delay;
    }

    public final void setDelay(long delay) {
        if (this.delay == delay) {
            return;
        }
        this.delay = delay;
        if (isRunning) {
            schedule();
        }
    }

    public final void setPeriod(long period) {
        setDelay(period);
    }

    public final long getInterval() {
        return delay;
    }

    public final void setInterval(long interval) {
        setDelay(interval);
    }

    /**
     * Time between the last two ticks, ms.
     */
    public final float getDelta() {
        return (float) tickDelta;
    }

    public final int getRepeatCount() {
        return repeatCount;
    }

    public final void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public final boolean isRunning() {
        return isRunning;
    }

    public final boolean isPlay() {
        return isPlay;
    }

    public final boolean isDisposed() {
        return isDisposed;
    }

    /**
     * Ticks since the last reset().
     */
    public final int getTickCount() {
        return tickCount;
    }

    /**
     * Time between the last two ticks, ms.
     */
    public final long getTickDelta() {
        return tickDelta;
    }

    public final void start() {
        if (isDisposed || isRunning) {
            return;
        }
        if (repeatCount > 0 && tickCount >= repeatCount) {
            tickCount = 0;
        }
        isRunning = true;
        lastTickMs = PlatformKt.getTimeMillis();
        schedule();
    }

    public final void stop() {
        if (!isRunning) {
            return;
        }
        isRunning = false;
        threadController.remove(tickRunnable);
    }

    public final void resume() {
        start();
    }

    /**
     * Starts over: the tick count and the current period begin again.
     */
    public final void restart() {
        stop();
        tickCount = 0;
        start();
    }

    public final void setRunning(boolean running) {
        if (running) {
            start();
        } else {
            stop();
        }
    }

    /**
     * Clears the tick count and, when running, starts the current period again.
     */
    public final void reset() {
        tickCount = 0;
        if (isRunning) {
            lastTickMs = PlatformKt.getTimeMillis();
            schedule();
        }
    }

    public final void setPlay(boolean play) {
        if (isPlay == play) {
            return;
        }
        isPlay = play;
        if (isRunning) {
            if (play) {
                schedule();
            } else {
                threadController.remove(tickRunnable);
            }
        }
    }

    public void dispose() {
        stop();
        onTick.removeAll();
        isDisposed = true;
    }

    private void schedule() {
        threadController.remove(tickRunnable);
        if (isPlay) {
            threadController.postDelayed(tickRunnable, Math.max(0L, delay));
        }
    }

    private void onTimer() {
        if (!isRunning || !isPlay) {
            return;
        }
        long now = PlatformKt.getTimeMillis();
        tickDelta = now - lastTickMs;
        lastTickMs = now;
        tickCount++;
        if (repeatCount > 0 && tickCount >= repeatCount) {
            isRunning = false;
        } else {
            schedule();
        }
        tickEventObject.setConsumed(false);
        tickEventObject.setTarget(this);
        onTick.dispatch(tickEventObject);
    }
}
