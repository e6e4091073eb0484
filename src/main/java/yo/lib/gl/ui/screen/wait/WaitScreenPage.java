/*
 * Base page for WaitScreen that tracks whether it is attached and whether it is complete,
 * announcing completion flips through onCompleteChange. Subclasses supply behaviour through the
 * doAttach, doDetach and doTaskChange hooks, which do nothing here.
 */
package yo.lib.gl.ui.screen.wait;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.event.EventFlow;
import rs.lib.mp.layout.box.Box;
import rs.lib.mp.task.Task2;

public class WaitScreenPage extends Box {
    protected WaitScreen screen;
    private boolean isAttached;
    private EventFlow<Object> onCompleteChange;
    private boolean isComplete;

    public WaitScreenPage(WaitScreen screen) {
        this.screen = screen;
        this.onCompleteChange = new EventFlow(false, 1, null);
        // Pages start complete, so a page that never calls setComplete does not block the screen's
        // completion.
        isComplete = true;
    }

    public final void attach() {
        // Attaching twice throws. The flag is set only after doAttach returns, so a throwing
        // doAttach leaves the page unattached.
        if (!!isAttached) throw new IllegalStateException("Already attached");
        doAttach();
        isAttached = true;
    }

    /**
     * Repeated detach is a no-op; the flag is cleared before doDetach runs.
     */
    public final void detach() {
        if (!isAttached) return;
        isAttached = false;
        doDetach();
    }

    public final EventFlow<Object> getOnCompleteChange() {
        return onCompleteChange;
    }

    public final boolean isAttached() {
        return isAttached;
    }

    public final boolean isComplete() {
        return isComplete;
    }

    public final void onTaskChange(Task2 newTask, Task2 oldTask) {
        doTaskChange(newTask, oldTask);
    }

    protected void doAttach() {
    }

    protected void doDetach() {
    }

    protected final void setAttached(boolean isAttached) {
        this.isAttached = isAttached;
    }

    /**
     * Dispatches only when the value changes, so WaitScreen re-evaluates only on real flips.
     */
    public final void setComplete(boolean isComplete) {
        if (this.isComplete == isComplete) {
            return;
        }
        this.isComplete = isComplete;
        getOnCompleteChange().dispatch(null);
    }

    protected void doTaskChange(Task2 newTask, Task2 oldTask) {
    }

    public final void setOnCompleteChange(EventFlow<Object> eventFlow) {
        Intrinsics.checkNotNullParameter(eventFlow, "<set-?>");
        this.onCompleteChange = eventFlow;
    }
}
