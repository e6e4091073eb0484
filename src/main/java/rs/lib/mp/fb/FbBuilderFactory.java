package rs.lib.mp.fb;

import lib.android.system.fb.FbBuildTask;
import rs.lib.mp.device2.PlatformBase;

/**
 * Every call returns a new task; the builder id is a key for FbRegistry's map.
 */
public final class FbBuilderFactory {
    public static final FbBuilderFactory INSTANCE = new FbBuilderFactory();

    private FbBuilderFactory() {
    }

    /**
     * @param builderId Binary data format name
     * @return task building the object
     */
    public final FbDobHolder create(PlatformBase locator, String builderId) {
        return new FbBuildTask(locator, builderId);
    }
}
