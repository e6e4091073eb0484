/*
 * Runs Timer, ValidateAction and ThreadController on Robolectric's paused loopers. Virtual time
 * moves forward with idleFor and idle, so each tick or run happens at a known moment. Timers run
 * on the looper of the thread that made them. Most tests therefore idle the main looper's shadow,
 * and the thread test idles its HandlerThread's looper instead.
 */
package rs.lib.mp.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.time.Timer;

/**
 * Work the library schedules on a thread's looper: Timer ticks (count, reset, play switch, thread)
 * and ValidateAction's coalesced runs.
 */
@RunWith(RobolectricTestRunner.class)
public class LooperTimingTest {
    /**
     * Shadow of the main looper: idleFor runs whatever falls due within the given span of virtual
     * time, and idle runs what is due now.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());

    private static AtomicInteger countTicks(Timer timer) {
        AtomicInteger ticks = new AtomicInteger();
        timer.onTick.add((LibEventListener<LibEvent>) e -> ticks.incrementAndGet());
        return ticks;
    }

    @Test
    public void timerStopsAfterRepeatCount() {
        // Period 100 ms with a repeat count of 3 gives ticks at 100, 200 and 300 ms and then a
        // stop, so 1000 ms counts 3 ticks.
        Timer timer = new Timer(100, 3);
        AtomicInteger ticks = countTicks(timer);
        timer.start();

        main.idleFor(Duration.ofMillis(1000));

        assertEquals(3, ticks.get());
        assertFalse(timer.isRunning());
    }

    @Test
    public void resetStartsThePeriodAgainAndPlayOffHoldsTicks() {
        Timer timer = new Timer(100);
        AtomicInteger ticks = countTicks(timer);
        timer.start();

        main.idleFor(Duration.ofMillis(60));
        // Reset at 60 ms starts the 100 ms period over, so the first tick lands at 160 ms: none by
        // 120 ms, one by 160 ms.
        timer.reset();
        main.idleFor(Duration.ofMillis(60));
        assertEquals(0, ticks.get());
        main.idleFor(Duration.ofMillis(40));
        assertEquals(1, ticks.get());

        // With play off, 500 ms pass with no tick. After play is turned back on, a full 100 ms
        // period brings the second tick.
        timer.setPlay(false);
        main.idleFor(Duration.ofMillis(500));
        assertEquals(1, ticks.get());
        timer.setPlay(true);
        main.idleFor(Duration.ofMillis(100));
        assertEquals(2, ticks.get());
        timer.dispose();
    }

    @Test
    public void timerTicksOnTheThreadThatCreatedIt() throws Exception {
        HandlerThread thread = new HandlerThread("timer-test");
        thread.start();
        Looper looper = thread.getLooper();
        AtomicReference<Thread> tickThread = new AtomicReference<>();
        // The timer is made and started inside the posted runnable, so it belongs to the
        // HandlerThread's looper.
        new Handler(looper).post(() -> {
            Timer timer = new Timer(50, 1);
            timer.onTick.add((LibEventListener<LibEvent>) e -> tickThread.set(Thread.currentThread()));
            timer.start();
        });

        // Idles the HandlerThread's looper, not the main one, long enough for the single 50 ms
        // tick.
        shadowOf(looper).idleFor(Duration.ofMillis(200));

        assertSame(thread, tickThread.get());
        thread.quit();
    }

    @Test
    public void severalInvalidationsGiveOneRun() {
        List<String> runs = new ArrayList<>();
        ValidateAction action = new ValidateAction(() -> runs.add("run"));

        // Each invalidate made before the looper runs joins the one pending run.
        action.invalidate();
        action.invalidate();
        action.invalidate();
        assertEquals(0, runs.size());

        main.idle();
        assertEquals(1, runs.size());
    }

    @Test
    public void aPostThatAFlushRanIsNotRunAgain() {
        // The controller's thread flushes while another thread's post is on its way to the looper.
        ThreadController controller = new ThreadController(Looper.getMainLooper(), "main") {
            @Override
            protected void doPost(Runnable runnable) {
                // Flushes on the controller's own thread before the post reaches the looper. The
                // runnable that flush ran must not run again when the looper handles the post.
                flush();
                super.doPost(runnable);
            }
        };
        AtomicInteger runs = new AtomicInteger();
        controller.post((Runnable) runs::incrementAndGet);
        main.idle();
        // Removes the controller's registration for this thread so that it does not stay
        // registered once the test ends.
        ThreadController.unregister(Thread.currentThread(), controller);
        assertEquals(1, runs.get());
    }
}
