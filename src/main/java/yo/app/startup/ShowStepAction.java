/*
 * Posted by addShowStep after a frame request; invoking it calls task.addWaitStep with the stored
 * sequence, which posts a LoadStepAction to it.
 */
package yo.app.startup;

import kotlin.jvm.functions.Function0;

import rs.lib.mp.sequence.StepSequence;

public final class ShowStepAction implements Function0 {
	public final StepSequence sequence;
	public final StartupTask task;

	public ShowStepAction(StartupTask task, StepSequence stepSequence) {
		this.task = task;
		this.sequence = stepSequence;
	}

	@Override
	public final Object invoke() {
        this.task.addWaitStep(this.sequence);
        return null;
    }
}
