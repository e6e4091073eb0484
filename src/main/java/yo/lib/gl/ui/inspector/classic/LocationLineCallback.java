/*
 * Wraps a LocationLine as a no-argument Kotlin function; invoking it refreshes that line and
 * returns null.
 */
package yo.lib.gl.ui.inspector.classic;

import kotlin.jvm.functions.Function0;

public final class LocationLineCallback implements Function0 {
	public final LocationLine line;

	public LocationLineCallback(LocationLine line) {
		this.line = line;
	}

	@Override
	public final Object invoke() {
        line. refresh();
        return null;
	}
}
