/*
 * A Kotlin no-argument function adapter bound to one category view holder. Invoking it refreshes
 * that holder and returns null.
 */
package yo.host.ui.landscape;

import kotlin.jvm.functions.Function0;

public final class OrganizerRefreshCallback implements Function0 {
    public final LandscapeOrganizerFragment.CategoryViewHolder holder;

    public OrganizerRefreshCallback(LandscapeOrganizerFragment.CategoryViewHolder categoryViewHolder) {
        this.holder = categoryViewHolder;
    }

    @Override
    public final Object invoke() {
        this.holder.refresh();
        return null;
    }
}
