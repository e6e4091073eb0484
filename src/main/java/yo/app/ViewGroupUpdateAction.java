/*
 * Binds an App and a view group; invoking the function calls onGroupAttached with that group and
 * returns null.
 */
package yo.app;

import android.view.ViewGroup;

import kotlin.jvm.functions.Function0;

public final class ViewGroupUpdateAction implements Function0 {
	public final App app;
	public final ViewGroup view;

	public ViewGroupUpdateAction(App app, ViewGroup view) {
		this.app = app;
		this.view = view;
	}

	@Override
	public final Object invoke() {
		app.onGroupAttached(view);
		return null;
	}
}
