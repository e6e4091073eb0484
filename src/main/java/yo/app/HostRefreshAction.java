/*
 * Deferred call to the screenshot controller's showSkippedToast, made on each invocation; returns
 * null.
 */
package yo.app;

import kotlin.jvm.functions.Function0;

public final class HostRefreshAction implements Function0 {
	public final ScreenshotController host;

	public HostRefreshAction(ScreenshotController host) {
		this.host = host;
	}

	@Override
	public final Object invoke() {
		host.showSkippedToast();
		return null;
	}
}
