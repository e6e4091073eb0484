/*
 * Last link of StartupTask's posted step chain; invoking it calls startPlaying, which starts the
 * task playing.
 */
package yo.app.startup;

import kotlin.jvm.functions.Function0;

public final class FinishAction implements Function0 {
	public final StartupTask task;

	public FinishAction(StartupTask task) {
		this.task = task;
	}

	@Override
	public final Object invoke() {
        this.task.startPlaying();
        return null;
    }
}
