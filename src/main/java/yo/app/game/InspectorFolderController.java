package yo.app.game;

import yo.app.hud.LandscapeScreen;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.inspector.phone.PhoneInspector;

/**
 * Owns the inspector folder of a landscape screen and drives its opening: set directly, or
 * dragged by the screen between startSwipe() and finishSwipe().
 */
public class InspectorFolderController {
    private final LandscapeScreen screen;
    private InspectorFolder folder;
    private TemperatureIndicator temperatureIndicator;
    private float openPhase;
    private boolean swiping;

    public InspectorFolderController(LandscapeScreen screen) {
        this.screen = screen;
    }

    /**
     * Null until createFolder().
     */
    public InspectorFolder getFolder() {
        return folder;
    }

    /**
     * The folder's collapsed view, the temperature indicator.
     */
    public TemperatureIndicator getFolderView() {
        return temperatureIndicator;
    }

    /**
     * The folder is drawn on the GL stage, not by native views.
     */
    public boolean isNativeUi() {
        return false;
    }

    /**
     * 0 closed, 1 open; in between while dragged.
     */
    public float getOpenPhase() {
        return openPhase;
    }

    public InspectorFolder createFolder(PhoneInspector inspector, TemperatureIndicator indicator) {
        temperatureIndicator = indicator;
        folder = new InspectorFolder(inspector, indicator);
        folder.name = "inspector-folder";
        openPhase = folder.isOpen() ? 1f : 0f;
        return folder;
    }

    public TemperatureIndicator requestTemperatureIndicator() {
        return temperatureIndicator;
    }

    public void setOpenState(boolean open) {
        swiping = false;
        openPhase = open ? 1f : 0f;
        if (folder != null) {
            folder.setOpen(open);
        }
        screen.invalidate();
    }

    /**
     * isTodayView: the drag started on the today view (opening) rather than on the open folder.
     */
    public void startSwipe(boolean isTodayView) {
        swiping = true;
    }

    public void setDragPhase(float phase) {
        if (!swiping || folder == null) {
            return;
        }
        openPhase = phase;
        folder.setOpenPhase(phase);
        screen.invalidate();
    }

    /**
     * Ends a drag that reached an end: 1 leaves the folder open, 0 closed.
     */
    public void finishSwipe() {
        if (!swiping) {
            return;
        }
        setOpenState(openPhase >= 1f);
    }

    /**
     * The view mode changed: the folder relayouts.
     */
    public void update() {
        if (folder != null) {
            folder.invalidate();
        }
    }

    public void dispose() {
        if (folder != null) {
            if (!folder.isDisposed()) {
                folder.dispose();
            }
            folder = null;
        }
        temperatureIndicator = null;
    }
}
