/*
 * A Kotlin two-argument function adapter. It casts the first argument to a View and the second to
 * a LandscapeItem, hands both to the fragment's cover-view binding and returns null.
 */
package yo.host.ui.landscape;

import android.view.View;

import kotlin.jvm.functions.Function2;

import yo.host.ui.landscape.view.LandscapeItem;

public final class OrganizerViewCallback implements Function2 {
    public final LandscapeOrganizerFragment fragment;

    public OrganizerViewCallback(LandscapeOrganizerFragment landscapeOrganizerFragment) {
        this.fragment = landscapeOrganizerFragment;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        this.fragment.bindCoverView((View) obj, (LandscapeItem) obj2);
        return null;
    }
}
