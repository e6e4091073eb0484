/*
 * Adapts a launcher task to a no-argument Kotlin function: invoking it runs the task and returns
 * null.
 */
package yo.app.game;

import kotlin.jvm.functions.Function0;

public final class GameRunAction implements Function0 {
	public final GameLauncher.Task task;

	public GameRunAction(GameLauncher.Task task) {
		this.task = task;
	}

	@Override
	public final Object invoke() {
		task.run();
		return null;
	}
}
