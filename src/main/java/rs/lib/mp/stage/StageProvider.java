package rs.lib.mp.stage;

import rs.lib.mp.display.Stage;

/**
 * Finds the stage of the calling thread.
 */
public final class StageProvider {
    private StageProvider() {
    }

    /**
     * The stage of the calling thread, or null.
     */
    public static Stage getCurrent() {
        return Stage.Companion.current();
    }
}
