package yo.lib.gl.ui.inspector.phone;

import kotlin.jvm.functions.Function0;

/** @lambda Function0<Unit> */
public final class ProviderInitAction implements Function0 {
	/**
	 * The text given at construction is passed on to ProviderPart each time this runs.
	 */
	public final String text;

	public ProviderInitAction(String str) {
		this.text = str;
	}

	@Override
	public final Object invoke() {
		ProviderPart._lambda$new$0(this.text);
		return null;
	}
}
