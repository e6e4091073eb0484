package yo.lib.gl.town.house;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;

/**
 * A thing of a room drawn in the house art (a window or a door), found in the house container by
 * its name when the house attaches.
 */
public abstract class RoomChild {
    public final String name;
    protected final Room room;
    protected DisplayObject dob;

    protected RoomChild(Room room, String name) {
        this.room = room;
        this.name = name;
    }

    public final Room getRoom() {
        return room;
    }

    public final DisplayObject getDob() {
        return dob;
    }

    void attach(DisplayObjectContainer houseContainer) {
        dob = houseContainer.getChildByNameOrNull(name);
        doAttach();
    }

    void detach() {
        doDetach();
        dob = null;
    }

    void dispose() {
        doDispose();
    }

    void setPlay(boolean value) {
    }

    /**
     * Tints the dob with the day transform, or with the light transform while the room light is on.
     */
    void updateLight(float[] dayCt, float[] lightCt) {
        if (dob == null) return;
        dob.setColorTransform(room.light.on ? lightCt : dayCt);
    }

    protected void doAttach() {
    }

    protected void doDetach() {
    }

    protected void doDispose() {
    }
}
