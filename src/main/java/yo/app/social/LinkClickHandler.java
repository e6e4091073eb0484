/*
 * Single-method callback; SocialRefreshAction calls runRefresh on it when invoked.
 */
package yo.app.social;

public interface LinkClickHandler {
    void runRefresh();
}
