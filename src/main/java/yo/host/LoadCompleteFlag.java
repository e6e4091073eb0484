package yo.host;

import rs.lib.mp.Logger;

/**
 * Set once the host's background work (weather loads, option saves) has gone idle after the load.
 */
public class LoadCompleteFlag {
    private boolean complete;

    /**
     * Called by the host when no watched task has finished for a while.
     */
    public void onWorkIdle() {
        if (complete) {
            return;
        }
        complete = true;
        Logger.info("LoadCompleteFlag", "work idle");
    }
}
