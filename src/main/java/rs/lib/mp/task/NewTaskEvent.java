/*
 * Task event named "newTask" that carries the task it announces. The task must be non-null, and
 * getTask returns it unchanged.
 */
package rs.lib.mp.task;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NewTaskEvent extends TaskEvent {
    public static final Companion Companion = new Companion(null);
    /**
     * Event name passed to TaskEvent and shared by every NewTaskEvent instance.
     */
    private static final String NAME = "newTask";
    private final rs.lib.mp.task.Task2 task;

    public NewTaskEvent(rs.lib.mp.task.Task2 task) {
        super(NAME);
        Intrinsics.checkNotNullParameter(task, "task");
        this.task = task;
    }

    @Override // rs.lib.mp.task.TaskEvent
    public rs.lib.mp.task.Task2 getTask() {
        return this.task;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
