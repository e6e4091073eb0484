/*
 * Parent task that caps how many children run at once and holds extra tasks in a first-in,
 * first-out list. enqueue adds a task as a child while the child count is below the limit and
 * queues it otherwise. doChildFinish moves the oldest waiting task into the children.
 */
package rs.lib.mp.task;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class TaskQueue extends ParentTask {
    private int myMaxChildren;
    private final ArrayList<Task2> myTaskQueue;

    public TaskQueue(int maxChildren) {
        myMaxChildren = maxChildren;
        myTaskQueue = new ArrayList<>();
    }

    // Runs the task right away while below the limit, otherwise waits for a child to finish.
    public final void enqueue(Task2 task) {
        Intrinsics.checkNotNullParameter(task, "task");
        getThreadController().checkThread();
        // With maxChildren 2 and two current children, a third task waits in the list.
        if (getChildren().size() < myMaxChildren) {
            add(task, false);
        } else {
            myTaskQueue.add(task);
        }
    }

    @Override // rs.lib.mp.task.ParentTask
    public void doChildFinish() {
        if (myTaskQueue.isEmpty()) {
            return;
        }
        // Removing index 0 keeps first-in, first-out order, and one waiting task is started per
        // doChildFinish call.
        Task2 next = myTaskQueue.remove(0);
        Intrinsics.checkNotNullExpressionValue(next, "myQueue.removeAt(0)");
        add(next, false);
    }
}
