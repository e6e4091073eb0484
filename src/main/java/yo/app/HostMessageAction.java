/*
 * Captures a controller and a text string; each invocation forwards that same text to
 * dispatchCommand and returns null.
 */
package yo.app;

import kotlin.jvm.functions.Function0;

public final class HostMessageAction implements Function0 {
	public final ScreenshotController host;
	public final String text;

	public HostMessageAction(ScreenshotController host, String text) {
		this.host = host;
		this.text = text;
	}

	@Override
	public final Object invoke() {
		host.dispatchCommand(text);
		return null;
	}
}
