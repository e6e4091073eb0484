package yo.activity;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base for the main screen fragment; subclasses handle back presses, new intents, visibility
 * changes and refreshes.
 */
public abstract class BaseMainFragment extends Fragment {
	protected View view;

	protected boolean resumable = true;

	protected boolean loaded = false;

	public boolean isLoaded() {
		return loaded;
	}

	public abstract boolean handleBackPressed();

	public abstract void handleIntent(Intent intent);

	public abstract void onVisibilityChanged(boolean hidden);

	public abstract void refresh();
}
