package yo.app.stage;

import yo.app.App;

/**
 * Links one App to the stage of its GL view; made on first request (App.getStageAdapter).
 */
public final class StageAdapter {
	private final App app;

	public StageAdapter(App app) {
		this.app = app;
	}
}
