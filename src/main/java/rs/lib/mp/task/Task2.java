/*
 * Base lifecycle for tasks. start calls the subclass's doStart, and a run then ends through done,
 * cancel or errorFinish, which finish directly or after an error event. finish fires the one-shot
 * finish callback and onFinishSignal. State is held in flags (running, finished, cancelled, need,
 * insideStart) that start, finish, retry and cancel keep consistent. start checks that it runs on
 * the thread controller chosen at construction, and cancel reposts itself there. When user retry
 * is allowed, errors go out as error events whose retry callback either restarts the task through
 * doRetry or finishes it. addChild and removeChild build a parent/child tree, and dispose defers
 * cleanup while start is still on the stack.
 */
package rs.lib.mp.task;

import java.util.ArrayList;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.CrashReporter;
import rs.lib.mp.Flags;
import rs.lib.mp.Logger;
import rs.lib.mp.PlatformKt;
import rs.lib.mp.RsError;
import rs.lib.mp.ThreadRunnable;
import rs.lib.mp.event.EventFlow;
import rs.lib.mp.event.LibEvent;
import rs.lib.mp.thread.ThreadController;

public abstract class Task2 {
    /**
     * When true, start logs each task and finish logs its elapsed milliseconds since startMs; the
     * flag is shared by all tasks.
     */
    public static boolean BENCH_ALL_TASKS_TIME;
    public static final String PARALLEL = "parallel";
    public static final String SUCCESSIVE = "successive";
    public static final Companion Companion = new Companion(null);
    /**
     * Non-null means the current or last run ended with an error; start, retry and done all clear
     * it.
     */
    private RsError error;
    /**
     * Last error event dispatched by this task, readable through getErrorEvent; retry clears it.
     */
    private TaskEvent errorEvent;
    private boolean isCancelled;
    private boolean isDisposePending;
    private boolean isDisposed;
    private boolean isFinished;
    /**
     * True only while start is on the stack; finish and dispose check it to handle calls made
     * synchronously from doStart.
     */
    private boolean isInsideStart;
    private boolean isLogEnabled;
    /**
     * Lets start be called again on a started or finished task without the restart being reported.
     */
    private boolean isRestartAllowed;
    private boolean isRunning;
    private String label;
    private String name;
    public OnFinishCallback onFinishCallback;
    private Function1<? super TaskEvent, Unit> onFinishCallbackFun;
    private Task2 parent;
    private long startMs;
    private int totalUnits;
    private int units;
    private boolean userCanCancel;
    private boolean userCanRetryAfterError;
    /**
     * Shared by error and finish events. With retry=true it restarts only if an error is still set
     * and logs a skip otherwise; with retry=false it finishes the task unless it has already
     * finished.
     */
    private final TaskEvent.RetryCallback errorRetryCallback = new TaskEvent.RetryCallback() {
        @Override
        // rs.lib.mp.task.TaskEvent.RetryCallback
        public void onRetry(boolean retry, boolean resetMode) {
            if (retry) {
                if (Task2.this.getError() != null) {
                    Task2.this.retry(resetMode);
                } else {
                    Logger.logInfo(Intrinsics.stringPlus("Task.retry() skipped, task=", Task2.this));
                }
            } else if (Task2.this.isFinished()) {
            } else {
                Task2.this.finish();
            }
        }
    };
    /**
     * The five signals dispatch TaskEvent instances for error, start, progress, label change and
     * finish.
     */
    public EventFlow<LibEvent> onErrorSignal = new EventFlow<>(false, 1, null);
    public EventFlow<LibEvent> onStartSignal = new EventFlow<>(false, 1, null);
    public EventFlow<LibEvent> onProgressSignal = new EventFlow<>(false, 1, null);
    public EventFlow<LibEvent> onLabelChangeSignal = new EventFlow<>(false, 1, null);
    public EventFlow<LibEvent> onFinishSignal = new EventFlow<>(false, 1, null);
    /**
     * Captures the stack at construction so it can be inspected later through
     * getConstructionStack.
     */
    private Exception constructionStack = new Exception();
    private boolean progressable = true;
    /**
     * Computed from hashCode the first time getUin is called, then cached.
     */
    private final Lazy uin$delegate = LazyKt.lazy(new Function0<Integer>() {
        public final int computeUin() {
            return Task2.this.hashCode();
        }

        @Override
        public Integer invoke() {
            return Integer.valueOf(computeUin());
        }
    });
    private boolean isCancellable = true;
    /**
     * Refreshed by start from doNeed. When false, start skips doStart, finish skips doFinish, and
     * the task finishes right after onStart.
     */
    private boolean isNeed = true;
    private final List<Task2> children = new ArrayList<>();
    private ThreadController threadController;

