/*
 * Captures a LandscapeScreen and a fixed boolean so that each invoke() passes that same value to
 * setFlag and returns null.
 */
package yo.app.hud;

public final class BooleanHostCallback implements kotlin.jvm.functions.Function0 {
    public final LandscapeScreen host;
    public final boolean flag;

    public BooleanHostCallback(LandscapeScreen host, boolean flag) {
        this.host = host;
        this.flag = flag;
    }

    @Override
    public final Object invoke() {
        host.setFlag(flag);
        return null;
    }
}
