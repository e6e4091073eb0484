/*
 * A callable that calls enableAmelie on the given menu controller with the flag fixed at
 * construction, then returns null.
 */
package yo.activity;

import kotlin.jvm.functions.Function0;

public final class ToggleCall implements Function0 {
    public final boolean enabled;

    public final OverflowMenuController target;

    public ToggleCall(OverflowMenuController overflowMenuController, boolean enabled) {
        this.target = overflowMenuController;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke() {
        this.target.enableAmelie(this.enabled);
        return null;
    }
}
