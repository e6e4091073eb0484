/*
 * Wraps an App as a Kotlin function whose invocation calls notifyLocationChanged and returns null.
 */
package yo.app;

import kotlin.jvm.functions.Function0;

public final class AppShutdownAction implements Function0 {
	public final App app;

	public AppShutdownAction(App app) {
		this.app = app;
	}

	@Override
	public final Object invoke() {
		app.notifyLocationChanged();
		return null;
	}
}
