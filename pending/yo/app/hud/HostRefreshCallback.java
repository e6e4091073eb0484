package yo.app.hud;

/**
 * Wraps a LandscapeScreen refresh as a no-argument callback so it can be posted to a thread controller;
 * it returns null.
 */
public final class HostRefreshCallback implements kotlin.jvm.functions.Function0 {
    public final LandscapeScreen host;

    public HostRefreshCallback(LandscapeScreen host) {
        this.host = host;
    }

    @Override
    public final Object invoke() {
        host.refreshScreen();
        return null;
    }
}
