package yo.tv;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A navigation pane on the TV screen; its view is a NavigationView that points back at it.
 */
public class NavigationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NavigationView view = new NavigationView(inflater.getContext());
        view.navigationFragment = this;
        return view;
    }

    /**
     * The view that gets focus when the user moves left out of the pane: the nearest focusable
     * view to the left of it, or null.
     */
    public View findLeftFocus() {
        View view = getView();
        return view == null ? null : view.focusSearch(View.FOCUS_LEFT);
    }
}
