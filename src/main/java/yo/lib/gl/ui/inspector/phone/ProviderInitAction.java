/*
 * Holds one string captured at construction; each invoke passes it to ProviderLine.openUrl and
 * returns null, so the open can be run later as a callback.
 */
package yo.lib.gl.ui.inspector.phone;

import kotlin.jvm.functions.Function0;
import yo.lib.gl.ui.inspector.classic.ProviderLine;

/** @lambda Function0<Unit> */
public final class ProviderInitAction implements Function0 {
	public final String text;

	public ProviderInitAction(String text) {
		this.text = text;
	}

	@Override
	public final Object invoke() {
		ProviderLine.openUrl(this.text);
		return null;
	}
}
