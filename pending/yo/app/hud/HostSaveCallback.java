/*
 * Wraps a LandscapeScreen as a no-argument Kotlin function whose invoke() calls saveState() and
 * returns null.
 */
package yo.app.hud;

public final class HostSaveCallback implements kotlin.jvm.functions.Function0 {
    public final LandscapeScreen host;

    public HostSaveCallback(LandscapeScreen host) {
        this.host = host;
    }

    @Override
    public final Object invoke() {
        host.saveState();
        return null;
    }
}
