package yo.host;

import lib.core.DisplayConfig;

import rs.lib.mp.device.GlStageRenderer;
import rs.lib.mp.display.TextureAtlas;
import rs.lib.mp.display.TextureAtlasLoadTask;
import rs.lib.mp.task.ParentTask;

/**
 * Loads what the app's GL user interface needs before it is shown: the "ui" texture atlas for the
 * screen's dpi (DisplayConfig.dpiId). Callers may add more tasks to it.
 */
public class UiPreloadTask extends ParentTask {
    public final int dpiId;
    private final TextureAtlasLoadTask atlasTask;

    public UiPreloadTask(GlStageRenderer renderer) {
        dpiId = DisplayConfig.dpiId;
        atlasTask = new TextureAtlasLoadTask(renderer, "ui", 2);
        atlasTask.dpiId = dpiId;
        add(atlasTask);
    }

    public TextureAtlasLoadTask getAtlasTask() {
        return atlasTask;
    }

    /**
     * The loaded atlas; only after the task finished successfully.
     */
    public TextureAtlas getUiAtlas() {
        return atlasTask.getAtlas();
    }

    /**
     * Takes the atlas task out of this task, so disposing the preload does not release the atlas
     * that is now in use.
     */
    public void detach() {
        remove(atlasTask);
    }
}
