package yo.app.landscape;

import yo.app.App;

/**
 * Owns the debug bar of a landscape screen, from init() to release().
 */
public class DebugPanelController {
    private final App app;
    private DebugBar bar;

    public DebugPanelController(App app) {
        this.app = app;
    }

    public void init() {
        bar = new DebugBar(app);
    }

    public DebugBar getBar() {
        return bar;
    }

    public void release() {
        if (bar == null) {
            return;
        }
        if (bar.parent != null) {
            bar.parent.removeChild(bar);
        }
        bar.dispose();
        bar = null;
    }
}
