/*
 * Stateless singleton function that calls the static App.checkLeaks on each invocation; the
 * private constructor keeps INSTANCE the only instance.
 */
package yo.app;

import kotlin.jvm.functions.Function0;

public final class AppStaticAction implements Function0 {
	public static final AppStaticAction INSTANCE = new AppStaticAction();

	private AppStaticAction() {
	}

	@Override
	public final Object invoke() {
		App.checkLeaks();
		return null;
	}
}
