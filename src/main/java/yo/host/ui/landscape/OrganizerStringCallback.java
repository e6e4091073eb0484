/*
 * A Kotlin one-argument function adapter. It casts its argument to a String, shows it through the
 * fragment's error toast and returns null.
 */
package yo.host.ui.landscape;

import kotlin.jvm.functions.Function1;

public final class OrganizerStringCallback implements Function1 {
    public final LandscapeOrganizerFragment fragment;

    public OrganizerStringCallback(LandscapeOrganizerFragment landscapeOrganizerFragment) {
        this.fragment = landscapeOrganizerFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        this.fragment.showErrorToast((String) obj);
        return null;
    }
}
