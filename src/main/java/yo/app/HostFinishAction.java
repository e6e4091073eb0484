/*
 * Deferred call to the screenshot controller's applyPlayState, made on each invocation; the result
 * is always null.
 */
package yo.app;

import kotlin.jvm.functions.Function0;

public final class HostFinishAction implements Function0 {
	public final ScreenshotController host;

	public HostFinishAction(ScreenshotController host) {
		this.host = host;
	}

	@Override
	public final Object invoke() {
		host.applyPlayState();
		return null;
	}
}
