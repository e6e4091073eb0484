/*
 * Wraps an App as a Kotlin function whose invocation calls runStartup and returns null.
 */
package yo.app;

import kotlin.jvm.functions.Function0;

public final class AppResumeAction implements Function0 {
	public final App app;

	public AppResumeAction(App app) {
		this.app = app;
	}

	@Override
	public final Object invoke() {
		app.runStartup();
		return null;
	}
}
