package rs.lib.mp.stage;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.display.Stage;

/**
 * Tasks of a stage run on its coming frames, one pass a frame: a pass runs the tasks queued
 * before it started, so a task that adds another one delays it by one more frame.
 */
public final class StageTaskQueue {
    private final Stage stage;
    private final ArrayList<Function0<Unit>> tasks = new ArrayList<>();
    private boolean scheduled;

    public StageTaskQueue(Stage stage) {
        this.stage = stage;
    }

    /**
     * Makes sure a pass is scheduled on the next frame.
     */
    public final void prepare() {
        if (this.scheduled) return;
        this.scheduled = true;
        this.stage.getRenderer().addPostTask(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                StageTaskQueue.this.runPass();
                return Unit.INSTANCE;
            }
        });
    }

    public final void add(Function0<Unit> task) {
        this.tasks.add(task);
        prepare();
    }

    public final boolean isEmpty() {
        return this.tasks.isEmpty();
    }

    private void runPass() {
        this.scheduled = false;
        if (this.stage.isDisposed()) {
            this.tasks.clear();
            return;
        }
        ArrayList<Function0<Unit>> pass = new ArrayList<>(this.tasks);
        this.tasks.clear();
        for (int i = 0; i < pass.size(); i++) {
            pass.get(i).invoke();
        }
    }
}
