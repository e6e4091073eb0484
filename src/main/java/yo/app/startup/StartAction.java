/*
 * First link, posted by StartupTask.start on the main sequence; invoking it calls addFinishStep,
 * which requests a frame and posts a ShowStepAction.
 */
package yo.app.startup;

import kotlin.jvm.functions.Function0;

import rs.lib.mp.sequence.StepSequence;

public final class StartAction implements Function0 {
	public final StepSequence sequence;
	public final StartupTask task;

	public StartAction(StartupTask task, StepSequence stepSequence) {
		this.task = task;
		this.sequence = stepSequence;
	}

	@Override
	public final Object invoke() {
        this.task.addFinishStep(this.sequence);
        return null;
    }
}
