/*
 * A Kotlin no-argument function adapter that captures a fragment and a flag when it is
 * constructed. Each call applies that same flag as the fragment's content padding.
 */
package yo.host.ui.landscape;

import kotlin.jvm.functions.Function0;

public final class OrganizerVisibilityCallback implements Function0 {
    public final LandscapeOrganizerFragment fragment;
    public final boolean enabled;

    public OrganizerVisibilityCallback(LandscapeOrganizerFragment landscapeOrganizerFragment, boolean z) {
        this.fragment = landscapeOrganizerFragment;
        this.enabled = z;
    }

    @Override
    public final Object invoke() {
        this.fragment.setContentPadding(this.enabled);
        return null;
    }
}
