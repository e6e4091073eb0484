/*
 * A Kotlin one-argument function adapter. It casts its argument to Boolean, forwards it to the
 * fragment's loading-state handler and returns null.
 */
package yo.host.ui.landscape;

import kotlin.jvm.functions.Function1;

public final class OrganizerBooleanCallback implements Function1 {
    public final LandscapeOrganizerFragment fragment;

    public OrganizerBooleanCallback(LandscapeOrganizerFragment landscapeOrganizerFragment) {
        this.fragment = landscapeOrganizerFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        this.fragment.onLoadingStateChange((Boolean) obj);
        return null;
    }
}
