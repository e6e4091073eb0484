package n.e.host;

import androidx.fragment.app.Fragment;

/**
 * An activity showing one content fragment at a time.
 */
public interface FragmentHost<F extends Fragment> {
	/**
	 * @return the fragment shown now, or null
	 */
	F getFragment();

	/**
	 * Replaces the shown fragment with a cross-fade.
	 */
	void showFragmentWithAnimation(F fragment);
}