    public Task2() {
        // Prefer the controller of the current thread, fall back to the main one.
        ThreadController currentController = PlatformKt.getCurrentThreadController();
        threadController = currentController == null ? PlatformKt.getMainThreadController() : currentController;
    }

    /**
     * Debug builds reject a second dispose. doDispose runs before the children and parent are
     * dropped, so subclasses still see both.
     */
    private final void disposeImpl() {
        if (this.isDisposed && Flags.isDebug) {
            throw new RuntimeException(Intrinsics.stringPlus("task is already disposed, this=", this));
        }
        this.isDisposed = true;
        doDispose();
        this.children.clear();
        this.parent = null;
    }

    /**
     * Without user retry, the error ends the task at once and no error event is sent. With retry
     * allowed but no error listeners, finish runs first and the event is still dispatched; its
     * FinishIfRunning action then finds the task not running and does nothing.
     */
    private final void processError(Exception exception) {
        if (!this.userCanRetryAfterError) {
            finish();
            return;
        }
        if (!this.onErrorSignal.hasListeners()) {
            finish();
        }
        TaskEvent taskEvent = new TaskEvent(TaskEvent.Companion.getERROR());
        // When run, the action finishes the task unless a listener consumed the event; the retry
        // callback lets a listener restart or end the task instead.
        taskEvent.setAction(new FinishIfRunning(taskEvent, this));
        taskEvent.setTarget(this);
        taskEvent.setRetryCallback(this.errorRetryCallback);
        this.errorEvent = taskEvent;
        this.onErrorSignal.dispatch(taskEvent);
    }

    /**
     * Links both directions without a duplicate check, so adding the same child twice lists it
     * twice.
     */
    public final void addChild(Task2 child) {
        Intrinsics.checkNotNullParameter(child, "task");
        this.children.add(child);
        child.parent = this;
    }

    public final void cancel() {
        // A task bound to another thread (a GL task in the app's teardown on the main thread) is
        // cancelled on its own thread.
        if (!getThreadController().isCurrentThread()) {
            getThreadController().post((Runnable) this::cancel);
            return;
        }
        // Throws instead of ignoring the call, so callers of non-cancellable tasks must check
        // isCancellable first.
        if (!isCancellable()) {
            throw new IllegalStateException("This task does not support cancel()");
        }
        if (isCancelled()) {
            return;
        }
        setCancelled(true);
        // A task that is not running is only flagged. start clears the flag again, so a cancel
        // before start does not stop the run.
        if (!isRunning()) {
            return;
        }
        // doCancel runs before finish so subclasses stop their work before finish listeners see
        // the cancelled state.
        doCancel();
        finish();
    }

    /**
     * A running task is cancelled first, which throws if it is not cancellable. When called from
     * inside doStart, the disposal is deferred until start returns, so start never touches a
     * disposed task.
     */
    public final void dispose() {
        if (this.isRunning) {
            cancel();
        }
        if (this.isInsideStart) {
            this.isDisposePending = true;
        } else {
            disposeImpl();
        }
    }

    protected void doCancel() {
    }

    protected void doDispose() {
    }

    protected void doFinish(TaskEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
    }

    /**
     * Read by start through getNeed; returning false makes start finish the task without calling
     * doStart.
     */
    protected boolean doNeed() {
        return true;
    }

    protected final void doProgress(float units, float totalUnits) {
    }

