/*
 * Wraps a PhoneInspector as a no-argument callback; each invoke forwards to the inspector's
 * refresh handler and returns null.
 */
package yo.lib.gl.ui.inspector.phone;

import kotlin.jvm.functions.Function0;

/** @lambda Function0<Unit> */
public final class PhoneHostRefreshAction implements Function0 {
	public final PhoneInspector host;

	public PhoneHostRefreshAction(PhoneInspector phoneInspector) {
		this.host = phoneInspector;
	}

	@Override
	public final Object invoke() {
		this.host.onRefreshAction();
		return null;
	}
}
