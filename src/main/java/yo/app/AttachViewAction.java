/*
 * Binds an App and a view group so that invoking the function passes that group to
 * startPreloadView and returns null.
 */
package yo.app;

import android.view.ViewGroup;

import kotlin.jvm.functions.Function0;

public final class AttachViewAction implements Function0 {
	public final App app;
	public final ViewGroup view;

	public AttachViewAction(App app, ViewGroup view) {
		this.app = app;
		this.view = view;
	}

	@Override
	public final Object invoke() {
		app.startPreloadView(view);
		return null;
	}
}
