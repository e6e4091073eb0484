package yo.activity;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

/**
 * Base for the main screen fragment; subclasses handle back presses, new intents, visibility
 * changes and refreshes.
 */
public abstract class BaseMainFragment extends Fragment {
	protected View view;

	protected boolean resumable = true;

	protected boolean loaded = false;

	/** Set by the subclass once it is destroyed; late callbacks check it and return. */
	protected boolean destroyed = false;

	/** Set by the subclass while the activity is paused. */
	protected boolean paused = false;

	/**
	 * True while the fragment is not started (before onStart and from onStop on).
	 */
	public boolean isStopped() {
		return !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
	}

	public boolean isLoaded() {
		return loaded;
	}

	public abstract boolean handleBackPressed();

	public abstract void handleIntent(Intent intent);

	public abstract void onVisibilityChanged(boolean hidden);

	public abstract void refresh();
}
