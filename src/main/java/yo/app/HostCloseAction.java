/*
 * Deferred call to the screenshot controller's stopPlaybackOnce, made each time the function is
 * invoked; returns null.
 */
package yo.app;

import kotlin.jvm.functions.Function0;

public final class HostCloseAction implements Function0 {
	public final ScreenshotController host;

	public HostCloseAction(ScreenshotController host) {
		this.host = host;
	}

	@Override
	public final Object invoke() {
		host.stopPlaybackOnce();
		return null;
	}
}
