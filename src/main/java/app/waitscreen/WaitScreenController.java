/*
 * Drives a wait screen for the tasks shown on it. showTask enters the running state, dispatching
 * startSignal, then either shows the screen at once and adds the task to a watcher parent task, or
 * fades in first and lets TaskFinishCallback add it. Starting the watcher arms a watchdog that
 * reports a stuck screen; finishing it stops the watchdog and queues a deferred fade-out that
 * fires only if the watcher is empty. A successful fade-out calls onFinish, which leaves the
 * running state and dispatches finishSignal.
 */
package app.waitscreen;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.device.GlStageRenderer;
import rs.lib.mp.device.TextureManager;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.event.LibEventListener;
import rs.lib.mp.display.Stage;
import rs.lib.mp.stage.StageProvider;
import rs.lib.mp.stage.StageTaskQueue;
import rs.lib.mp.task.ParentTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.time.Timer;

import rs.lib.mp.Logger;

import yo.host.Host;
import yo.lib.gl.ui.screen.wait.WaitScreen;

public final class WaitScreenController {
    /**
     * One instance serves every fade-out, so each successful fade-out ends in onFinish.
     */
    private final ScreenFinishCallback finishCallback;
    public EventFlow<Object> finishSignal;
    public String name;
    private final GlStageRenderer renderer;
    public EventFlow<Object> startSignal;
    private final LibEventListener<Object> taskStartListener;
    private final LibEventListener<LibEvent> watcherFinishListener;
    private final ParentTask watcherTask;
    private final LibEventListener<LibEvent> watcherStartListener;
    private Timer watchdogTimer;
    private final WaitScreen waitScreen;
    /**
     * startSignal and finishSignal fire only when this flag flips, so a repeated start or finish
     * just logs a warning.
     */
    private boolean running;
    /**
     * Set by attach; dispose cancels the watcher and drops its finish listener only when this is
     * set.
     */
    private boolean attached;

    public WaitScreenController(GlStageRenderer renderer) {
        Intrinsics.checkNotNullParameter(renderer, "renderer");
        this.renderer = renderer;
        startSignal = new EventFlow<Object>(false, 1, null);
        finishSignal = new EventFlow<Object>(false, 1, null);
        name = "empty";
        waitScreen = new WaitScreen();
        ParentTask parentTask = new ParentTask();
        parentTask.setName(Intrinsics.stringPlus("WatcherTask, ", parentTask.getName()));
        parentTask.setWatcher(true);
        getWaitScreen().setTask(parentTask);
        watcherTask = parentTask;
        watcherStartListener = new LibEventListener<LibEvent>() {
            @Override
            public void onEvent(LibEvent event) {
                Timer timer = watchdogTimer;
                if (timer == null) {
                    // Built on the first watcher start and reused for later starts; 20000 ms is 20
                    // seconds.
                    timer = new Timer(20000L, 1);
                    timer.signal.add(new StuckLogListener(WaitScreenController.this));
                    watchdogTimer = timer;
                }
                timer.start();
            }
        };
        watcherFinishListener = new LibEventListener<LibEvent>() {
            @Override
            public void onEvent(LibEvent event) {
                Timer timer = watchdogTimer;
                // The timer is created on the watcher's start, so a finish with no prior start
                // throws here.
                if (timer != null) {
                    timer.stop();
                    scheduleFadeOut();
                    return;
                }
                throw new IllegalStateException("Required value was null.");
            }
        };
        watcherTask.onStartSignal.add(watcherStartListener);
        watcherTask.onFinishSignal.add(watcherFinishListener);
        waitScreen.setFadeIntervalSec(0.3f);
        waitScreen.setVisible(true);
        waitScreen.invalidate();
        finishCallback = new ScreenFinishCallback(this);
        // Registered by attach on the texture manager's reloaded signal: the reload task, which
        // must exist, is shown again from the wait screen's thread, and a self-removing listener
        // is added to its finish signal.
        taskStartListener = new LibEventListener<Object>() {
            @Override
            public void onEvent(Object event) {
                Task2 task = ((TextureManager) renderer.getTicker()).getReloadTask();
                if (task != null) {
                    getWaitScreen().getThreadController().addTask(new RestartTaskRunnable(task, WaitScreenController.this));
                    task.onFinishSignal.add(new RemoveFinishListener(task));
                    return;
                }
                throw new IllegalStateException("Required value was null.");
            }
        };
    }

