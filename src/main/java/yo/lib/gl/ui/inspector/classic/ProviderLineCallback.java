/*
 * Wraps a provider name as a no-argument Kotlin function; invoking it passes the name to
 * ProviderLine.openUrl and returns null.
 */
package yo.lib.gl.ui.inspector.classic;

import kotlin.jvm.functions.Function0;

public final class ProviderLineCallback implements Function0 {
	public final String name;

	public ProviderLineCallback(String name) {
		this.name = name;
	}

	@Override
	public final Object invoke() {
        ProviderLine.openUrl(name);
        return null;
	}
}
