/*
 * Posted by ShowStepAction's step; invoking it calls task.addDelayStep on the stored sequence,
 * which posts a StepAction to that same sequence.
 */
package yo.app.startup;

import kotlin.jvm.functions.Function0;

import rs.lib.mp.sequence.StepSequence;

public final class LoadStepAction implements Function0 {
	public final StepSequence sequence;
	public final StartupTask task;

	public LoadStepAction(StartupTask task, StepSequence stepSequence) {
		this.task = task;
		this.sequence = stepSequence;
	}

	@Override
	public final Object invoke() {
        this.task.addDelayStep(this.sequence);
        return null;
    }
}