    /**
     * These static accessors let the package's helper callbacks reach private state and onFinish.
     */
    public static final ScreenFinishCallback getFinishCallback(WaitScreenController controller) {
        return controller.finishCallback;
    }

    public static final ParentTask getWatcherTask(WaitScreenController controller) {
        return controller.watcherTask;
    }

    public static final void runOnFinish(WaitScreenController controller) {
        controller.onFinish();
    }

    private final void onFinish() {
        if (!this.running) {
            Logger.logWarning(Intrinsics.stringPlus("WaitScreenController.onFinish(), not running, name=", this.name));
            return;
        }
        this.running = false;
        this.finishSignal.dispatch(null);
    }

    private final void scheduleFadeOut() {
        Stage stage = StageProvider.getCurrent();
        if (stage != null) {
            StageTaskQueue queue = stage.getTaskQueue();
            queue.prepare();
            // The fade-out check runs three queue passes later
            queue.add(new ScheduleDisposeTask(queue, this));
            return;
        }
        throw new IllegalStateException("Required value was null.");
    }

    private final void onStart() {
        if (this.running) {
            Logger.logWarning(Intrinsics.stringPlus("WaitScreenController.onStart(), already running, name=", this.name));
            return;
        }
        this.running = true;
        this.startSignal.dispatch(null);
    }

    public final void showTask(Task2 task, boolean instant) {
        Intrinsics.checkNotNullParameter(task, "task");
        // A supported renderer always forces the instant path, whatever the caller passed.
        if (this.renderer.isSupported()) {
            instant = true;
        }
        // A finished task is ignored before any state change, so no startSignal is dispatched for
        // it.
        if (task.isFinished()) {
            return;
        }
        if (!this.running) {
            onStart();
        }
        if (instant) {
            // The task joins the watcher before it starts, so the watcher counts it;
            // StartTaskRunnable later starts it, or removes it if it was cancelled by then.
            this.waitScreen.instantFadeIn();
            this.watcherTask.add(task);
            this.waitScreen.getThreadController().addTask(new StartTaskRunnable(task, this));
            return;
        }
        // On this path the task joins the watcher only when the fade-in completes, through
        // TaskFinishCallback.
        this.waitScreen.fadeIn(new TaskFinishCallback(task, this));
    }

    public final void show(Task2 task, boolean instant) {
        showTask(task, instant);
    }

    public final void dispose() {
        this.waitScreen.dispose();
        ((TextureManager) this.renderer.getTicker()).reloadedSignal.remove(this.taskStartListener);
        if (this.attached) {
            this.watcherTask.cancel();
            this.watcherTask.onFinishSignal.remove(this.watcherFinishListener);
        }
        Timer timer = this.watchdogTimer;
        // The timer is stopped if running and then dropped, so a later watcher start builds a new
        // one.
        if (timer != null) {
            if (timer.isRunning()) {
                timer.stop();
            }
            this.watchdogTimer = null;
        }
    }

    public final WaitScreen getWaitScreen() {
        return this.waitScreen;
    }

    public final boolean isRunning() {
        return this.running;
    }

    public final void attach() {
        this.attached = true;
        // Also gives the screen the host's location manager; dispose removes the reload listener
        // added here.
        this.waitScreen.setLocationManager(Host.getInstance().getModel().getLocationManager());
        ((TextureManager) this.renderer.getTicker()).reloadedSignal.add(this.taskStartListener);
    }
}
