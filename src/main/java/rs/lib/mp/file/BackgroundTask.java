/*
 * Base for ExecutorTask subclasses that run on the shared IOExecutor thread. The static execute
 * helper wraps a Runnable in a RunnableTask and starts it at once.
 */
package rs.lib.mp.file;

import rs.lib.mp.task.ExecutorTask;

public abstract class BackgroundTask<T> extends ExecutorTask<T> {
	public static final BackgroundTask.Companion Companion = new BackgroundTask.Companion();

	public BackgroundTask() {
		// Every subclass shares this one executor, so their work runs one after another.
		super(IOExecutor.Companion.getInstance().getExecutor());
	}

	public static final <T> BackgroundTask<T> execute(Runnable runnable) {
		return Companion.execute(runnable);
	}

	public static final class Companion {
		public final <T> BackgroundTask<T> execute(Runnable r) {
			RunnableTask task = new RunnableTask(r);
			task.start();
			return task;
		}

		private Companion() {
		}
	}
}
