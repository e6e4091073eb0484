/*
 * Adapts a location id into a Kotlin Function0, for code that expects a no-argument callback.
 * invoke passes the id to the fragment's invokeSelectLocationIfChanged and always returns null.
 */
package yo.activity;

import kotlin.jvm.functions.Function0;

public final class SwitchLocationAction implements Function0 {
    public final MainFragment fragment;
    public final String locationId;

    public SwitchLocationAction(MainFragment mainFragment, String locationId) {
        this.fragment = mainFragment;
        this.locationId = locationId;
    }

    @Override
    public final Object invoke() {
        this.fragment.invokeSelectLocationIfChanged(this.locationId);
        return null;
    }
}
