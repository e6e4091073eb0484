/*
 * Wraps a LandscapeScreen as a no-argument Kotlin function whose invoke() calls updateDisplay()
 * and returns null.
 */
package yo.app.hud;

public final class HostDisplayCallback implements kotlin.jvm.functions.Function0 {
    public final LandscapeScreen host;

    public HostDisplayCallback(LandscapeScreen host) {
        this.host = host;
    }

    @Override
    public final Object invoke() {
        host.updateDisplay();
        return null;
    }
}