    protected void doRetry(boolean resetMode) {
    }

    /**
     * Must eventually lead to done, errorFinish or cancel. Finishing synchronously is allowed, and
     * in that case finish sends onStart itself.
     */
    protected abstract void doStart();

    /**
     * Ends the run as a success. A call on an already finished task is reported with context keys
     * and ignored, not thrown.
     */
    public final void done() {
        if (this.isFinished) {
            CrashReporter.Companion.setStringKey("Task.name", this.name);
            CrashReporter.Companion.setBoolKey("isCancelled", isCancelled());
            RsError error = getError();
            CrashReporter.Companion.setBoolKey("isError", error != null);
            CrashReporter.Companion.setStringKey("task", String.valueOf(this));
            CrashReporter.Companion.logException(new IllegalStateException("Task.done() skipped because of isFinished==true"));
            return;
        }
        // A running task that reported an error it may retry from ends as a success here.
        this.error = null;
        finish();
    }

    /**
     * Stores the error, then processError chooses between finishing now and asking listeners
     * through an error event. ThreadTask overrides this to defer the error.
     */
    public void errorFinish(RsError error) {
        Intrinsics.checkNotNullParameter(error, "error");
        log(Intrinsics.stringPlus("errorFinish: ", error));
        this.error = error;
        processError(error);
    }

