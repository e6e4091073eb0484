/*
 * Hosts the TV landscape organizer: it inflates a container layout and, once its view exists,
 * places a new LandscapeOrganizerBrowseFragment in it with the same arguments. Listeners on
 * onAttached, such as TvLandscapeOrganizerActivity, learn when the fragment is attached.
 */
package yo.tv.landscapes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.content.Context;

import androidx.fragment.app.Fragment;

import n.e.host.HostFragment;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.event.EventFlow;

import yo.app.R;

public final class LandscapeOrganizerFragment2 extends HostFragment {
    /** Told with this fragment when it is attached to its activity. */
    public final EventFlow<Fragment> onAttached = new EventFlow<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Dispatched after super.onAttach, so listeners run once the fragment is attached to its
        // context.
        this.onAttached.dispatch(this);
    }

    @Override
    public View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        View view = inflater.inflate(R.layout.tv_landscape_organizer_fragment, container, false);
        Intrinsics.checkNotNullExpressionValue(view, "inflater.inflate(R.layout.tv_landscape_organizer_fragment, container, false)");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        Fragment fragment = new LandscapeOrganizerBrowseFragment();
        // The arguments are forwarded unchanged; the browse fragment's onCreate throws if they are
        // null.
        fragment.setArguments(this.getArguments());
        // replace rather than add, so each newly created view ends up with a single browse
        // fragment in the container.
        this.getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }
}
