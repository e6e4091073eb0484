/*
 * BackgroundTask whose doRun runs the given Runnable; it is built and started by
 * BackgroundTask.execute.
 */
package rs.lib.mp.file;

public final class RunnableTask extends BackgroundTask {
	private final Runnable r;

	@Override
	protected void doRun() {
			this.r.run();
	}

	RunnableTask(Runnable r) {
			super();
		this.r = r;
	}
}