    /**
     * Posts errorFinish to the task's thread controller so it can be called from any thread.
     */
    public final void errorFinishThreadSafe(final RsError error) {
        Intrinsics.checkNotNullParameter(error, "error");
        getThreadController().postCall(new Function0<Unit>() {
            public final void doErrorFinish() {
                Task2.this.errorFinish(error);
            }

            @Override
            public Unit invoke() {
                doErrorFinish();
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Common exit point of a run; a call after finishing is reported and ignored.
     */
    protected final void finish() {
        if (this.isFinished) {
            CrashReporter.Companion.logException(new IllegalStateException(Intrinsics.stringPlus("Task.finish(), already finished, name=", this.name)));
            return;
        }
        boolean insideStart = this.isInsideStart;
        // When finish happens inside doStart, start later skips its own onStart because isRunning
        // is false, so onStart is sent here to keep start before finish.
        if (insideStart) {
            TaskEvent startEvent = new TaskEvent(TaskEvent.Companion.getSTART());
            startEvent.setTarget(this);
            this.onStartSignal.dispatch(startEvent);
        }
        // isFinished is set before the check, so a finish call on a task that never started still
        // leaves the task marked finished.
        setFinished(true);
        if (!isRunning() && !isCancelled()) {
            CrashReporter.Companion.logException(new IllegalStateException(Intrinsics.stringPlus("Task.finish(), Task has not been started or started for the second time, name=", this.name)));
            return;
        }
        setRunning(false);
        TaskEvent finishEvent = new TaskEvent(TaskEvent.Companion.getFINISH());
        finishEvent.setTarget(this);
        finishEvent.setRetryCallback(this.errorRetryCallback);
        // doFinish is skipped when start found no need. An exception from doFinish is reported and
        // rethrown, and the callback and onFinishSignal are then not reached.
        if (this.isNeed) {
            try {
                doFinish(finishEvent);
            } catch (Exception e) {
                CrashReporter.Companion.logException(e);
                throw e;
            }
        }
        if (BENCH_ALL_TASKS_TIME) {
            Logger.logInfo(Intrinsics.stringPlus(Intrinsics.stringPlus("Task.finish() ", this), Intrinsics.stringPlus(", time=", Long.valueOf(PlatformKt.getTimeMillis() - this.startMs))));
        }
        // The callback fires once and is cleared afterwards, while onFinishSignal listeners stay
        // attached for later runs.
        OnFinishCallback onFinishCallback = this.onFinishCallback;
        if (onFinishCallback != null) {
            onFinishCallback.onFinish(finishEvent);
        }
        this.onFinishCallback = null;
        this.onFinishSignal.dispatch(finishEvent);
    }

    public final List<Task2> getChildren() {
        return this.children;
    }

    public final Exception getConstructionStack() {
        return this.constructionStack;
    }

    public final RsError getError() {
        return this.error;
    }

    public final TaskEvent getErrorEvent() {
        return this.errorEvent;
    }

    public final TaskEvent.RetryCallback getErrorRetryCallback() {
        return this.errorRetryCallback;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getName() {
        return this.name;
    }

    /**
     * During a run it returns the value captured by start; otherwise it asks doNeed again.
     */
    public final boolean getNeed() {
        return this.isRunning ? this.isNeed : doNeed();
    }

    public final Function1<TaskEvent, Unit> getOnFinishCallbackFun() {
        return (Function1<TaskEvent, Unit>) this.onFinishCallbackFun;
    }

    public final Task2 getParent() {
        return this.parent;
    }

    public final boolean getProgressable() {
        return this.progressable;
    }

    public final long getStartMs() {
        return this.startMs;
    }

    public final ThreadController getThreadController() {
        return this.threadController;
    }

    public final int getTotalUnits() {
        return this.totalUnits;
    }

    public final int getUin() {
        return ((Number) this.uin$delegate.getValue()).intValue();
    }

    public final int getUnits() {
        return this.units;
    }

    public final boolean getUserCanCancel() {
        return this.userCanCancel;
    }

    public final boolean getUserCanRetryAfterError() {
        return this.userCanRetryAfterError;
    }

    public final boolean hasName() {
        return this.name != null;
    }

    public final boolean isCancellable() {
        return this.isCancellable;
    }

    public final boolean isCancelled() {
        return this.isCancelled;
    }

    protected final boolean isDisposed() {
        return this.isDisposed;
    }

    public final boolean isFinished() {
        return this.isFinished;
    }

    public final boolean isLogEnabled() {
        return this.isLogEnabled;
    }

    protected final boolean isNeed() {
        return this.isNeed;
    }

    public final boolean isRestartAllowed() {
        return this.isRestartAllowed;
    }

    public final boolean isRunning() {
        return this.isRunning;
    }

    /**
     * True while running and after finishing; a cancel before start leaves it false.
     */
    public final boolean isStarted() {
        return isRunning() || this.isFinished;
    }

    /**
     * A cancelled or errored task is finished but not successful.
     */
    public final boolean isSuccess() {
        return this.isFinished && getError() == null && !this.isCancelled;
    }

    /**
     * Prefixes Object's default identity rather than the task name, so tasks that share a name
     * stay distinguishable.
     */
    protected void log(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        if (this.isLogEnabled) {
            Logger.logInfo(super.toString() + "::" + message);
        }
    }

    /**
     * Stores units and total, then dispatches a progress event. For example, progress(3, 10) sends
     * units 3 and totalUnits 10; units is not checked against the total.
     */
    public final void progress(int units, int totalUnits) {
        setUnits(units);
        this.totalUnits = totalUnits;
        doProgress(units, totalUnits);
        TaskEvent taskEvent = new TaskEvent(TaskEvent.Companion.getPROGRESS());
        taskEvent.setTarget(this);
        taskEvent.setUnits(getUnits());
        taskEvent.setTotalUnits(totalUnits);
        this.onProgressSignal.dispatch(taskEvent);
    }

    /**
     * Null is ignored. A child missing from the list is reported but still has its parent cleared.
     */
    public final void removeChild(Task2 child) {
        if (child == null) {
            return;
        }
        if (!this.children.remove(child)) {
            CrashReporter.Companion.logException(new IllegalStateException(Intrinsics.stringPlus(Intrinsics.stringPlus(Intrinsics.stringPlus("child not found, parent=", this), ", child="), child)));
        }
        child.parent = null;
    }

    /**
     * Re-raises a child's error event as this task's own. Depth grows by one per level, the
     * child's error is copied, retry decisions go back to the child, and this event's consumed
     * state is passed down before the child's action runs.
     */
    protected final void retranslateOnError(TaskEvent childEvent) {
        Intrinsics.checkNotNullParameter(childEvent, "childEvent");
        childEvent.setDepth(childEvent.getDepth() + 1);
        TaskEvent errorEvent = new TaskEvent(TaskEvent.Companion.getERROR());
        this.error = childEvent.getTask().getError();
        this.errorEvent = errorEvent;
        errorEvent.setTarget(this);
        errorEvent.setRetryCallback(new RetryForwarder(childEvent));
        errorEvent.setAction(new RetranslateFinisher(errorEvent, childEvent));
        this.onErrorSignal.dispatch(errorEvent);
    }

    /**
     * Clears the error state and marks the task running again without going through start, so
     * startMs, need and onStart stay unchanged and doRetry has to restart the work.
     */
    public final void retry(boolean resetMode) {
        this.error = null;
        this.errorEvent = null;
        setRunning(true);
        setFinished(false);
        doRetry(resetMode);
    }

    public final void setCancellable(boolean cancellable) {
        this.isCancellable = cancellable;
    }

    protected final void setCancelled(boolean cancelled) {
        this.isCancelled = cancelled;
    }

    public final void setConstructionStack(Exception exc) {
        Intrinsics.checkNotNullParameter(exc, "<set-?>");
        this.constructionStack = exc;
    }

    protected final void setDisposed(boolean disposed) {
        this.isDisposed = disposed;
    }

    protected final void setError(RsError rsError) {
        this.error = rsError;
    }

    protected final void setErrorEvent(TaskEvent taskEvent) {
        this.errorEvent = taskEvent;
    }

    protected final void setFinished(boolean finished) {
        this.isFinished = finished;
    }

    /**
     * Every call dispatches a label event, even when the label is unchanged.
     */
    public final void setLabel(String label) {
        this.label = label;
        TaskEvent taskEvent = new TaskEvent(TaskEvent.Companion.getLABEL());
        taskEvent.setTarget(this);
        this.onLabelChangeSignal.dispatch(taskEvent);
    }

    public final void setLogEnabled(boolean logEnabled) {
        this.isLogEnabled = logEnabled;
    }

    public final void setName(String name) {
        this.name = name;
    }

    protected final void setNeed(boolean need) {
        this.isNeed = need;
    }

    /**
     * Passing the same function again does nothing. Otherwise the function is wrapped in an
     * adapter, and null clears onFinishCallback.
     */
    public final void setOnFinishCallbackFun(Function1<? super TaskEvent, Unit> onFinishCallbackFun) {
        if (Intrinsics.areEqual(this.onFinishCallbackFun, onFinishCallbackFun)) {
            return;
        }
        this.onFinishCallbackFun = onFinishCallbackFun;
        this.onFinishCallback = onFinishCallbackFun == null ? null : new FinishCallbackAdapter(onFinishCallbackFun);
    }

    public final void setProgressable(boolean progressable) {
        this.progressable = progressable;
    }

    public final void setRestartAllowed(boolean restartAllowed) {
        this.isRestartAllowed = restartAllowed;
    }

    protected final void setRunning(boolean running) {
        this.isRunning = running;
    }

    protected final void setThreadController(ThreadController controller) {
        Intrinsics.checkNotNullParameter(controller, "controller");
        this.threadController = controller;
    }

    protected final void setTotalUnits(int totalUnits) {
        this.totalUnits = totalUnits;
    }

    protected final void setUnits(int units) {
        this.units = units;
    }

    public final void setUserCanCancel(boolean userCanCancel) {
        this.userCanCancel = userCanCancel;
    }

    public final void setUserCanRetryAfterError(boolean sure) {
        this.userCanRetryAfterError = sure;
    }

    /**
     * Restarting without isRestartAllowed throws in strict mode; otherwise the restart is reported
     * and start proceeds anyway.
     */
    public final void start() {
        if (isStarted() && !this.isRestartAllowed) {
            CrashReporter.Companion.setStringKey("Task.name", this.name);
            CrashReporter.Companion.setBoolKey("isCancelled", isCancelled());
            CrashReporter.Companion.setBoolKey("isError", this.error != null);
            CrashReporter.Companion.setStringKey("task", String.valueOf(this));
            IllegalStateException illegalStateException = new IllegalStateException("Task has already been started");
            if (Flags.isStrict) {
                throw illegalStateException;
            }
            CrashReporter.Companion.logException(illegalStateException);
        }
        getThreadController().checkThread();
        if (BENCH_ALL_TASKS_TIME) {
            Logger.logInfo(Intrinsics.stringPlus("Task.start(), ", this));
        }
        this.startMs = PlatformKt.getTimeMillis();
        // Each run starts clean: the error and the cancelled flag are reset, and finished is
        // cleared for a restart.
        this.error = null;
        setCancelled(false);
        if (isFinished()) {
            setFinished(false);
        }
        // Need is captured once here so getNeed stays stable for the whole run.
        boolean need = getNeed();
        this.isNeed = need;
        setRunning(true);
        this.isInsideStart = true;
        if (need) {
            doStart();
        }
        // Skipped when doStart already finished or cancelled the task synchronously, because
        // finish then sent onStart itself.
        if (isRunning()) {
            TaskEvent taskEvent = new TaskEvent(TaskEvent.Companion.getSTART());
            taskEvent.setTarget(this);
            this.onStartSignal.dispatch(taskEvent);
        }
        this.isInsideStart = false;
        // Tasks with no need finish right after onStart, and their doFinish is skipped.
        if (!this.isNeed) {
            finish();
        }
        // A dispose requested during doStart runs now, after any finish above.
        if (this.isDisposePending) {
            disposeImpl();
        }
    }

    @Override
    public String toString() {
        String name = this.name;
        if (name == null) {
            // An unnamed task falls back to Object's default identity.
            return super.toString();
        }
        return name;
    }

    public interface OnFinishCallback {
        void onFinish(TaskEvent event);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Adapts a Kotlin function to OnFinishCallback for setOnFinishCallbackFun.
     */
    public static final class FinishCallbackAdapter implements OnFinishCallback {
        final Function1<TaskEvent, Unit> callback;

        FinishCallbackAdapter(Function1<? super TaskEvent, Unit> callback) {
            this.callback = (Function1<TaskEvent, Unit>) callback;
        }

        @Override
        public void onFinish(TaskEvent event) {
            Intrinsics.checkNotNullParameter(event, "event");
            callback.invoke(event);
        }
    }

    // Finishes the task after its error event unless the event was consumed.
    public static final class FinishIfRunning implements ThreadRunnable {
        final TaskEvent event;
        final Task2 task;

        FinishIfRunning(TaskEvent event, Task2 task) {
            this.event = event;
            this.task = task;
        }

        @Override
        public void run() {
            // Checking isRunning prevents a second finish when processError or a retry listener
            // has already finished the task.
            if (!event.isConsumed() && task.isRunning()) {
                task.finish();
            }
        }
    }

    // Passes a retry decision on to the child event's callback.
    public static final class RetryForwarder implements TaskEvent.RetryCallback {
        final TaskEvent childEvent;

        RetryForwarder(TaskEvent childEvent) {
            this.childEvent = childEvent;
        }

        @Override
        public void onRetry(boolean retry, boolean resetMode) {
            TaskEvent.RetryCallback callback = childEvent.getRetryCallback();
            // The child's event must carry a retry callback; a missing one throws instead of
            // dropping the decision.
            if (callback == null) {
                throw new IllegalStateException("Required value was null.");
            }
            callback.onRetry(retry, resetMode);
        }
    }

    // Carries the consumed state back to the child event and runs its action.
    public static final class RetranslateFinisher implements ThreadRunnable {
        final TaskEvent event;
        final TaskEvent childEvent;

        RetranslateFinisher(TaskEvent event, TaskEvent childEvent) {
            this.event = event;
            this.childEvent = childEvent;
        }

        @Override
        public void run() {
            // Marking the child's event consumed lets a child action such as FinishIfRunning see
            // the event as consumed and leave the child running.
            if (event.isConsumed()) {
                childEvent.consume();
            }
            childEvent.runAction();
        }
    }
}
