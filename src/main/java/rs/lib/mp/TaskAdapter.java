/*
 * Exposes a Task2 as an Awaitable. Ready means finished, and waiting on an unstarted task starts
 * it.
 */
package rs.lib.mp;

import rs.lib.mp.task.Task2;

public final class TaskAdapter extends Awaitable {
    private final Task2 task;

	public TaskAdapter(Task2 task) {
        super();
		this.task = task;
	}

	public final Task2 getTask() {
		return this.task;
	}

	@Override
	public boolean isReady() {
		return this.task.isFinished();
	}

	@Override
	public void whenReady(Callback onReady) {
		if (this.task.isFinished()) {
			onReady.run();

		} else {
			// The one-shot listener is registered before start(), so a task that finishes during
			// start still runs onReady.
			this.task.onFinishSignal.once(new TaskCompletionListener(onReady));
			if (!this.task.isStarted()) {
				this.task.start();
			}

		}
	}
}
