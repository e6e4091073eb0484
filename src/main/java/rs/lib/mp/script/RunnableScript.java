/*
 * Wraps an MpRunnable as a script. Without a timer, starting the script runs the runnable at once
 * and then finishes it. With a timer, doStart instead resets and restarts that timer.
 */
package rs.lib.mp.script;

import rs.lib.mp.MpRunnable;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.time.Timer;

public final class RunnableScript extends Script {
    private final LibEventListener<LibEvent> listener;
    private MpRunnable runnable;
    private Timer timer;

    public RunnableScript(MpRunnable r) {
        super();
        this.runnable = r;
        this.listener = new LibEventListener<LibEvent>() {
            @Override
            public void onEvent(LibEvent event) {
                RunnableScript.this.run();
            }
        };
    }

    private final void run() {
        MpRunnable runnable = this.runnable;
        if (runnable != null) {
            runnable.run();
        }
        // The runnable may cancel the script while it runs; in that case finish is skipped. A null
        // runnable goes straight to finish.
        if (this.isCancelled) {
            return;
        }
        finish();
    }

    @Override
    protected void doStart() {
        Timer timer = this.timer;
        if (timer == null) {
            run();
            return;
        }
        // The reset comes before start, so every start counts the full interval from zero.
        timer.reset();
        timer.start();
    }
}
