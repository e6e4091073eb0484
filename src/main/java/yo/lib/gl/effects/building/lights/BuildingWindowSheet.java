package yo.lib.gl.effects.building.lights;

import java.util.ArrayList;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Quad;

/**
 * The lit windows of distant buildings, one coloured rectangle per window. Windows are added
 * first, then complete() seals the sheet; afterwards windows are only switched on and off.
 */
public class BuildingWindowSheet extends DisplayObjectContainer {
    public int currentRoomCount;
    private final ArrayList<Quad> windows;
    private boolean isComplete;

    public BuildingWindowSheet(int capacity) {
        windows = new ArrayList<>(capacity);
    }

    public final void addWindow(int color, float x, float y, float width, float height) {
        if (isComplete) throw new IllegalStateException("BuildingWindowSheet is complete");
        Quad window = new Quad();
        window.setX(x);
        window.setY(y);
        window.setWidth(width);
        window.setHeight(height);
        window.setColor(color);
        window.setVisible(false);
        windows.add(window);
        addChild(window);
    }

    public final void complete() {
        isComplete = true;
    }

    public final boolean isComplete() {
        return isComplete;
    }

    public final int getWindowCount() {
        return windows.size();
    }

    public final void setWindowOn(int index, boolean on) {
        windows.get(index).setVisible(on);
    }

    public final boolean isWindowOn(int index) {
        return windows.get(index).isVisible();
    }
}
