/*
 * Function object that calls runRefresh on its LinkClickHandler when invoked and returns null;
 * SocialLinksWidget posts one for each accepted link click.
 */
package yo.app.social;

import kotlin.jvm.functions.Function0;

public final class SocialRefreshAction implements Function0 {
    public final LinkClickHandler target;

    public SocialRefreshAction(LinkClickHandler handler) {
        target = handler;
    }

    @Override
    public final Object invoke() {
        target.runRefresh();
        return null;
    }
}
