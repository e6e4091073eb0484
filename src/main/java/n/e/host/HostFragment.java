package n.e.host;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Content fragment of a {@link HostActivity}. Subclasses build their view in doCreateView, clean
 * up in doDestroy, and may consume back presses in doBackPressed.
 */
public abstract class HostFragment extends Fragment implements BackPressHandler {
	private String logTag = getClass().getSimpleName();

	public String getLogTag() {
		return logTag;
	}

	public void setLogTag(String logTag) {
		this.logTag = logTag;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return doCreateView(inflater, container, savedInstanceState);
	}

	protected abstract View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	/**
	 * Called from onDestroy before super.
	 */
	protected void doDestroy() {
	}

	@Override
	public void onDestroy() {
		doDestroy();
		super.onDestroy();
	}

	/**
	 * Not consumed by default, so the host handles the press.
	 */
	@Override
	public boolean doBackPressed() {
		return false;
	}

	@Override
	public boolean canRestore() {
		return true;
	}

	/**
	 * Shows the title on the host activity; ignored while detached.
	 */
	public void setTitle(CharSequence title) {
		FragmentActivity activity = getActivity();
		if (activity != null) activity.setTitle(title);
	}

	/**
	 * Sets the host activity's result and closes it; ignored while detached.
	 */
	public void finishWithResult(int resultCode, android.content.Intent data) {
		FragmentActivity activity = getActivity();
		if (activity == null) return;
		activity.setResult(resultCode, data);
		activity.finish();
	}

	/**
	 * Turns this fragment's options menu on or off.
	 */
	public void setOptionsMenuEnabled(boolean enabled) {
		setHasOptionsMenu(enabled);
	}

	/**
	 * Asks the host activity to rebuild its options menu; ignored while detached.
	 */
	public void invalidateOptionsMenu() {
		FragmentActivity activity = getActivity();
		if (activity != null) activity.invalidateOptionsMenu();
	}
}
