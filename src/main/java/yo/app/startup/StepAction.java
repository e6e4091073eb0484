/*
 * Posted by addDelayStep; invoking it calls task.addFrameStep on the stored sequence, which posts
 * the final FinishAction to that same sequence.
 */
package yo.app.startup;

import kotlin.jvm.functions.Function0;

import rs.lib.mp.sequence.StepSequence;

public final class StepAction implements Function0 {
	public final StepSequence sequence;
	public final StartupTask task;

	public StepAction(StartupTask task, StepSequence stepSequence) {
		this.task = task;
		this.sequence = stepSequence;
	}

	@Override
	public final Object invoke() {
        this.task.addFrameStep(this.sequence);
        return null;
    }
}
