/*
 * A Kotlin one-argument function adapter. It casts its argument to a StoragePermissionWizard.Mode,
 * passes it to the fragment's purchase-flow handler and returns null.
 */
package yo.host.ui.landscape;

import kotlin.jvm.functions.Function1;

import yo.host.StoragePermissionWizard;

public final class OrganizerItemCallback implements Function1 {
    public final LandscapeOrganizerFragment fragment;

    public OrganizerItemCallback(LandscapeOrganizerFragment landscapeOrganizerFragment) {
        this.fragment = landscapeOrganizerFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        this.fragment.onPurchaseFlow((StoragePermissionWizard.Mode) obj);
        return null;
    }
}
