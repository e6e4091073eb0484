package yo.tv.landscapes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import n.e.host.HostFragment;

import kotlin.c0.d.q;

import yo.app.R;

public final class LandscapeOrganizerFragment2 extends HostFragment {
    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        q.f(inflater, "inflater");
        View view = inflater.inflate(R.layout.tv_landscape_organizer_fragment, container, false);
        q.e(view, "inflater.inflate(R.layout.tv_landscape_organizer_fragment, container, false)");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        q.f(view, "view");
        // A new browse fragment is added on every call and receives the same arguments as its
        // parent.
        Fragment fragment = new LandscapeOrganizerBrowseFragment();
        fragment.setArguments(this.getArguments());
        this.getChildFragmentManager().n().p(R.id.fragment_container, fragment).h();
    }
}
