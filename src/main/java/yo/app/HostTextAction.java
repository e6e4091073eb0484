/*
 * Captures a controller and a text string; each invocation passes the text to startScreenshotFlow
 * and returns null.
 */
package yo.app;

import kotlin.jvm.functions.Function0;

public final class HostTextAction implements Function0 {
	public final ScreenshotController host;
	public final String text;

	public HostTextAction(ScreenshotController host, String text) {
		this.host = host;
		this.text = text;
	}

	@Override
	public final Object invoke() {
		host.startScreenshotFlow(text);
		return null;
	}
}
